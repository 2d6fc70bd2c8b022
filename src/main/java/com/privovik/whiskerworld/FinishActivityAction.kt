/*
 * Callback that finishes the activity.
 */
package com.privovik.whiskerworld

internal class FinishActivityAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.finish()
    }
}
