package us.evvanix.grokbot

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowServiceManager

// The host's part, shared by the tests and the start.

const val DASHBOARD = "https://portal.example/dashboard/"
const val APPROVED = "ada@example.com"

/**
 * Launches the manifest's MAIN/LAUNCHER activity, as the launcher does, on a device without the
 * platform's credential service (its binder never answers here), so that Credential Manager uses
 * the manifest's provider. Frames come only as the clock is advanced: the intro's animations never
 * end, and unpaused frames would advance the clock without end.
 */
fun launchApp(): Activity {
    ShadowChoreographer.setPaused(true)
    ShadowServiceManager.setServiceAvailability("credential", false)
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activity, intent).setup().get()
}

fun addGoogleAccount(email: String) =
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(Account(email, "com.google"))

/**
 * Lets the main looper run in 15 ms frames beside real time, as the app's threads post their
 * results there, until [done] or [ms] pass. Returns [done].
 */
fun idleUntil(ms: Long = 10_000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(15)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15))
    }
    return done()
}

fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/** The app's own views, without the window's decor. */
fun Activity.views(): List<View> = findViewById<View>(android.R.id.content)!!.tree()

fun Activity.shown(text: String): TextView? =
    views().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

/** The intro has typed the whole tagline (a blinking caret may follow it). */
fun Activity.typedTagline(): Boolean = views().filterIsInstance<TextView>()
    .any { it.isShown && it.text.startsWith("AI agents that work on their own computer") }

fun Activity.webView(): WebView? = views().filterIsInstance<WebView>().firstOrNull()

fun Activity.googleButton(): View = views().filterIsInstance<TextView>()
    .first { it.text.toString() == "Continue with Google" }.parent as View

/** Taps "Continue with Google" and returns the URL that the dashboard's WebView loads. */
fun Activity.signIn(): String {
    googleButton().performClick()
    check(idleUntil { webView() != null })
    return shadowOf(webView()).lastLoadedUrl
}

/** Follows the app-login URL as the WebView would, storing the session cookie it sets. */
fun storeSessionFrom(appLoginUrl: String): HttpURLConnection {
    val conn = URL(appLoginUrl).openConnection() as HttpURLConnection
    conn.instanceFollowRedirects = false
    conn.getHeaderField("Set-Cookie")?.let { CookieManager.getInstance().setCookie(DASHBOARD, it) }
    return conn
}
