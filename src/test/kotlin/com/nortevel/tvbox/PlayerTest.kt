/*
 * Robolectric tests for the TV player, with native graphics so image drawables are really decoded.
 * The screen tests serve a playlist through the panel fixture that ComPainel provides, open the
 * player with the token it returns and then poll with esperar, because fetching and showing items
 * happen asynchronously. Two tests need no player: they call montarCiclo and CacheManager
 * directly.
 */
package com.nortevel.tvbox

import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest : ComPainel() {

    /**
     * Both slots are returned because the assertions use any and firstNotNullOf, so they pass
     * whichever slot an item lands in.
     */
    private fun MainActivity.slots() = listOf(R.id.slotA, R.id.slotB).map { findViewById<FrameLayout>(it) }

    @Test
    fun exibeAImagemDoPainelENumSlotEDepoisCarregaAPagina() {
        // The {{base}} placeholder must become the panel's own url, which is what the
        // lastLoadedUrl assertion below expects.
        val token = servir("""{"itens":[
            {"id":"1","tipo":"imagem","url":"{{base}}/midias/azul.png","duracaoSeg":2,"transicao":"nenhuma"},
            {"id":"2","tipo":"url","url":"{{base}}/midias/pagina.html","duracaoSeg":2}]}""")
        val player = abrirPlayer(token)
        // The waits keep playlist order: first the image item's drawable must appear, then, after
        // its 2 seconds, the url item's WebView.
        esperar { player.slots().any { (it.getChildAt(0) as? ImageView)?.drawable != null } }
        esperar { player.slots().any { it.getChildAt(0) is WebView } }
        val pagina = player.slots().firstNotNullOf { it.getChildAt(0) as? WebView }
        assertEquals("${painel.url}/midias/pagina.html", shadowOf(pagina).lastLoadedUrl)
    }

    @Test
    fun ordenaOCicloPorDuracaoERepetePorPeso() {
        val base = parsePlaylist("""{"itens":[{"id":"a","tipo":"imagem","url":"a","duracaoSeg":5},
            {"id":"b","tipo":"imagem","url":"b","duracaoSeg":1,"peso":2},{"id":"c","tipo":"imagem","url":"c","duracaoSeg":3}]}""")
        // Peso 2 repeats b in place: a(5), b(1), b(1), c(3) keeps the given order. Ascending
        // duration gives b, b, c(3), a(5) and descending gives a(5), c(3), b, b. The two copies of
        // b stay next to each other.
        assertEquals(listOf("a", "b", "b", "c"), montarCiclo(base).map { it.id })
        assertEquals(listOf("b", "b", "c", "a"), montarCiclo(base.copy(ordemAleatoria = "duracao_crescente")).map { it.id })
        assertEquals(listOf("a", "c", "b", "b"), montarCiclo(base.copy(ordemAleatoria = "duracao_decrescente")).map { it.id })
    }

    @Test
    fun midiaSemExtensaoFicaNaPastaDoCache() {
        // The last dot is in the host name: the file still lands in filesDir/midias.
        assertEquals(File(contexto.filesDir, "midias"), CacheManager(contexto).arquivoLocal("https://cdn.loja.com.br/midias/7").parentFile)
    }

    @Test
    fun tokenApagadoLimpaOTokenEAbreOPareamento() {
        // No playlist was served for this token, so the player is expected to clear the stored
        // token and open PairingActivity.
        val player = abrirPlayer("desconhecido")
        esperar { proximaTela(player) != null }
        assertEquals(PairingActivity::class.java.name, proximaTela(player))
        assertNull(Prefs.getToken(contexto))
    }

    @Test
    fun bloqueioMostraOPainelComTituloEMensagem() {
        val token = servir("""{"itens":[]}""")
        // The block is set before the player opens, so the expected first playlist fetch already
        // receives the block's title and message.
        painel.operador("bloquear", token, """{"bloqueioTitulo":"Aparelho bloqueado","bloqueioMensagem":"Fale com o suporte"}""")
        val player = abrirPlayer(token)
        val painelBloqueio = player.findViewById<android.view.View>(R.id.painelBloqueio)
        esperar { painelBloqueio.isShown }
        assertTrue(textosVisiveis(painelBloqueio).containsAll(listOf("Aparelho bloqueado", "Fale com o suporte")))
    }
}
