package us.evvanix.grokbot

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import example.portal.AgenthServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each test signs in against the stand-ins, as the app does, then drives the WebView's side. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    private lateinit var server: AgenthServer
    private lateinit var activity: Activity
    private lateinit var web: WebView

    @Before
    fun openDashboard() {
        server = AgenthServer(setOf(APPROVED))
        addGoogleAccount(APPROVED)
        activity = launchApp()
        // The WebView is only handed the app-login URL, so the code is exchanged here in its
        // place; the download and logout tests rely on the cookie this stores.
        storeSessionFrom(activity.signIn())
        web = activity.webView()!!
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun googleAccountPagesLeaveTheAppAndPagesShowProgress() {
        val client = shadowOf(web).webViewClient
        val google = Uri.parse("https://accounts.google.com/signin/v2")
        // Google account pages must be consumed (true) and opened by an outside ACTION_VIEW
        // activity. Dashboard paths stay in the WebView, and nextStartedActivity, which pops each
        // intent, must then be null.
        assertTrue(client.shouldOverrideUrlLoading(web, request(google)))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(google, opened.data)
        assertFalse(client.shouldOverrideUrlLoading(web, request(Uri.parse("${DASHBOARD}agents"))))
        assertNull(shadowOf(activity).nextStartedActivity)

        // The progress view is found by position, as the first child of the WebView's grandparent,
        // so changing that nesting breaks this lookup.
        val progress = ((web.parent as View).parent as ViewGroup).getChildAt(0)
        client.onPageStarted(web, DASHBOARD, null)
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(web, DASHBOARD)
        assertEquals(View.GONE, progress.visibility)
        assertTrue(web.settings.userAgentString.endsWith(" AgenthApp/2.0"))
    }

    @Test
    fun fileInputGetsThePickedFilesOrNull() {
        val handed = mutableListOf<Array<Uri>?>()
        val picked = arrayOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))

        // Returning true means the app keeps the callback; the request code of the picker it
        // started routes the result back.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, { handed += it }, chooser))
        val picker = shadowOf(activity).nextStartedActivityForResult
        val result = Intent().apply {
            // Two picks arrive as ClipData items, not as the intent's data, and must reach the
            // page in the order picked.
            clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        }
        shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, result)
        assertArrayEquals(picked, handed.single())

        shadowOf(web).webChromeClient.onShowFileChooser(web, { handed += it }, chooser)
        shadowOf(activity).callOnActivityResult(
            shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
        // A canceled picker with no intent must still answer the callback, with null, as the
        // second entry.
        assertEquals(listOf(null), handed.drop(1))
    }

    @Test
    fun downloadsGoToDownloadManagerWithTheSession() {
        val url = "${DASHBOARD}files/42"
        // The arguments are URL, user agent (empty), content disposition, MIME type and length;
        // the name report.pdf is taken from the disposition.
        shadowOf(web).downloadListener.onDownloadStart(
            url, "", "attachment; filename=\"report.pdf\"", "application/pdf", 1024)

        val manager = activity.getSystemService(DownloadManager::class.java)
        val request = shadowOf(shadowOf(manager).getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        val headers = request.requestHeaders.associate { it.first to it.second }
        // DownloadManager fetches outside the WebView, so the request must carry the cookie stored
        // for this URL and the WebView's user agent.
        assertEquals(CookieManager.getInstance().getCookie(url), headers["Cookie"])
        assertTrue(headers["Cookie"]!!.startsWith(AgenthServer.SESSION_COOKIE))
        assertEquals(web.settings.userAgentString, headers["User-Agent"])
        assertTrue(request.destination.toString(), request.destination.path!!.endsWith("/Download/report.pdf"))
    }

    @Test
    fun logOutFromThePageReturnsToAFreshLoginScreen() {
        // Reflection keeps the test free of the bridge's type, and isAccessible lets the call
        // through if that type is not public.
        val bridge = shadowOf(web).getJavascriptInterface("AgenthApp")
        // The page's JavaScript calls in on a thread of the WebView's own.
        Thread { bridge.javaClass.getMethod("showLogin").apply { isAccessible = true }.invoke(bridge) }
            .apply { start() }.join()
        idleUntil(3000)

        assertNull(CookieManager.getInstance().getCookie(DASHBOARD))
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertNull(activity.webView())
        assertTrue(activity.googleButton().isShown)
        assertEquals(1f, activity.shown("Agenth")!!.alpha)
        assertTrue(activity.typedTagline())

        // A second launch must stay on the login screen, showing the session is gone rather than
        // only hidden.
        val next = launchApp()
        idleUntil(1000)
        assertNull(next.webView())
    }

    @Test
    fun backStepsThroughWebHistoryThenCloses() {
        // With two history entries, the first back goes back in the WebView; the second, with no
        // history left, finishes the activity.
        shadowOf(web).pushEntryToHistory("${DASHBOARD}agents")
        shadowOf(web).pushEntryToHistory("${DASHBOARD}agents/7")

        pressBack()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        pressBack()
        assertTrue(activity.isFinishing)
    }

    private fun pressBack() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    private fun request(url: Uri) = object : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** What the WebView hands in for `<input type=file multiple>`. */
    private val chooser = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() =
            Intent(Intent.ACTION_GET_CONTENT).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
}
