/*
 * Stores a reported selfie count on the activity, posting the write to the UI thread.
 */
package com.privovik.whiskerworld

internal class MainActivitySelfieCountCallback(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(count: Int) {
        activity.runOnUiThread { activity.selfieCount = count }
    }
}
