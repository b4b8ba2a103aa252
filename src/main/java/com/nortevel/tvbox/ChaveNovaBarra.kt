/*
 * Keys a ticker item by tipo, fonte, texto and cor joined with colons.
 */
package com.nortevel.tvbox

object ChaveNovaBarra : (BarraTickerItem) -> CharSequence {
    override fun invoke(b: BarraTickerItem) = "${b.tipo}:${b.fonte}:${b.texto}:${b.cor}"
}
