/*
 * Runnable that resets part of the service's volume-key state after a delay, picking its action by
 * the integer kind.
 */
package com.welvelia.volume.services

class DelayedAction(private val kind: Int, private val service: MAccessibilityService) : Runnable {
    override fun run() {
        when (kind) {
            0 -> service.ignoreEvents = false
            1 -> service.run {
                savedVolume = -1
                setEventTypesEnabled(false)
            }
            else -> throw NullPointerException()
        }
    }
}
