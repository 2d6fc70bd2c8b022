/*
 * Compose disposable-effect body that sets nothing up on entry and returns a disposer that
 * releases the Cat TV player.
 */
package com.privovik.whiskerworld

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class CatTvDisposableEffect(private val activity: MainActivity) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(disposableEffect: DisposableEffectScope): DisposableEffectResult = CatTvPlayerDisposer(
        activity = activity
    )
}
