/*
 * Helpers that compare ConsentData by date to decide whether to store local data or submit it
 * remotely, plus a safe TCF view.
 */
package io.bravovia.consent.util

import io.bravovia.consent.iab.models.TcfString
import io.bravovia.consent.models.ConsentData
import io.bravovia.extensions.add

import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Any Throwable from TcfString yields null instead of propagating.
 */
internal val ConsentData.tcf: TcfString?
    get() = try {
        TcfString(this)
    } catch (e: Throwable) {
        null
    }

/**
 * True when date is earlier than 24 hours from now.
 */
internal fun ConsentData.isValid(): Boolean {
    return date.before(defaultExpiry())
}

internal fun ConsentData.isNewer(other: ConsentData): Boolean {
    return other.date.before(date)
}

/**
 * Example: a valid receiver dated after data gives true, an equal data gives false, and data dated
 * later gives false.
 */
internal fun ConsentData.shouldSet(data: ConsentData?): Boolean {
    if (!isValid()) {
        return false
    }

    if (data == this) {
        return false
    }

    if (data == null) {
        return true
    }

    return !data.isNewer(this)
}

/**
 * Invalid remote data always means submit; otherwise submit only when remote is not newer and
 * differs.
 */
internal fun ConsentData.shouldSubmit(remote: ConsentData): Boolean {
    if (!remote.isValid()) {
        return true
    }

    if (remote.isNewer(this)) {
        return false
    }

    return remote != this
}

// Upper bound for consent dates: 24 hours from now
private fun defaultExpiry(): Date {
    val now = Date()
    return now.add(24, TimeUnit.HOURS)
}
