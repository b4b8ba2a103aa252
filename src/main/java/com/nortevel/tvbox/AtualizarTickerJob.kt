/*
 * Runs the sequential ticker layout for the given items and suspends until that call returns.
 */
package com.nortevel.tvbox

import android.widget.TextView

suspend fun MainActivity.executarAtualizacaoTicker(
    texto: TextView,
    novosItens: List<BarraTickerItem>,
    corTexto: Int,
    estilo: String
) {
    executarTickerLayoutSequencial(texto, novosItens, corTexto, estilo)
}
