package com.nortevel.tvbox

/** Manchete da barra de ticker (ou de um elemento ticker do layout) */
data class BarraTickerItem(
    val tipo: String,
    val fonte: String?,
    val texto: String,
    val cor: String?,
)
