/*
 * Clears the activity window's screen brightness override when its effect is disposed.
 */
package xyz.ralrilia.regulib.compose

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class WithBrightnessDisposable(private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        // Clear the brightness override so the system brightness applies again
        val layoutParams: WindowManager.LayoutParams = activity.window.attributes
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // The window only applies a changed brightness once its attributes are assigned back.
        activity.window.attributes = layoutParams
    }
}
