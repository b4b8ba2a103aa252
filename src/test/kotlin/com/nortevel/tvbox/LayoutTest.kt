/*
 * Checks how a playlist's layout section becomes views in camadaLayout. Every element type in the
 * panel's own playlist builds its view and content. Countdowns show the time left, or zeros once
 * past. A QR image decodes back to its text. Rounded corners become square only where
 * cantoRetoEncostado is set and the box touches a screen edge. A changed layout replaces the old
 * views, cancels their jobs and sets the orientation.
 */
package com.nortevel.tvbox

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LayoutTest : ComPainel() {

    /**
     * extra is spliced in after the defaults, so a key it repeats, such as xPct, appears twice.
     * The corner test depends on the later value being the one read.
     */
    private fun elemento(tipo: String, config: String, extra: String = "") =
        """{"tipo":"$tipo","xPct":50,"yPct":50,"larguraPct":40,"alturaPct":40$extra,"config":{$config}}"""

    private fun layout(vararg elementos: String, orientacao: String = "paisagem") =
        """{"layout":{"orientacao":"$orientacao","elementos":[${elementos.joinToString(",")}]}}"""

    private fun MainActivity.camada() = findViewById<FrameLayout>(R.id.camadaLayout)

    /**
     * Flattens a view and all its descendants, parents before children.
     */
    private fun todas(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { todas(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun cadaTipoDaPlaylistDoPainelConstroiSuaView() {
        // Uses no servir, so this is the panel's own playlist, which the test treats as holding
        // every element type.
        val player = abrirPlayer(painel.vincular(painel.novoCodigo())!!)
        // Waits for all twelve elements of that playlist to be placed.
        esperar { player.camada().childCount == 12 }
        val textos = textosVisiveis(player.camada())
        listOf("Horário", "8h às 20h", "Faltam", "Cardápio", "Café\nPão de queijo\nSuco", "Preços", "R$", "5,00", "Manaus", "31°C",
            "Concurso 2750 - 10/12/2026", "04  15  23  37  41  58", "Acumulou! R$ 45.000.000,00", "Bem-vindo à loja")
            .forEach { assertTrue(it, it in textos) }
        val views = todas(player.camada())
        assertTrue(views.any { it is MainActivity.RelogioAnalogicoView })
        // The web element loads the page the panel serves under /midias.
        assertEquals("${painel.url}/midias/pagina.html", shadowOf(views.filterIsInstance<WebView>().single()).lastLoadedUrl)
        esperar { views.count { (it as? ImageView)?.drawable is BitmapDrawable } == 3 } // imagem, QR code, banner
        assertTrue(player.findViewById<View>(R.id.camadaFundo).background is GradientDrawable)
        // orientacao paisagem asks for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.requestedOrientation)
    }

    @Test
    fun contagemMostraOTempoQueFaltaEZerosDepoisDoAlvo() {
        // The target is 2 d 3 h 30 min ahead. Time passes before display, so the minutes may read
        // 29 or 30.
        val alvo = Instant.now().plus(Duration.ofDays(2).plusHours(3).plusMinutes(30))
        val player = abrirPlayer(servir(layout(
            elemento("contagem", """"contagemLabel":"Futuro","contagemDataAlvo":"$alvo""""),
            elemento("contagem", """"contagemLabel":"Passado","contagemDataAlvo":"2020-01-01T00:00:00Z""""))))
        // Two countdowns, each showing a label and a time, give four texts.
        esperar { textosVisiveis(player.camada()).size == 4 }
        val textos = textosVisiveis(player.camada())
        assertTrue(textos.toString(), textos.any { it.matches(Regex("""2d 03:(29|30):\d\d""")) })
        // A past target shows 00:00:00:00 rather than a negative count.
        assertTrue("00:00:00:00" in textos)
    }

    @Test
    fun qrCodeDecodificaDeVoltaAoConteudo() {
        val player = abrirPlayer(servir(layout(elemento("qrcode", """"qrConteudo":"https://loja.example/promo","qrLegenda":"Promo""""))))
        esperar { todas(player.camada()).any { it is ImageView } }
        val qr = (todas(player.camada()).filterIsInstance<ImageView>().single().drawable as BitmapDrawable).bitmap
        // ARGB pixels row by row, the layout RGBLuminanceSource takes.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // If the rendered image can't be read, decode throws and the test fails.
        val lido = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals("https://loja.example/promo", lido.text)
    }

    @Test
    fun cantoRetoEncostadoDeixaRetosOsCantosNaBordaDaTela() {
        val estilo = """"estilo":{"raioBorda":20,"cantoRetoEncostado":true}"""
        val player = abrirPlayer(servir(layout(
            elemento("texto", """"textoTitulo":"canto"""", """,$estilo,"xPct":0,"yPct":0"""),
            elemento("texto", """"textoTitulo":"meio"""", """,$estilo,"xPct":30,"yPct":30"""),
            elemento("texto", """"textoTitulo":"sem regra"""", ""","estilo":{"raioBorda":20},"xPct":0,"yPct":60"""))))
        esperar { player.camada().childCount == 3 }
        // Keyed by each box's single visible text, so the order of children doesn't matter.
        val raios = (0 until 3).associate { i ->
            val caixa = player.camada().getChildAt(i)
            textosVisiveis(caixa).single() to (caixa.background as GradientDrawable).cornerRadii!!.toList()
        }
        // cornerRadii holds x,y pairs for top-left, top-right, bottom-right and bottom-left. At x
        // 0 and y 0 the box touches the left and top edges, so only bottom-right keeps 20.
        assertEquals(listOf(0f, 0f, 0f, 0f, 20f, 20f, 0f, 0f), raios["canto"])
        // Away from the edges, all corners stay round.
        assertEquals(List(8) { 20f }, raios["meio"])
        // Without cantoRetoEncostado, even a box on the left edge keeps all its corners round.
        assertEquals(List(8) { 20f }, raios["sem regra"])
    }

    @Test
    fun elementoAlteradoEncerraOsJobsDoAntigoEOrientacaoSegueOLayout() {
        val player = abrirPlayer(servir(layout(elemento("contagem", """"contagemLabel":"Antes""""))))
        esperar { "Antes" in textosVisiveis(player.camada()) }
        // A copy, since jobsLayoutAtivos changes when the layout is rebuilt.
        val jobsAntigos = player.jobsLayoutAtivos.toList()
        assertTrue(jobsAntigos.isNotEmpty() && jobsAntigos.all { it.isActive })
        painel.playlist.writeText(layout(elemento("contagem", """"contagemLabel":"Depois""""), orientacao = "retrato"))
        // A minute of looper time, so the player fetches the changed playlist.
        avancar(60_000)
        esperar { "Depois" in textosVisiveis(player.camada()) }
        // The old element is removed, not kept beside the new one.
        assertEquals(1, player.camada().childCount)
        // The old jobs are cancelled and no longer listed.
        assertTrue(jobsAntigos.all { it.isCancelled && it !in player.jobsLayoutAtivos })
        // orientacao retrato asks for portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.requestedOrientation)
    }
}
