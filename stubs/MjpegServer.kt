/*
 * Stand-in for an MJPEG camera, for the tests of MjpegView: an HTTP server on 127.0.0.1 at a free
 * port that streams, as multipart/x-mixed-replace, each JPEG frame handed to send() to every client.
 */
package xyz.ralrilia.regulib.stubs

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class MjpegServer : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val clients = CopyOnWriteArrayList<Socket>()

    val url = "http://127.0.0.1:${server.localPort}/"
    val clientCount get() = clients.size

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = try {
                    server.accept()
                } catch (e: IOException) {
                    break
                }
                // The request's lines end at a blank one; any request gets the stream.
                val request = client.getInputStream().bufferedReader()
                while (!request.readLine().isNullOrEmpty()) continue
                client.getOutputStream().write(
                    "HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".toByteArray()
                )
                clients += client
                // A client leaves the count once it closes its end.
                thread(isDaemon = true) { runCatching { request.read() }; clients -= client }
            }
        }
    }

    fun send(jpeg: ByteArray) {
        for (client in clients) {
            client.getOutputStream().apply {
                write("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n".toByteArray())
                write(jpeg)
                write("\r\n".toByteArray())
                flush()
            }
        }
    }

    override fun close() {
        server.close()
        clients.forEach { it.close() }
    }
}
