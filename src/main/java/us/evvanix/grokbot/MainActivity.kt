/*
 * Runs a single activity that shows an animated sign-in screen and, once a session exists,
 * switches to a full-screen WebView dashboard. On start it builds the login view, plays an intro
 * driven by self-reposting Handler runnables that check introActive, and probes the server's
 * session endpoint on a background thread. The button goes through Credential Manager to get a
 * Google ID token, posts it to the server, and puts the returned one-time code into the dashboard
 * URL. The introActive flag, the signInAttempt counter and mainHandler are shared by these paths:
 * clearing the flag stops the intro loops, and bumping the counter makes late sign-in callbacks
 * ignore themselves. A JavaScript bridge lets the page log out, which wipes cookies, destroys the
 * WebView and rebuilds the login screen.
 */
package us.evvanix.grokbot

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor

import org.json.JSONObject

private const val BASE_URL = "https://app.example/dashboard/"

private const val HOST = "app.example"

private const val GOOGLE_WEB_CLIENT_ID =
    "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

/** Color palette. */
private const val PAGE_BG = "#f7f6f2"
/**
 * These hex strings are parsed with Color.parseColor at each use, which throws
 * IllegalArgumentException on a malformed value.
 */
private const val TEXT = "#18160f"
private const val MUTED = "#6b6862"
private const val ERROR_RED = "#c0392b"
private const val BORDER = "#e6e4dc"

/**
 * Extends the plain Activity base, so the file chooser's result comes back through
 * startActivityForResult and onActivityResult.
 */
class MainActivity : Activity() {

    /**
     * Holds the login view and, once built, the dashboard column added after it, so the dashboard
     * draws on top; loginView is also set to GONE when the dashboard shows.
     */
    private lateinit var root: FrameLayout
    /**
     * Replaced on every logout by a freshly built screen, so never cache it elsewhere.
     */
    private lateinit var loginView: View
    private lateinit var pageProgress: ProgressBar
    /**
     * pageProgress and swipeRefresh are assigned only when the dashboard is first built; the
     * WebView callbacks that read them fire only after loadUrl, which runs after both are set.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var googleBtn: View
    private lateinit var spinner: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var wordmarkText: TextView
    private lateinit var taglineText: TextView

    /**
     * Both stay null while the login screen is active; showDashboard creates them once and
     * returnToLogin destroys and nulls them, so a non-null webView means the dashboard exists.
     */
    private var webRoot: LinearLayout? = null
    private var webView: WebView? = null

    /**
     * Holds the page's pending file-input callback until onActivityResult answers it; WebView
     * expects each callback to get exactly one value, with null meaning cancelled.
     */
    private var filePickerCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Every intro runnable and blob loop reads this on each tick and stops reposting once it is
     * false, so clearing it ends them without cancelling each one.
     */
    private var introActive = true
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented on each button tap and on logout; each credential request captures the value and
     * drops its results once the counter has moved on.
     */
    private var signInAttempt = 0
    /**
     * Posts each task to the main looper, so Credential Manager callbacks run on the UI thread and
     * can touch views and the local settled flag directly.
     */
    private val uiExecutor = Executor { mainHandler.post(it) }

    /**
     * Order matters: buildLoginScreen assigns wordmarkText and taglineText, which playIntro
     * animates, and the session check goes last because a 200 reply replaces the screen with the
     * dashboard.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        loginView = buildLoginScreen()
        root.addView(loginView)
        setContentView(root)
        applyLightStatusBar()
        playIntro()
        checkExistingSession()
    }

    // MARK: - Theming (status bar)

    private fun applyLightStatusBar() {
        // Both flags are needed for statusBarColor to take effect: the window must draw the bar
        // background and the status bar must not be translucent.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.parseColor(PAGE_BG)
        // Assigning the property replaces any other system UI flags on the decor view with just
        // this one.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR  // dark icons on the light background
    }

    /**
     * Truncates rather than rounds; for example, at a density of 2.625, dp(5) is 13.125 and
     * becomes 13.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Unlike dp, keeps the fractional result and scales with the user's font size setting.
     */
    private fun sp(v: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)

    // MARK: - Mascot blobs

    /** One floating, blinking cartoon blob. Positions are fractions of the screen. */
    private fun blob(color: String, size: Int, rounded: Boolean, xFrac: Double, yFrac: Double, idx: Int): View {
        // The margins center the blob on the given screen fraction; for example, a 1080 px wide
        // screen, xFrac 0.24 and d = 176 px give leftMargin 259 - 88 = 171.
        val container = FrameLayout(this)
        val d = dp(size)
        val lp = FrameLayout.LayoutParams(d, d)
        val dm = resources.displayMetrics
        lp.leftMargin = (dm.widthPixels * xFrac).toInt() - d / 2
        lp.topMargin = (dm.heightPixels * yFrac).toInt() - d / 2
        container.layoutParams = lp

        val body = GradientDrawable().apply {
            // Rounded blobs get a corner radius of a third of their size, so size 70 gives dp(23);
            // the others become ovals.
            if (rounded) cornerRadius = dp(size / 3).toFloat() else shape = GradientDrawable.OVAL
            setColor(Color.parseColor(color))
        }
        container.background = body

        val eyeW = dp(5)
        // Eye height is 22% of the blob size in dp with a floor of 8: size 50 gives 11, while size
        // 30 would give 6 and is raised to 8.
        val eyeH = dp((size * 0.22).toInt().coerceAtLeast(8))
        val eyes = mutableListOf<View>()
        // side is -1 or 1, so the two eyes are mirrored: the margin shifts each one 15% of d away
        // from the centre, and the rotation tilts them in opposite directions.
        listOf(-1, 1).forEach { side ->
            val eye = View(this).apply {
                background = GradientDrawable().apply {
                    cornerRadius = eyeW / 2f
                    setColor(Color.WHITE)
                }
                layoutParams = FrameLayout.LayoutParams(eyeW, eyeH).apply {
                    gravity = Gravity.CENTER
                    leftMargin = (d * 0.15).toInt() * side
                }
                rotation = side * -16f
                // Keeps the pivot at the eye's vertical middle, so the tilt and the blink's scaleY
                // squash both happen around its centre.
                pivotY = eyeH / 2f
            }
            container.addView(eye)
            eyes.add(eye)
        }
        animateBlob(container, eyes, idx)
        return container
    }

    private fun animateBlob(blobView: View, eyes: List<View>, index: Int) {
        val bobAmp = dp(5).toFloat()
        // The period varies with the index: index 0 gives 1900 ms, index 3 gives 2620 ms, and
        // index 4 wraps back to 1900 ms, so neighbouring blobs drift out of step.
        val bobDur = 1900L + (index % 4) * 240L

        // Bob up & down
        lateinit var loop: (Boolean) -> Unit
        // loop is declared lateinit first so the lambda can call itself from withEndAction; each
        // finished animation starts the opposite direction, and once introActive is false the next
        // call starts nothing, which ends the chain.
        loop = { up: Boolean ->
            if (introActive) {
                blobView.animate()
                    .translationY(if (up) -bobAmp else bobAmp)
                    .setDuration(bobDur)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .withEndAction { loop(!up) }
                    .start()
            }
        }
        // Starts are staggered by 180 ms per index, so blob 6 begins bobbing after 1080 ms.
        mainHandler.postDelayed({ loop(true) }, (index * 180).toLong())

        // Occasional blink: squash eyes vertically
        val blinkDelay = 2500L + (index * 430L) % 2100L
        val blink = object : Runnable {
            override fun run() {
                if (!introActive) return
                eyes.forEach { eye ->
                    eye.animate().scaleY(0.15f).setDuration(90).withEndAction {
                        eye.animate().scaleY(1f).setDuration(130).start()
                    }.start()
                }
                // Reposts itself, so it runs until introActive is false or the handler's callbacks
                // are removed in onDestroy.
                mainHandler.postDelayed(this, blinkDelay)
            }
        }
        // The first blink is staggered by index; blob 6 first blinks at 900 + 1560 = 2460 ms.
        mainHandler.postDelayed(blink, 900L + index * 260L)
    }

    // MARK: - Login screen

    private fun buildLoginScreen(): View {
        // Reassigns the lateinit fields wordmarkText, taglineText, errorText, googleBtn and
        // spinner on every call, so after a logout rebuild they point at the new views; the blob
        // animations are scheduled here, before playIntro runs.
        val screen = FrameLayout(this)
        screen.setBackgroundColor(Color.parseColor(PAGE_BG))

        // Floating blobs that cover the upper hero area (view-only flair).
        val blobs = listOf(
            Triple(0.24, 0.100, Triple("#34C77B", 88, false)), // green: oval
            Triple(0.78, 0.100, Triple("#F23E7C", 70, true)),   // hot pink: squircle
            Triple(0.52, 0.055, Triple("#14B8A6", 50, true)),   // teal: squircle
            Triple(0.11, 0.230, Triple("#8B5CF6", 64, false)),  // violet: oval
            Triple(0.89, 0.235, Triple("#A9713F", 56, false)),  // orange-brown: oval
            Triple(0.33, 0.255, Triple("#FFB547", 60, true)),   // gold: squircle
            Triple(0.64, 0.225, Triple("#EF4444", 52, false))   // red: oval
        )
        // Each entry is (xFrac, yFrac, (color, size, rounded)); the index i staggers each blob's
        // bob and blink timing.
        blobs.forEachIndexed { i, (x, y, spec) ->
            val (color, size, rounded) = spec
            screen.addView(blob(color, size, rounded, x, y, i))
        }

        // Wordmark + typewriter tagline, anchored above-center.
        val title = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val titleLp = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP).apply {
            // Puts the title at 40% of the screen height, below the blobs, whose centres lie
            // between 5.5% and 25.5%.
            topMargin = (resources.displayMetrics.heightPixels * 0.40).toInt()
            leftMargin = dp(40); rightMargin = dp(40)
        }

        wordmarkText = TextView(this).apply {
            text = "Agenth"
            setTextColor(Color.parseColor(TEXT))
            textSize = 40f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            letterSpacing = -0.02f
            gravity = Gravity.CENTER
            // Starts fully transparent; playIntro fades it in.
            alpha = 0f
        }
        title.addView(wordmarkText)

        // Starts empty; playIntro's typewriter fills it.
        taglineText = TextView(this).apply {
            setTextColor(Color.parseColor(MUTED))
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, 0)
        }
        title.addView(taglineText)
        screen.addView(title, titleLp)

        // Bottom action area: Google sign-in.
        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val actionsLp = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM).apply {
            leftMargin = dp(24); rightMargin = dp(24); bottomMargin = dp(40)
        }

        errorText = TextView(this).apply {
            setTextColor(Color.parseColor(ERROR_RED))
            textSize = 12.5f
            gravity = Gravity.CENTER
            setPadding(dp(10), 0, dp(10), dp(14))
            // Hidden until showLoginError fills and reveals it.
            visibility = View.GONE
        }
        actions.addView(errorText)

        // "Continue with Google" — dark pill.
        googleBtn = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                // The radius is far larger than half of the 58 dp button height, which makes both
                // ends fully round.
                cornerRadius = dp(999).toFloat()
                setColor(Color.parseColor(TEXT))
            }
            setPadding(dp(20), 0, dp(24), 0)
            elevation = dp(4).toFloat()
            isClickable = true
            isFocusable = true
            val ripple = TypedValue()
            // Resolves the theme's borderless selectable background and sets it as the foreground,
            // so the touch ripple draws over the dark fill.
            theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)
            foreground = ContextCompat.getDrawable(context, ripple.resourceId)
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_google_logo)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.WHITE)
                }
                setPadding(dp(6), dp(6), dp(6), dp(6))
                val sz = dp(34)
                layoutParams = LinearLayout.LayoutParams(sz, sz).apply {
                    rightMargin = dp(14)
                }
            })
            addView(TextView(context).apply {
                text = "Continue with Google"
                setTextColor(Color.WHITE)
                textSize = 16f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            })
        }
        // isEnabled gates clicks: startSignIn disables the button and showLoginError re-enables
        // it, so a second tap cannot start a parallel request while one is pending.
        googleBtn.apply {
            alpha = 1f
            isEnabled = true
            setOnClickListener { startSignIn() }
        }
        actions.addView(googleBtn, LinearLayout.LayoutParams(MATCH_PARENT, dp(58)))

        spinner = ProgressBar(this).apply {
            visibility = View.GONE
            val sz = dp(20)
            layoutParams = LinearLayout.LayoutParams(sz, sz).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(14)
            }
        }
        actions.addView(spinner)

        actions.addView(TextView(this).apply {
            text = "Private access · every account is approved"
            setTextColor(Color.parseColor(MUTED))
            textSize = 12f
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topMargin = dp(18)
            }
        })

        screen.addView(actions, actionsLp)
        return screen
    }

    /**
     * Typing starts at 950 ms, just after the wordmark fade, which starts at 150 ms and lasts 700
     * ms, finishes at 850 ms.
     */
    private fun playIntro() {
        // Wordmark fades in.
        wordmarkText.animate().alpha(1f).setDuration(700).setStartDelay(150).start()

        // Typewriter tagline with a blinking caret at the end.
        val full = "AI agents that work on their own computer"
        // Both runnables capture and change these locals across ticks; shown runs from 0 to
        // full.length inclusive, so a 41-character line takes 42 ticks of 26 ms, and caretOn stays
        // true while typing, so the caret is solid.
        var shown = 0
        var caretOn = true
        val type = object : Runnable {
            override fun run() {
                if (!introActive) return
                if (shown <= full.length) {
                    val visible = full.substring(0, shown)
                    taglineText.text = visible + (if (caretOn) "_" else "")
                    shown++
                    mainHandler.postDelayed(this, 26)
                } else {
                    // Keep a blinking caret at the end.
                    mainHandler.post(object : Runnable {
                        override fun run() {
                            if (!introActive) return
                            caretOn = !caretOn
                            taglineText.text = full + (if (caretOn) "_" else "")
                            mainHandler.postDelayed(this, 550)
                        }
                    })
                }
            }
        }
        mainHandler.postDelayed(type, 950)
    }

    // MARK: - Session check

    private fun checkExistingSession() {
        // Runs on a plain thread because Android forbids network calls on the main thread; it
        // sends the WebView's cookies, so the server sees the same session the dashboard would
        // use.
        Thread {
            try {
                val conn = URL("https://portal.example/dashboard/api/me").openConnection() as HttpURLConnection
                conn.connectTimeout = 6000; conn.readTimeout = 6000
                CookieManager.getInstance().getCookie("https://portal.example/dashboard/")
                    ?.let { conn.setRequestProperty("Cookie", it) }
                // Reading responseCode performs the request; any status other than 200, and any
                // exception, leaves the login screen in place.
                val ok = conn.responseCode == 200
                conn.disconnect()
                // Posts to the main thread because showDashboard builds and changes views.
                if (ok) mainHandler.post { showDashboard() }
            } catch (_: Exception) { /* offline or not logged in -> stay on login */ }
        }.start()
    }

    // MARK: - Native Google sign-in

    private fun startSignIn() {
        // Marks the screen busy and clears the old error; the pre-increment gives this request a
        // fresh attempt number, so callbacks from any earlier request are ignored.
        googleBtn.isEnabled = false
        spinner.visibility = View.VISIBLE
        errorText.visibility = View.GONE
        requestGoogleCredential(filterToKnownAccounts = true, attempt = ++signInAttempt)
    }

    /**
     * Two stages: the first call only offers accounts already used with this app and auto-selects
     * one; on NoCredentialException it calls itself again with the filter off, reusing the same
     * attempt number.
     */
    private fun requestGoogleCredential(filterToKnownAccounts: Boolean, attempt: Int) {
        val googleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .setFilterByAuthorizedAccounts(filterToKnownAccounts)   // first try: accounts already on device
            .setAutoSelectEnabled(filterToKnownAccounts)            // and auto-pick when exactly one
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val credentialManager = CredentialManager.create(this)
        // Local to this call and shared by its timeout and callback; whichever runs first sets it,
        // and the other then returns. A retry gets its own settled flag and its own timeout.
        var settled = false

        // Safety timeout: if the credential manager neither returns nor errors, don't spin forever.
        val timeout = Runnable {
            // Fires at 15,000 ms only if neither callback has settled and no newer tap or logout
            // has changed signInAttempt.
            if (!settled && attempt == signInAttempt) {
                settled = true
                showLoginError("Sign-in is taking too long. Make sure Google Play Services is up to date, then try again.")
            }
        }
        mainHandler.postDelayed(timeout, 15_000)

        // Callbacks arrive through uiExecutor on the main thread, so settled is only read and
        // written there.
        credentialManager.getCredentialAsync(
            this, request, CancellationSignal(), uiExecutor,
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    // settled drops the result if the timeout already showed an error, and the
                    // attempt check drops results from an older tap or from before a logout.
                    if (settled || attempt != signInAttempt) return
                    settled = true; mainHandler.removeCallbacks(timeout)
                    handleCredentialResult(result)
                }

                override fun onError(e: GetCredentialException) {
                    if (settled || attempt != signInAttempt) return
                    // No authorized account found: retry once without the signed-in-accounts
                    // filter so all accounts on the device are offered.
                    if (filterToKnownAccounts && e is NoCredentialException) {
                        // The old timeout is removed first because the retry keeps the same
                        // attempt number, so that timeout would otherwise still pass its check and
                        // show an error over the new request.
                        mainHandler.removeCallbacks(timeout)
                        requestGoogleCredential(filterToKnownAccounts = false, attempt = attempt)
                        return
                    }
                    settled = true; mainHandler.removeCallbacks(timeout)
                    // At this point a NoCredentialException comes from the unfiltered stage, so
                    // the device has no usable Google account at all.
                    val msg = when (e) {
                        is NoCredentialException ->
                            "No Google account is set up on this device. Add one in Settings > Accounts, then try again."
                        else ->
                            // Catches GetCredentialCanceledException and other unavailable states.
                            "Sign-in was cancelled or is unavailable right now."
                    }
                    showLoginError(msg)
                }
            }
        )
    }

    private fun handleCredentialResult(result: GetCredentialResponse) {
        val credential = result.credential
        // Only a custom credential of the Google ID token type is accepted; any other credential
        // type gets the generic error.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            try {
                // createFrom parses the credential's data bundle and throws
                // GoogleIdTokenParsingException if the bundle is malformed.
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                postSignIn(idToken)
            } catch (e: GoogleIdTokenParsingException) {
                showLoginError("Couldn't read the Google sign-in response.")
            }
        } else {
            showLoginError("Unexpected sign-in response.")
        }
    }

    private fun postSignIn(idToken: String) {
        // Sends {"idToken": token} on a background thread. A 2xx reply with a "code" field opens
        // the dashboard with that code; otherwise it shows the server's "error" text or a default.
        // A body that is not JSON, and a missing error stream, throw and end in the catch, which
        // shows the connection message.
        Thread {
            try {
                val conn = URL("https://portal.example/dashboard/api/mobile/google-signin")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = 10000; conn.readTimeout = 10000

                // Closing the writer through use finishes the request body before responseCode is
                // read.
                OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject().put("idToken", idToken).toString())
                }

                val status = conn.responseCode
                // HttpURLConnection throws when inputStream is read on an error status, so error
                // replies are read from errorStream.
                val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                    .bufferedReader(Charsets.UTF_8).use { it.readText() }
                conn.disconnect()

                val json = JSONObject(body)
                // A 2xx reply without "code" falls to the else branch, so it shows the "error"
                // field or the default message.
                if (status in 200..299 && json.has("code")) {
                    val code = json.getString("code")
                    mainHandler.post { showDashboard(loginCode = code) }
                } else {
                    val msg = json.optString("error", "Sign-in failed. Please try again.")
                    mainHandler.post { showLoginError(msg) }
                }
            } catch (e: Exception) {
                mainHandler.post {
                    showLoginError("Couldn't reach Agenth. Check your connection and try again.")
                }
            }
        }.start()
    }

    /**
     * Undoes the busy state that startSignIn set, so the button works again.
     */
    private fun showLoginError(message: String) {
        spinner.visibility = View.GONE
        googleBtn.isEnabled = true
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    // MARK: - Dashboard web view

    @SuppressLint("SetJavaScriptEnabled")
    private fun showDashboard(loginCode: String? = null) {
        // Retire the pre-login animation, then build the dashboard on top (once).
        introActive = false
        // Reapplied here and in returnToLogin, so both screens end up with the same light status
        // bar.
        applyLightStatusBar()
        // Built only on the first call; later calls, for example when both the session check and a
        // sign-in succeed, reuse the WebView and only load a new URL.
        if (webView == null) {
            val cookies = CookieManager.getInstance()
            val wv = WebView(this).apply {
                setBackgroundColor(Color.parseColor(PAGE_BG))
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Lets the page start audio or video without a tap.
                settings.mediaPlaybackRequiresUserGesture = false
                // The appended suffix also goes out on downloads, which copy this user agent
                // string.
                settings.userAgentString = settings.userAgentString + " AgenthApp/2.0"
                cookies.setAcceptCookie(true)
                // WebView blocks third-party cookies by default from Lollipop on; this turns them
                // on for this view only.
                cookies.setAcceptThirdPartyCookies(this, true)
                // JS-bridge invoked by the in-dashboard "Log out" button: clear all native cookies,
                // destroy this session's WebView, and return to the login screen.
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun showLogin() {
                        runOnUiThread { returnToLogin() }
                    }
                }, "AgenthApp")
                webViewClient = object : WebViewClient() {
                    // Hand Google account pages off to the browser; keep everything else in-app.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        // A null host becomes empty and stays in the WebView; hosts ending in
                        // accounts.google.com, subdomains included, open through ACTION_VIEW, and
                        // returning true cancels the in-view load.
                        val host = request.url.host ?: ""
                        return if (host.endsWith("accounts.google.com")) {
                            startActivity(Intent(Intent.ACTION_VIEW, request.url)); true
                        } else false
                    }
                    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                        // Shown on each page start and hidden again on finish; onPageFinished also
                        // stops any refresh spinner.
                        pageProgress.visibility = View.VISIBLE
                    }
                    override fun onPageFinished(view: WebView, url: String) {
                        pageProgress.visibility = View.GONE
                        swipeRefresh.isRefreshing = false
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    // Drives the determinate page-load bar.
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        pageProgress.progress = newProgress
                    }
                    // <input type=file> -> system file picker.
                    override fun onShowFileChooser(
                        webView: WebView,
                        callback: ValueCallback<Array<Uri>>,
                        params: FileChooserParams
                    ): Boolean {
                        // Any unanswered earlier callback gets null first, so WebView is never
                        // left waiting on it.
                        filePickerCallback?.onReceiveValue(null)
                        filePickerCallback = callback
                        return try {
                            // If no app can handle the chooser intent, the exception clears the
                            // stored callback and false tells WebView the callback will not be
                            // used.
                            startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST)
                            true
                        } catch (e: Exception) {
                            filePickerCallback = null
                            false
                        }
                    }
                }
            }
            // Hand downloads to the system DownloadManager, passing the session cookie.
            wv.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
                try {
                    // DownloadManager.Request accepts only http and https URLs and throws
                    // otherwise; that exception, like any failure to enqueue, ends in the toast.
                    val request = DownloadManager.Request(Uri.parse(url)).apply {
                        // Copies the WebView's cookies and user agent, so the download is made in
                        // the same session as the page.
                        cookies.getCookie(url)?.let { addRequestHeader("Cookie", it) }
                        addRequestHeader("User-Agent", wv.settings.userAgentString)
                        // Saves to the public Downloads folder under a name guessed from the URL,
                        // the Content-Disposition header and the MIME type.
                        setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            URLUtil.guessFileName(url, contentDisposition, mimeType)
                        )
                        setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                        )
                    }
                    (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                } catch (_: Exception) {
                    Toast.makeText(this, "Couldn't start the download.", Toast.LENGTH_SHORT).show()
                }
            }

            pageProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                // Matches the 0 to 100 range that onProgressChanged reports.
                max = 100
                visibility = View.GONE  // shown while a page loads
            }

            // Pull-to-refresh wraps the web view (kept disabled). Progress bar sits above the
            // refreshable content in a column.
            swipeRefresh = SwipeRefreshLayout(this).apply {
                addView(wv)
                setOnRefreshListener { wv.reload() }
                // The pull gesture is disabled, so the refresh listener only fires if it is
                // enabled later.
                setEnabled(false)
            }
            val wrapRoot = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(pageProgress, LinearLayout.LayoutParams(MATCH_PARENT, dp(3)))
                // Zero height with weight 1 gives the refresh layout all the height left under the
                // 3 dp bar.
                addView(swipeRefresh, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            }
            // Added after loginView, so it draws on top of it in the FrameLayout.
            root.addView(wrapRoot)

            webRoot = wrapRoot
            webView = wv
        }
        loginView.visibility = View.GONE
        if (loginCode != null) {
            // For example, code abc loads the app-login URL ending in ?code=abc, which is expected
            // to set the session cookie; without a code, the dashboard root is loaded using the
            // existing cookies.
            webView!!.loadUrl("https://portal.example/dashboard/auth/app-login?code=$loginCode")
        } else {
            webView!!.loadUrl("https://portal.example/dashboard/")
        }
    }

    /** "Log out": purge cookies, destroy the dashboard WebView, and return to the pre-login screen. */
    private fun returnToLogin() {
        // Drop every cookie and flush so it can't linger as "signed in".
        CookieManager.getInstance().removeAllCookies(null)
        // flush writes the cookie store to persistent storage now instead of waiting for WebView's
        // own schedule.
        CookieManager.getInstance().flush()
        // Tear down this session's dashboard WebView.
        webView?.let { it.loadUrl("about:blank"); it.destroy() }
        // With webView set back to null, the next showDashboard builds a new WebView and column.
        webRoot?.let { root.removeView(it) }
        webRoot = null
        webView = null
        // Rebuild a fresh pre-login screen and re-run the intro.
        signInAttempt++   // invalidate any in-flight sign-in callbacks from the old attempt
        root.removeView(loginView)
        loginView = buildLoginScreen()
        root.addView(loginView)
        // Set after the rebuild; the new blobs' first bob and blink are posted with delays, so
        // they run after this and see the flag as true.
        introActive = true
        applyLightStatusBar()
        playIntro()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // A multi-select returns clipData, for example three files as an array of three URIs;
            // a single pick comes in data.data; a cancel or missing data gives null.
            val uris = if (resultCode == Activity.RESULT_OK && data != null) {
                data.clipData?.let { clip ->
                    Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                } ?: data.data?.let { arrayOf(it) }
            } else null
            // The callback is always answered and then cleared, so the next chooser starts clean.
            filePickerCallback?.onReceiveValue(uris)
            filePickerCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val wv = webView
            // Only goes back within the WebView's own history; on the dashboard with no history
            // left, Back also falls through and finishes the activity instead of returning to
            // login.
            if (wv != null && wv.canGoBack()) { wv.goBack(); return true }
            // On the login screen with no web back stack, fall through to default (exit).
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Ends the intro's self-reposting loops and drops this screen's pending callbacks, so
        // nothing keeps running on, or holding, the destroyed activity.
        introActive = false
        // A null token removes every callback and message posted to this handler instance,
        // including the timeout and intro runnables.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * onActivityResult matches this code to tell the file chooser's result apart from other
         * results.
         */
        private const val FILE_CHOOSER_REQUEST = 51
    }
}
