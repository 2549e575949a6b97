/*
 * Sets up the process when it starts: it installs a crash logger, calls LocalEngine.init, builds
 * the shared AppStore and then calls tryRestoreSession, in that order. Once onCreate has run,
 * instance and store can be read from anywhere.
 */
package com.talriria.gestionlegal

import android.app.Application

class GestionApp : Application() {

    lateinit var store: AppStore
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Capturar cualquier excepcion NO atrapada, guardar el rastro
        // en filesDir/crash.log y luego pasarla al manejador anterior.
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler runs on the crashing thread. Any error while writing the log is swallowed,
        // so the previous handler still receives the exception. If there was no previous handler,
        // nothing more happens.
        Thread.setDefaultUncaughtExceptionHandler { thread, exc ->
            try {
                val f = java.io.File(filesDir, "crash.log")
                val stamp = java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", java.util.Locale.US
                ).format(java.util.Date())
                f.appendText(stamp + "\n" + android.util.Log.getStackTraceString(exc) + "\n\n")
            } catch (_: Exception) {}
            oldHandler?.uncaughtException(thread, exc)
        }

        // instance is assigned above these calls, so code they reach can already read
        // GestionApp.instance.
        LocalEngine.init(this)
        store = AppStore(this)
        store.tryRestoreSession()
    }

    companion object {
        lateinit var instance: GestionApp
            private set
    }
}
