package app.media

import android.content.Context

/**
 * Gives stream openers (HttpStreamOpener) the context whose ContentResolver opens content and
 * file URIs.
 */
interface AppHost {
    val appContext: Context
}
