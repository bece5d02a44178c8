/*
 * Names where a remote task came from, each with a short text tag.
 */
package com.tm.remote

enum class TaskSource(val tag: String) {
    LANDING_ZONE("lz"), PUSH("push"), UNKNOWN("unknown")
}
