package xyz.ralrilia.regulib.compose

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

// How many ImmersiveFullscreenContent composables are in the composition
internal val immersiveFullscreenContentComposablesInComposition = mutableStateOf(0)

/**
 * Asks for the immersive fullscreen while this is in the composition.
 */
@Composable
fun ImmersiveFullscreenContent() {
    DisposableEffect(Unit) {
        immersiveFullscreenContentComposablesInComposition.value++
        ImmersiveFullscreenCounterDisposable()
    }
}

/**
 * Placed once near the root: lays the window edge to edge and hides the system bars while any
 * ImmersiveFullscreenContent is in the composition.
 */
@Composable
fun ImmersiveFullscreenInsets() {
    val window = (LocalContext.current as Activity).window
    val view = LocalView.current
    val immersive = immersiveFullscreenContentComposablesInComposition.value > 0
    DisposableEffect(window, view, immersive) {
        if (!immersive) return@DisposableEffect onDispose {}
        val insetsController = WindowInsetsControllerCompat(window, view)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        insetsController.hideImmersiveFullscreenUI()
        ImmersiveFullscreenInsetsDisposable(window, insetsController)
    }
}

// Hides the system bars; a swipe shows them for a while.
fun WindowInsetsControllerCompat.hideImmersiveFullscreenUI() {
    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    hide(WindowInsetsCompat.Type.systemBars())
}

// Shows the system bars.
fun WindowInsetsControllerCompat.showImmersiveFullscreenUI() {
    show(WindowInsetsCompat.Type.systemBars())
}
