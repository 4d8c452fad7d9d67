/*
 * Stand-in for the Agenth server at portal.example, which can't be had here: the endpoints that the
 * app and its dashboard call, over HTTPS on 127.0.0.1:443. The JVM settings of the tests and the
 * start point portal.example at this machine (jdk.net.hosts.file) and trust the build's
 * certificate (javax.net.ssl.trustStore, which is also this server's keystore). Compiled for tests
 * and the start only.
 */
package example.portal

import android.util.Base64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** Serves until closed; [approved] are the Google accounts (emails) that may sign in. */
class AgenthServer(private val approved: Set<String>) : AutoCloseable {

    /** One-time login codes and session ids, each to the email it was issued for. */
    private val codes = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, String>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/dashboard/api/mobile/google-signin") { googleSignIn(it) }
        createContext("/dashboard/auth/app-login") { appLogin(it) }
        createContext("/dashboard/api/me") { me(it) }
        start()
    }

    override fun close() = server.stop(0)

    /** `{"idToken": …}`: the token's payload names the Google account. */
    private fun googleSignIn(exchange: HttpExchange) {
        val email = try {
            val token = JSONObject(exchange.requestBody.reader().readText()).getString("idToken")
            val payload = Base64.decode(token.split(".")[1], Base64.URL_SAFE)
            JSONObject(String(payload)).getString("email")
        } catch (e: Exception) {
            return send(exchange, 400, JSONObject().put("error", "The Google sign-in token could not be read."))
        }
        if (email !in approved) {
            return send(exchange, 403, JSONObject().put("error", "$email is not approved for Agenth yet."))
        }
        val code = UUID.randomUUID().toString()
        codes[code] = email
        send(exchange, 200, JSONObject().put("code", code))
    }

    /** `?code=…`: an unused code becomes a session cookie. */
    private fun appLogin(exchange: HttpExchange) {
        val code = exchange.requestURI.query.orEmpty().split("&")
            .firstOrNull { it.startsWith("code=") }?.removePrefix("code=")
        val email = code?.let { codes.remove(it) } ?: return send(exchange, 401, null)
        val session = UUID.randomUUID().toString()
        sessions[session] = email
        exchange.responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=$session; Path=/dashboard; Secure; HttpOnly")
        exchange.responseHeaders.add("Location", "/dashboard/")
        send(exchange, 302, null)
    }

    private fun me(exchange: HttpExchange) {
        val session = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.removePrefix("$SESSION_COOKIE=")
        val email = session?.let { sessions[it] } ?: return send(exchange, 401, null)
        send(exchange, 200, JSONObject().put("email", email))
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        if (body != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(managers, null, null) }
    }

    companion object {
        const val SESSION_COOKIE = "agenth_session"
    }
}
