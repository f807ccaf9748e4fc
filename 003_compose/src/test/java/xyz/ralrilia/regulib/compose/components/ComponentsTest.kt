/*
 * Checks under Robolectric that both grid layouts give five sample cells one size and differ only
 * in fill order, and that the MJPEG view shows a frame from a stub server and drops its connection
 * when it leaves composition. One lazily built activity hosts all content, and each show()
 * replaces what the previous one set. Cells are found by their test tags and compared by their
 * bounds in the root.
 */
package xyz.ralrilia.regulib.compose.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import xyz.ralrilia.regulib.stubs.MjpegServer

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * The empty compose rule starts no activity of its own, so this one hosts every show().
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    private fun show(content: @Composable () -> Unit) {
        activity.setContent(content = content)
        // Composition and layout must settle before any node is queried.
        composeRule.waitForIdle()
    }

    // The sample cell of ComposableSingletonsGridKt, tagged by its index
    private val cell: @Composable (Int, Modifier) -> Unit = { index, modifier ->
        ComposableSingletonsGridKt.columnRowGridCell(index, modifier.testTag("cell $index"))
    }

    /**
     * Bounds of the cells tagged 1 to 5, in that order, so element 0 belongs to "cell 1".
     */
    private fun cellBounds() = (1..5).map { composeRule.onNodeWithTag("cell $it").getBoundsInRoot() }

    private fun List<DpRect>.sizes() = map { it.width to it.height }

    @Test
    fun gridsLayOutCellsOfOneSize() {
        show { DynamicColumnRowGridLayout(Modifier.size(300.dp), (1..5).toList(), cell) }
        val rowByRow = cellBounds()
        assertEquals(1, rowByRow.sizes().distinct().size)
        // Equal tops for the first two cells mean the grid fills row by row.
        assertEquals(rowByRow[0].top, rowByRow[1].top)

        show { DynamicRowColumnGridLayout(Modifier.size(300.dp), (1..5).toList(), cell) }
        val columnByColumn = cellBounds()
        // Both fill orders must give the same cell sizes, compared pair by pair.
        assertEquals(rowByRow.sizes(), columnByColumn.sizes())
        // Equal lefts here mean this grid fills column by column.
        assertEquals(columnByColumn[0].left, columnByColumn[1].left)
    }

    @Test
    fun mjpegViewShowsTheFramesOfTheStream() {
        // An 8×8 RGB image encoded as JPEG serves as the single frame.
        val frame = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        MjpegServer().use { camera ->
            show { MjpegView(url = camera.url) }
            // send() writes only to connected clients, so a frame sent before the view connects
            // would be lost.
            composeRule.waitUntil(5000) { camera.clientCount > 0 }
            fun imageShown() = composeRule.onAllNodesWithContentDescription("MJPEG Stream").fetchSemanticsNodes().isNotEmpty()
            // No node has this description until a frame has arrived.
            assertFalse(imageShown())

            camera.send(frame.toByteArray())
            composeRule.waitUntil(5000, ::imageShown)

            // Leaving the composition closes the connection, though no more bytes come.
            show { }
            // The server's reader thread drops a client once its socket closes.
            composeRule.waitUntil(5000) { camera.clientCount == 0 }
        }
    }
}
