/*
 * Factory that builds the game canvas over the activity's game engine and registers it on the
 * activity.
 */
package com.privovik.whiskerworld

import android.content.Context
import com.privovik.whiskerworld.view.GameCanvasView

internal class CreateGameCanvasView(private val activity: MainActivity) : Function1<Context, GameCanvasView> {
    override fun invoke(ctx: Context): GameCanvasView =
        GameCanvasView(ctx, activity.gameEngine).apply {
            activity.gameCanvasView = this
            // The loop is left stopped while the owner menu is open.
            if (!activity.ownerMenuOpen) resumeLoop()
        }
}
