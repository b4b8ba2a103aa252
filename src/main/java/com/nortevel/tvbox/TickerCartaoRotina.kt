/*
 * Cycles ticker items on barraTicker while the scope is active. Each item fades in, stays on
 * screen for a time based on its length, then fades out before the next item.
 */
package com.nortevel.tvbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.tickerCartaoRotina(
    scope: CoroutineScope,
    itens: List<BarraTickerItem>,
    corPadrao: Int,
    duracaoFadeMs: Long,
    duracaoBaseMs: Long
) {
    var indice = 0
    while (scope.isActive) {
        // The modulo wraps the growing index, so the items repeat in order.
        val item = itens[indice % itens.size]
        indice++
        val texto = if (item.tipo == "noticia" && !item.fonte.isNullOrBlank()) {
            "Por ${item.fonte}: ${item.texto}"
        } else {
            item.texto
        }

        val cor = tentarParseCor(item.cor, corPadrao)
        // Cancels any running fade so that the new text starts from alpha 0.
        barraTicker.animate().cancel()
        barraTicker.alpha = 0f
        barraTicker.setTextColor(cor)
        barraTicker.text = texto

        barraTicker.animate()
            .alpha(1f)
            .setDuration(duracaoFadeMs)
            .start()

        // Longer texts stay on screen longer, up to a fixed maximum
        val duracaoTexto = (duracaoBaseMs + ((texto.length - 55).coerceAtLeast(0) * 45L))
            .coerceAtMost(11000L)

        // For example, a 75-character text with duracaoBaseMs 5000 waits 5000 + 20*45 = 5900 ms; a
        // text of 55 characters or fewer waits only the base time.
        delay(duracaoTexto)
        barraTicker.animate()
            .alpha(0f)
            .setDuration(duracaoFadeMs)
            .start()
        // Waits for the fade-out to finish before the next item replaces the text.
        delay(duracaoFadeMs)
    }
}
