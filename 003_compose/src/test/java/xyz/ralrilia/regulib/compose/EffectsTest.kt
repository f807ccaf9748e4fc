/*
 * Robolectric tests for the compose effects. Each test checks that an effect sets a window or view
 * property while it is composed and restores it once the activity is torn down. The activity is
 * built with Robolectric and filled with setContent, so an empty compose rule is used only to wait
 * for idle. The immersive test shrinks the number of ImmersiveFullscreenContent calls to check the
 * shared counter.
 */
package xyz.ralrilia.regulib.compose

import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EffectsTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Lazy building creates the activity on first use inside each test.
     */
    private val controller by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup() }
    private val activity get() = controller.get()

    private fun show(content: @Composable () -> Unit) {
        activity.setContent(content = content)
        composeRule.waitForIdle()
    }

    private fun destroy() {
        // Pausing, stopping and destroying the activity disposes the composition, which runs each
        // DisposableEffect's disposal.
        controller.pause().stop().destroy()
        composeRule.waitForIdle()
    }

    @Test
    fun keepScreenOnWhileComposed() {
        lateinit var view: View
        show {
            view = LocalView.current
            KeepScreenOn()
        }
        assertTrue(view.keepScreenOn)
        destroy()
        assertFalse(view.keepScreenOn)
    }

    @Test
    fun withBrightnessWhileComposed() {
        show { WithBrightness(0.3f) }
        assertEquals(0.3f, activity.window.attributes.screenBrightness)
        destroy()
        // After disposal the brightness override is expected to be cleared to
        // BRIGHTNESS_OVERRIDE_NONE.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
    }

    @Test
    fun withDesiredOrientationWhileComposed() {
        // Portrait is set first so that a restored orientation can be told apart from the
        // landscape request.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        show { WithDesiredOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        destroy()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun immersiveWhileAnyContentIsComposed() {
        // contents is read inside the composition, so changing it recomposes with fewer
        // ImmersiveFullscreenContent calls.
        var contents by mutableStateOf(2)
        show {
            ImmersiveFullscreenInsets()
            repeat(contents) { ImmersiveFullscreenContent() }
        }
        val window = activity.window
        // The status bars count as shown when their bit is set in the platform controller's
        // requested visible types.
        fun barsShown() = window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0
        assertFalse(window.decorFitsSystemWindows() || barsShown())

        contents = 1
        composeRule.waitForIdle()
        // With one content left the counter is still above zero, so the window stays edge to edge
        // with hidden bars.
        assertFalse(window.decorFitsSystemWindows() || barsShown())

        contents = 0
        composeRule.waitForIdle()
        // At zero the immersive key turns false and the earlier effect is disposed, after which
        // the window fits the system windows and shows the bars again.
        assertTrue(window.decorFitsSystemWindows() && barsShown())
    }
}
