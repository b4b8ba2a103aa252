/*
 * Checks the startup path and the playlist plumbing. SplashActivity routes to pairing or to the
 * player depending on the saved token. Pairing shows the panel's code and moves on once linked.
 * ConfigActivity rejects an empty token and stores a normalized one. parsePlaylist fills defaults
 * and rejects items missing required fields. PlaylistClient handles blocked, deleted and
 * unreachable devices while keeping its last good playlist.
 */
package com.nortevel.tvbox

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InicioTest : ComPainel() {

    @Test
    fun splashAbrePareamentoSemTokenEPlayerComToken() {
        val semToken = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 1300 ms of looper time lets the splash's wait run out before the check.
        avancar(1300)
        assertEquals(PairingActivity::class.java.name, proximaTela(semToken))
        assertTrue(semToken.isFinishing)

        // A blank token counts as none, so pairing opens here too.
        Prefs.salvar(contexto, " ")
        val tokenVazio = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        avancar(1300)
        assertEquals(PairingActivity::class.java.name, proximaTela(tokenVazio))

        Prefs.salvar(contexto, "abc")
        val comToken = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        avancar(1300)
        assertEquals(MainActivity::class.java.name, proximaTela(comToken))

        // Left (Back, or a rotation) before the wait ends: no screen follows.
        shadowOf(contexto).clearNextStartedActivities()
        // Destroyed right after setup, before the 1300 ms have passed.
        val deixada = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy().get()
        avancar(1300)
        assertNull(proximaTela(deixada))
    }

    @Test
    fun pareamentoMostraCodigoDoPainelEmMaiusculasEAbrePlayerAoVincular() {
        val pareamento = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        val codigo = pareamento.findViewById<TextView>(R.id.textoCodigo)
        esperar { codigo.text.isNotEmpty() }
        // The code is shown in uppercase; linking with its lowercase form below still works.
        assertEquals(codigo.text.toString().uppercase(), codigo.text.toString())
        val token = painel.vincular(codigo.text.toString().lowercase())
        assertNotNull(token)
        // The link is noticed by pairing's polling, so this waits up to 800 steps.
        esperar(800) { proximaTela(pareamento) != null }
        assertEquals(MainActivity::class.java.name, proximaTela(pareamento))
        // The token the panel issued is the one saved.
        assertEquals(token, Prefs.getToken(contexto))
    }

    @Test
    fun pareamentoFechadoDeixaDeConsultarOCodigo() {
        val controle = Robolectric.buildActivity(PairingActivity::class.java).setup()
        val codigo = controle.get().findViewById<TextView>(R.id.textoCodigo)
        esperar { codigo.text.isNotEmpty() }
        controle.pause().stop().destroy()
        painel.vincular(codigo.text.toString().lowercase())
        // 6 s of looper time, with real sleeps so any background call could finish.
        repeat(120) { avancar(50); Thread.sleep(10) } // two 3 s polls
        assertNull(proximaTela(controle.get()))
        // The code was linked after close, yet no token was saved.
        assertNull(Prefs.getToken(contexto))
    }

    @Test
    fun configRecusaTokenVazioESalvaTokenNormalizado() {
        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val salvar = config.findViewById<Button>(R.id.botaoSalvar)
        // With the field empty, a toast shows and nothing is stored.
        salvar.performClick()
        assertEquals("Preencha o token do dispositivo", ShadowToast.getTextOfLatestToast())
        assertNull(Prefs.getToken(contexto))

        config.findViewById<EditText>(R.id.campoToken).setText(" ABC1 ")
        salvar.performClick()
        // Spaces are trimmed and letters lowercased before saving.
        assertEquals("abc1", Prefs.getToken(contexto))
        assertEquals(MainActivity::class.java.name, proximaTela(config))
    }

    @Test
    fun parsePlaylistUsaPadroesEExigeIdTipoEUrl() {
        // peso 9 is read back as 5, and the absent duracaoSeg as 10.
        val playlist = parsePlaylist("""{"itens":[{"id":"1","tipo":"imagem","url":"u","peso":9}],"ads":{"admobAppId":null}}""")
        val item = playlist.itens.single()
        assertEquals(listOf(5, 10), listOf(item.peso, item.duracaoSeg))
        assertEquals(listOf("fade", "cobrir", "fixa"), listOf(item.transicao, item.modoExibicao, item.duracaoModo))
        assertFalse(playlist.barra.ativa)
        assertEquals("rolagem", playlist.barra.estiloTicker)
        assertNull(playlist.layout)
        // A JSON null admobAppId is read as Kotlin null.
        assertNull(playlist.ads.admobAppId)
        assertEquals(listOf("nenhuma", "paisagem"), listOf(playlist.ordemAleatoria, playlist.layoutOrientacao))
        assertTrue(playlist.iniciarComSistema)
        // An empty elementos array gives an empty list, unlike the null of an absent layout.
        assertEquals(emptyList<LayoutElemento>(), parsePlaylist("""{"layout":{"elementos":[]}}""").layout)
        // An item without url throws JSONException rather than being skipped.
        assertThrows(JSONException::class.java) { parsePlaylist("""{"itens":[{"id":"1","tipo":"imagem"}]}""") }
    }

    @Test
    fun playlistClientTrataBloqueioTokenApagadoESemConexao() {
        val cliente = PlaylistClient(contexto)
        val token = servir("""{"nome":"loja","itens":[]}""")
        assertEquals("loja", cliente.buscar(painel.url, token).playlist?.nome)
        // A body that can't be parsed keeps the last good playlist.
        painel.playlist = File.createTempFile("playlist", ".json").apply { writeText("""{"nome":"loja2","itens":[{"id":"1"}]}""") }
        // The new body's item lacks tipo and url, so parsing fails and nome stays "loja".
        assertEquals("loja", cliente.buscar(painel.url, token).playlist?.nome)

        // The block response carries support fields and an orientation; the absent site reads as
        // null.
        painel.operador("bloquear", token, """{"bloqueioTitulo":"Bloqueado","suporteEmail":"a@b.c","orientacao":"retrato"}""")
        val bloqueado = cliente.buscar(painel.url, token)
        assertTrue(bloqueado.bloqueado)
        assertEquals(listOf("Bloqueado", "a@b.c", null), listOf(bloqueado.suporte?.titulo, bloqueado.suporte?.email, bloqueado.suporte?.site))
        assertEquals("retrato", bloqueado.orientacaoBloqueio)

        painel.operador("apagar", token, "")
        // A deleted device is reported as invalid.
        assertTrue(cliente.buscar(painel.url, token).dispositivoInvalido)

        painel.parar()
        // With the panel stopped, the failed call is not taken as an invalid device, and the
        // cached playlist comes back.
        val semConexao = cliente.buscar(painel.url, token)
        assertFalse(semConexao.dispositivoInvalido)
        assertEquals("loja", semConexao.playlist?.nome)
    }
}
