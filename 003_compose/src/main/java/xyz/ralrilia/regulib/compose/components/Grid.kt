package xyz.ralrilia.regulib.compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.math.ceil
import kotlin.math.sqrt

// A near-square grid of n cells has ceil(sqrt(n)) columns.
private fun columnsFor(cells: Int) = ceil(sqrt(cells.toDouble())).toInt().coerceAtLeast(1)

/**
 * A Column of Rows, filled row by row; every cell has the same size.
 */
@Composable
fun <T> DynamicColumnRowGridLayout(
    modifier: Modifier = Modifier,
    content: List<T>,
    children: @Composable (T, Modifier) -> Unit,
) {
    val columns = columnsFor(content.size)
    Column(modifier) {
        for (line in content.chunked(columns)) {
            Row(Modifier.weight(1f)) {
                for (item in line) children(item, Modifier.weight(1f))
                repeat(columns - line.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * A Row of Columns, filled column by column; every cell has the same size.
 */
@Composable
fun <T> DynamicRowColumnGridLayout(
    modifier: Modifier = Modifier,
    content: List<T>,
    children: @Composable (T, Modifier) -> Unit,
) {
    val rows = ceil(content.size / columnsFor(content.size).toDouble()).toInt().coerceAtLeast(1)
    Row(modifier) {
        for (line in content.chunked(rows)) {
            Column(Modifier.weight(1f)) {
                for (item in line) children(item, Modifier.weight(1f))
                repeat(rows - line.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
