/*
 * Restores decor-fits-system-windows and calls showImmersiveFullscreenUI on the given controller
 * when its effect is disposed.
 */
package xyz.ralrilia.regulib.compose

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class ImmersiveFullscreenInsetsDisposable(
    private val window: Window,
    private val insetsController: WindowInsetsControllerCompat,
) : DisposableEffectResult {
    override fun dispose() {
        // Passing true makes the window lay out inside the system bars again.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        insetsController.showImmersiveFullscreenUI()
    }
}
