/*
 * Follows the login screen from launch to dashboard: the intro, the messages for no account, a
 * refused account and an unreachable server, the one-time code exchange, and reopening with a
 * stored session. Results come from other threads, so tests wait with idleUntil on the main
 * looper. Tests that need the server open AgenthServer in use blocks, which close it and free port
 * 443 even when an assertion fails.
 */
package us.evvanix.grokbot

import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import example.portal.AgenthServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun launchPlaysTheIntro() {
        val activity = launchApp()
        idleUntil(3000)

        assertTrue(activity.typedTagline())
        assertEquals(1f, activity.shown("Agenth")!!.alpha)
        assertTrue(activity.googleButton().isEnabled)
        val logo = activity.views().filterIsInstance<ImageView>().single()
        assertEquals(R.drawable.ic_google_logo, shadowOf(logo.drawable).createdFromResId)

        // Leaving during the intro ends its loops, which would otherwise hold the activity.
        val tagline = activity.views().filterIsInstance<TextView>().first { it.text.startsWith("AI agents") }
        activity.finish()
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity)
        // Eight 300 ms steps after destroy must leave the tagline text the same, showing that the
        // typing and caret loops stopped.
        val texts = List(8) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); tagline.text }
        assertEquals(1, texts.distinct().size)
    }

    @Test
    fun signInWithoutAGoogleAccountAsksForOne() {
        val activity = launchApp()
        activity.googleButton().performClick()

        // With no com.google account the credential provider returns no credential. The app must
        // then show NO_ACCOUNT, re-enable the button and hide any spinner.
        assertTrue(idleUntil { activity.shown(NO_ACCOUNT) != null })
        assertTrue(activity.googleButton().isEnabled)
        assertTrue(activity.views().filterIsInstance<ProgressBar>().none { it.isShown })
    }

    @Test
    fun approvedAccountOpensTheDashboardWithAOneTimeCode() {
        AgenthServer(setOf(APPROVED)).use {
            addGoogleAccount(APPROVED)
            val activity = launchApp()
            val url = activity.signIn()

            assertTrue(url, url.startsWith("${DASHBOARD}auth/app-login?code="))
            assertFalse(activity.googleButton().isShown)
            val login = storeSessionFrom(url)
            // The code is single use: the first fetch gets 302 and a cookie, and the replay gets
            // 401 because appLogin removed the code.
            assertEquals(302, login.responseCode)
            assertNotNull(login.getHeaderField("Set-Cookie"))
            assertEquals(401, storeSessionFrom(url).responseCode)
        }
    }

    @Test
    fun refusedAccountAndNoServerShowTheirErrors() {
        addGoogleAccount("eve@example.com")
        val activity = launchApp()
        AgenthServer(setOf(APPROVED)).use {
            // Eve is not in the approved set, so googleSignIn answers 403 with this message; after
            // the block closes, the second tap finds nothing listening.
            activity.googleButton().performClick()
            assertTrue(idleUntil { activity.shown("eve@example.com is not approved for Agenth yet.") != null })
        }
        activity.googleButton().performClick()
        assertTrue(idleUntil { activity.shown(UNREACHABLE) != null })
        assertTrue(activity.googleButton().isEnabled)
        assertNull(activity.webView())
    }

    @Test
    fun aStoredSessionOpensTheDashboardOnLaunch() {
        AgenthServer(setOf(APPROVED)).use {
            // The server knows no session named stale, so this launch must stay on the login
            // screen.
            CookieManager.getInstance().setCookie(DASHBOARD, "${AgenthServer.SESSION_COOKIE}=stale")
            val stale = launchApp()
            idleUntil(1000)
            assertNull(stale.webView())
            assertEquals(View.VISIBLE, stale.googleButton().visibility)

            addGoogleAccount(APPROVED)
            storeSessionFrom(launchApp().signIn())
            // Once a real sign-in has stored a valid cookie, launching again must load the
            // dashboard root directly.
            val restored = launchApp()
            assertTrue(idleUntil { restored.webView() != null })
            assertEquals(DASHBOARD, shadowOf(restored.webView()).lastLoadedUrl)
            assertFalse(restored.googleButton().isShown)
        }
    }

    private companion object {
        /**
         * These are matched exactly against visible text, so any change to the app's wording must
         * be copied here.
         */
        const val NO_ACCOUNT =
            "No Google account is set up on this device. Add one in Settings > Accounts, then try again."
        const val UNREACHABLE = "Couldn't reach Agenth. Check your connection and try again."
    }
}
