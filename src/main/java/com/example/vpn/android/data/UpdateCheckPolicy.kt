/*
 * Timing rules for update checks, in milliseconds.
 */
package com.example.vpn.android.data

object UpdateCheckPolicy {
    const val DAY = 24 * 60 * 60 * 1000L
    const val RETRY = 60 * 60 * 1000L

    /**
     * Due on a version change, a clock rollback, or no success within a day and no attempt within
     * an hour; 0 means never.
     */
    fun due(now: Long, lastAttempt: Long, lastSuccess: Long, checkedCode: Int, installedCode: Int): Boolean =
        checkedCode != installedCode ||
            now < lastAttempt || now < lastSuccess ||
            !((lastSuccess != 0L && now - lastSuccess < DAY) || (lastAttempt != 0L && now - lastAttempt < RETRY))
}
