package com.nortevel.tvbox

/** Item de propaganda */
data class PropagandaItem(
    val tipo: String,
    val url: String,
    val duracaoSeg: Int,     // duração em segundos
)
