/*
 * Creates threads named with a fixed prefix and a counter kept per factory, so a pool's threads
 * read as "name #0", "name #1" and so on.
 */
package com.tm.async

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory : ThreadFactory {
    private val counter = AtomicInteger()
    private val name: String

    constructor() {
        this.name = ""
    }

    constructor(name: String) {
        this.name = name
    }

    override fun newThread(r: Runnable): Thread {
        return Thread(r, name + " #" + counter.andIncrement)
    }
}
