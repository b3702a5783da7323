/*
 * Checks how Api turns failures into ApiError codes and when bytes returns null. The failures come
 * from three sources: the game server at BuildConfig.API_URL, a local HTTP server that answers
 * only with a plain 502, and a port with nothing listening.
 */
package md.scanopolis.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import md.scanopolis.app.data.Api
import md.scanopolis.app.data.ApiError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiTest {
    private val base = BuildConfig.API_URL

    /** The code of the ApiError [call] throws. */
    private fun code(call: suspend () -> Unit): String =
        try { runBlocking { call() }; "no error" } catch (e: ApiError) { e.code }

    @Test
    fun errorsKeepTheServersCodeElseTheStatusElseOffline() {
        Harness.fresh()
        // Relies on the fresh world already having a player called Vlad.
        assertEquals("handle_taken", code { Api(base).register("new-device", "Vlad", null) })

        // Port 0 picks a free port; the body carries no detail code, so Api falls back to the
        // status.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        plain.createContext("/") { ex ->
            val text = "Bad Gateway".toByteArray()
            ex.sendResponseHeaders(502, text.size.toLong())
            ex.responseBody.use { it.write(text) }
        }
        plain.start()
        try {
            assertEquals("http_502", code { Api("http://127.0.0.1:${plain.address.port}").me() })
        } finally {
            plain.stop(0)
        }

        // Binds a free port and closes it at once, so the connection is refused.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals("offline", code { Api("http://127.0.0.1:$closed").me() })
    }

    @Test
    fun bytesIsNullOnlyWhenNotFound() {
        val api = Harness.session()
        // The session player gets null for a building without a model, while a client without a
        // token gets an error, so other failures never turn into null.
        assertNull(runBlocking { api.bytes("/v1/buildings/101/model") })
        assertEquals("unauthorized", code { Api(base).bytes("/v1/buildings/101/model") })
    }
}
