package startup

import android.app.Application

/**
 * Process-wide setup, run once from SenderApplication.onCreate before any activity exists: keeps
 * the application so that code without an activity (the core's lifecycle) can reach it.
 */
object AppStartup {
    lateinit var application: Application
        private set

    fun initialize(app: Application) {
        application = app
    }
}
