/*
 * Sets the activity's requested orientation back to oldOrientation when its effect is disposed.
 */
package xyz.ralrilia.regulib.compose

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class WithDesiredOrientationDisposable(
    private val activity: Activity,
    private val oldOrientation: Int
) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation = oldOrientation
    }
}
