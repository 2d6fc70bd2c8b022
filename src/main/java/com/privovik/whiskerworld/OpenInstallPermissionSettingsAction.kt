/*
 * Callback that opens the system install-permission settings through the update checker.
 */
package com.privovik.whiskerworld

import com.privovik.whiskerworld.update.PounceUpdateChecker

internal class OpenInstallPermissionSettingsAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        PounceUpdateChecker.openInstallPermissionSettings(activity)
    }
}
