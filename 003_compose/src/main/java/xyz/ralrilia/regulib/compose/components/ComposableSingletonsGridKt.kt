/*
 * Provides ready-made composable lambdas for previewing two grid layouts. Each cell lambda ignores
 * its index and draws a gray box that fills its slot, inset by 1dp so the dark gray background
 * behind it shows as grid lines. Each sample lambda turns a count n into the list 1..n, which is
 * empty when n is below 1. It passes that list and its matching cell lambda to
 * DynamicColumnRowGridLayout or DynamicRowColumnGridLayout.
 */
package xyz.ralrilia.regulib.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The lambdas are object properties, so every caller gets the same instance rather than a new
 * lambda per composition. The two cell lambdas currently draw identically.
 */
object ComposableSingletonsGridKt {
    /**
     * Square item for GridLayout, fills size
     */
    val columnRowGridCell: @Composable (Int, Modifier) -> Unit = { index, modifier ->
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(1.dp)
                .background(Color.Gray)
        )
    }

    /**
     * Test Layout Using the Above
     */
    val columnRowGridSample: @Composable (Int, Modifier) -> Unit = { n, modifier ->
        DynamicColumnRowGridLayout(
            modifier = modifier
                .background(Color.DarkGray)
                .padding(1.dp),
            content = (1..n).toList(),
            children = columnRowGridCell
        )
    }

    /**
     * Square item for GridLayout, fills size
     */
    val rowColumnGridCell: @Composable (Int, Modifier) -> Unit = { index, modifier ->
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(1.dp)
                .background(Color.Gray)
        )
    }

    /**
     * Test layout for the above
     */
    val rowColumnGridSample: @Composable (Int, Modifier) -> Unit = { n, modifier ->
        DynamicRowColumnGridLayout(
            modifier = modifier
                .background(Color.DarkGray)
                .padding(1.dp),
            content = (1..n).toList(),
            children = rowColumnGridCell
        )
    }
}
