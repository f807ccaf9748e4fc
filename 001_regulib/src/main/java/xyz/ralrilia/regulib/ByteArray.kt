/*
 * Finds where a byte pattern first starts in a byte array, at or after a start index.
 */
package xyz.ralrilia.regulib

// -1 when the pattern starts nowhere at or after startIndex
fun ByteArray.indexOf(pattern: ByteArray, startIndex: Int = 0): Int {
    for (start in maxOf(startIndex, 0)..size - pattern.size) {
        if (pattern.indices.all { this[start + it] == pattern[it] }) return start
    }
    return -1
}
