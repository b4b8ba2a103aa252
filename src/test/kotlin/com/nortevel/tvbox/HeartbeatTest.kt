/*
 * Checks what the player does through its exchanges with the panel. Queued operator commands make
 * it upload a screenshot and show an update notice. A saved crash log is uploaded, and deleted
 * only when the panel accepts it. The playlist's iniciarComSistema flag decides whether a boot
 * broadcast opens the splash. The Menu key opens the token screen.
 */
package com.nortevel.tvbox

import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeartbeatTest : ComPainel() {

    /**
     * Uploaded files are matched by name prefix; a missing folder gives an empty list.
     */
    private fun enviados(prefixo: String) = painel.pastaEnvios.listFiles().orEmpty().filter { it.name.startsWith(prefixo) }

    @Test
    fun comandosDoHeartbeatEnviamScreenshotEAvisamAtualizacao() {
        val token = servir("""{"itens":[]}""")
        // Both commands are queued before the player opens.
        listOf("screenshot", "atualizar:2.0.0").forEach { painel.operador("comando", token, it) }
        val player = abrirPlayer(token)
        esperar { enviados("screenshot-").isNotEmpty() }
        // The first four bytes must be the PNG signature: 0x89 followed by "PNG".
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()),
            enviados("screenshot-").single().readBytes().copyOf(4))
        val aviso = player.findViewById<TextView>(R.id.textoAviso)
        avancar(30_000)
        esperar { aviso.isShown }
        assertEquals("Nova versão disponível: 2.0.0", aviso.text.toString())
    }

    @Test
    fun crashLogPendenteVaiAoPainelESoSaiQuandoAceito() {
        val log = File(contexto.filesDir, "crash_log.txt")
        log.writeText("versionName=1.16.8\nfalha de teste")
        abrirPlayer(servir("""{"itens":[]}"""))
        // The log file disappearing shows the panel accepted it, and its contents must arrive
        // unchanged.
        esperar { !log.exists() }
        assertEquals("versionName=1.16.8\nfalha de teste", enviados("crash-log-").single().readText())

        log.writeText("falha recusada")
        // A token the panel does not know. The app clears it, and the upload is refused.
        abrirPlayer("desconhecido")
        esperar { Prefs.getToken(contexto) == null }
        Thread.sleep(500) // the refused upload runs beside the playlist call
        // A refused upload leaves the log file in place.
        assertTrue(log.exists())
        log.delete()
    }

    @Test
    fun inicioDoSistemaAbreASplashSoQuandoAPlaylistPede() {
        val player = abrirPlayer(servir("""{"iniciarComSistema":false}"""))
        // Waits until the app has stored the playlist's false flag.
        esperar { !Prefs.getIniciarComSistema(contexto) }
        contexto.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        avancar(100)
        // With the flag off, the boot broadcast starts no activity.
        assertNull(shadowOf(contexto).peekNextStartedActivity())

        painel.playlist.writeText("""{"iniciarComSistema":true}""")
        // A minute of looper time, so the player fetches the changed playlist.
        avancar(60_000)
        esperar { Prefs.getIniciarComSistema(contexto) }
        contexto.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        avancar(100)
        assertEquals(SplashActivity::class.java.name, shadowOf(contexto).nextStartedActivity?.component?.className)
        // Opening the splash on boot leaves the running player unfinished.
        assertFalse(player.isFinishing)
    }

    @Test
    fun teclaMenuAbreATelaDoToken() {
        val player = abrirPlayer(servir("""{"itens":[]}"""))
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(ConfigActivity::class.java.name, proximaTela(player))
    }
}
