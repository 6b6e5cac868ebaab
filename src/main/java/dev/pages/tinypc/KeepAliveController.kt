/*
 * Keeps two keep-alive switches in private shared preferences, both on until set, and starts or
 * stops KeepAliveService to match.
 */
package dev.pages.tinypc

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

object KeepAliveController {
    private const val PREFS = "tinypc_settings"
    private const val KEY_SERVICE = "keep_alive_service"
    private const val KEY_WAKE_LOCK = "keep_alive_wake_lock"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isServiceEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_SERVICE, true)

    /**
     * The wake-lock flag is only stored and read here; sync does not consult it.
     */
    fun isWakeLockEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_WAKE_LOCK, true)

    fun setServiceEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SERVICE, enabled).apply()
    }

    fun setWakeLockEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_WAKE_LOCK, enabled).apply()
    }

    fun sync(context: Context, running: Boolean) {
        val intent = Intent(context, KeepAliveService::class.java)
        // The service runs only when the caller reports running and the service switch is on;
        // otherwise a stop request is sent even if nothing is running.
        if (running && isServiceEnabled(context)) context.startForegroundService(intent) else context.stopService(intent)
    }
}
