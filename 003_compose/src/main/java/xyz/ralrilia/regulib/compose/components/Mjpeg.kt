/*
 * Streams an MJPEG feed over HTTP and shows its most recent decoded frame as an image. A
 * LaunchedEffect keyed on the URL reads the body on the IO dispatcher and appends each chunk to a
 * byte buffer. It scans that buffer for JPEG start and end markers and decodes a complete frame
 * into remembered state, which redraws the Image. A sibling coroutine owns disconnecting the
 * connection.
 */
package xyz.ralrilia.regulib.compose.components

import android.Manifest
import android.graphics.BitmapFactory
import androidx.annotation.RequiresPermission
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.ralrilia.regulib.indexOf

@RequiresPermission(Manifest.permission.INTERNET)
@Composable
fun MjpegView(
    modifier: Modifier = Modifier, url: String
) {
    // Stays null until the first frame decodes, so nothing is drawn before then.
    var currentFrame: ImageBitmap? by remember { mutableStateOf(null) }

    // A new url cancels the running read and opens a fresh connection.
    LaunchedEffect(url) {
        withContext(Dispatchers.IO) { // Allow us to block the thread
            var connection: HttpURLConnection? = null
            // Disconnects as soon as this effect is cancelled, which also ends a read that waits
            // for data, and once the stream below ends or fails.
            val disconnection = launch(start = CoroutineStart.UNDISPATCHED) {
                try { awaitCancellation() } finally { connection?.disconnect() }
            }
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.connect()
                val inputStream = BufferedInputStream(connection.inputStream)
                val byteArrayOutputStream = ByteArrayOutputStream()

                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var bytesRead: Int

                // JPEG start-of-image and end-of-image markers.
                val startOfSequence = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
                val endOfSequence = byteArrayOf(0xFF.toByte(), 0xD9.toByte())

                while (isActive) {
                    bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) break
                    byteArrayOutputStream.write(buffer, 0, bytesRead)

                    // Process the first complete JPEG frame in the buffer
                    val allBytes = byteArrayOutputStream.toByteArray()
                    // At most one frame is taken per read, since both branches break. If the
                    // buffer holds two frames, the second waits until the next chunk arrives.
                    var start = allBytes.indexOf(startOfSequence)
                    while (start >= 0) {
                        // Searching from start ignores an end marker left over before the frame
                        // begins.
                        val end = allBytes.indexOf(endOfSequence, start)
                        if (end >= 0) {
                            val jpegBytes = allBytes.copyOfRange(start, end + endOfSequence.size)
                            val bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
                            // A null result means the bytes did not decode, and the previous frame
                            // stays shown.
                            if (bitmap != null) {
                                currentFrame = bitmap.asImageBitmap()
                            }

                            // Keeps only the bytes after the end marker. For example, with 1200
                            // buffered bytes and the frame ending at index 999, the last 200 bytes
                            // carry over. Without a match the buffer keeps growing.
                            byteArrayOutputStream.reset()
                            byteArrayOutputStream.write(allBytes, end + endOfSequence.size, allBytes.size - (end + endOfSequence.size))

                            break
                        } else {
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures, including reads broken by disconnect, end the stream and leave the
                // last frame on screen.
                e.printStackTrace()
            } finally {
                // Ends the sibling so the connection closes on normal completion too, which also
                // lets withContext return, since it waits for its children.
                disconnection.cancel()
            }
        }
    }

    currentFrame?.let {
        Image(
            bitmap = it,
            contentDescription = "MJPEG Stream",
            modifier = modifier,
            contentScale = ContentScale.Fit, // Adjust as needed
        )
    }
}
