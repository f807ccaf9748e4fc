package xyz.ralrilia.regulib.compose

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * This class is used to disable the keepScreenOn flag when the composable is removed from the composition.
 * It is used in the effect block of the KeepScreenOn composable
 */
internal class KeepScreenOnDisposable(
    private val view: View,
) : DisposableEffectResult {
    /**
     * Always clears the flag, even if the view kept the screen on before this effect.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
