package xyz.ralrilia.regulib.compose

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Requests an orientation, such as ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, while this is in the
 * composition; the activity's own comes back after.
 */
@Composable
fun WithDesiredOrientation(orientation: Int) {
    val activity = LocalContext.current as Activity
    DisposableEffect(activity, orientation) {
        val oldOrientation = activity.requestedOrientation
        activity.requestedOrientation = orientation
        WithDesiredOrientationDisposable(activity, oldOrientation)
    }
}
