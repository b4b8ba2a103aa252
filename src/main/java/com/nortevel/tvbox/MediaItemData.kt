package com.nortevel.tvbox

// Representação de um item de mídia
data class MediaItemData(
    val id: String,
    val tipo: String,
    val url: String,
    val pasta: String?,
    val peso: Int,
    val duracaoSeg: Int,
    val transicao: String,
    val modoExibicao: String,
    val duracaoModo: String
)
