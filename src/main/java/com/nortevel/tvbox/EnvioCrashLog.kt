/*
 * Binds a server and token so that a crash-log text can later be sent through
 * playlistClient.enviarCrashLog, returning that call's Boolean result.
 */
package com.nortevel.tvbox

internal class EnvioCrashLog(private val activity: MainActivity, private val servidor: String, private val token: String) : (String) -> Boolean {
    override fun invoke(texto: String): Boolean =
        activity.playlistClient.enviarCrashLog(servidor, token, texto)
}
