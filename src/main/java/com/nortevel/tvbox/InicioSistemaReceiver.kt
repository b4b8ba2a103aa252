/*
 * Opens the splash screen in a new task when the device finishes booting, but only if the saved
 * preference asks the app to start with the system.
 */
package com.nortevel.tvbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Abre a splash quando o aparelho liga, se a playlist pediu para iniciar com o sistema. */
class InicioSistemaReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && Prefs.getIniciarComSistema(context)) {
            context.startActivity(Intent(context, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
