/*
 * Decrements the shared counter of immersive fullscreen composables whenever its effect leaves
 * composition.
 */
package xyz.ralrilia.regulib.compose

import androidx.compose.runtime.DisposableEffectResult

internal class ImmersiveFullscreenCounterDisposable : DisposableEffectResult {
    override fun dispose() {
        immersiveFullscreenContentComposablesInComposition.value--
    }
}
