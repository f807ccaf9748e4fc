package xyz.ralrilia.regulib.compose

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Overrides the screen's brightness, from 0 to 1, while this is in the composition.
 */
@Composable
fun WithBrightness(brightness: Float) {
    val activity = LocalContext.current as Activity
    DisposableEffect(activity, brightness) {
        val layoutParams = activity.window.attributes
        layoutParams.screenBrightness = brightness
        activity.window.attributes = layoutParams
        WithBrightnessDisposable(activity)
    }
}
