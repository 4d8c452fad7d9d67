package us.evvanix.grokbot

/**
 * Its host is the same as HOST, and the path ends in a slash.
 */
private const val BASE_URL = "https://app.example/dashboard/"

private const val HOST = "app.example"

private const val GOOGLE_WEB_CLIENT_ID =
    "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

/** Color palette. */
private const val PAGE_BG = "#f7f6f2"
private const val TEXT = "#18160f"
private const val MUTED = "#6b6862"
private const val ERROR_RED = "#c0392b"
private const val BORDER = "#e6e4dc"
