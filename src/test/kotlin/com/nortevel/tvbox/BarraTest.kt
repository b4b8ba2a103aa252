/*
 * Checks the ticker bar built from a playlist's barra section. The rolagem style shows every
 * headline, with the source prefix, next to a date-time clock, and moves. The cartao style shows
 * the headline with its source. A changed headline list waits in tickerPendente until the current
 * pass ends.
 */
package com.nortevel.tvbox

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * With AnimadorSemLimite, an endless animator keeps repeating through the long waits here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnimadorSemLimite::class])
class BarraTest : ComPainel() {

    private fun barra(estilo: String, manchetes: String, velocidade: Int = 100) =
        """{"barra":{"ativa":true,"estiloTicker":"$estilo","velocidade":$velocidade,"manchetes":[$manchetes]}}"""

    /**
     * Only the first headline has a fonte, which is rendered as "Por Agência: ..."; the second has
     * none.
     */
    private val duasManchetes = """{"tipo":"noticia","fonte":"Agência","texto":"Chuva volta","cor":"#FFD54F"},{"tipo":"aviso","texto":"Promoção"}"""

    @Test
    fun barraDeRolagemMostraAsManchetesERelogioEAnda() {
        val player = abrirPlayer(servir(barra("rolagem", duasManchetes)))
        esperar { player.barraTicker.text.isNotEmpty() }
        val texto = player.barraTicker.text.toString()
        assertTrue(texto, texto.contains("Por Agência: Chuva volta") && texto.contains("Promoção"))
        assertTrue(textosVisiveis(player.findViewById<View>(R.id.barra)).any { it.matches(Regex("""\d\d/\d\d/\d{4} \d\d:\d\d""")) })
        // A lower translationX later means the text has moved left.
        val antes = player.barraTicker.translationX
        esperar { player.barraTicker.translationX < antes }
    }

    @Test
    fun barraDeCartaoMostraFonteDaNoticia() {
        val player = abrirPlayer(servir(barra("cartao", duasManchetes)))
        esperar { player.barraTicker.text.isNotEmpty() }
        assertEquals("Por Agência: Chuva volta", player.barraTicker.text.toString())
    }

    @Test
    fun novasManchetesEsperamOFimDaVoltaParaEntrar() {
        // The test relies on one pass at velocidade 10 lasting past the 60 s jump below.
        val token = servir(barra("rolagem", """{"texto":"Primeira manchete"}""", velocidade = 10))
        val player = abrirPlayer(token)
        esperar { player.barraTicker.text.isNotEmpty() }
        painel.playlist.writeText(barra("rolagem", """{"texto":"Segunda manchete"}""", velocidade = 10))
        avancar(60_000)
        // The refreshed list is held as pending while the screen still shows the first headline.
        esperar { player.tickerPendente != null }
        assertEquals("Primeira manchete", player.barraTicker.text.toString())
        // Up to 800 steps, 40 s of looper time, for the pass to end, the pending list to take over
        // and tickerPendente to clear.
        esperar(800) { player.barraTicker.text.toString() == "Segunda manchete" }
        assertEquals(null, player.tickerPendente)
    }
}
