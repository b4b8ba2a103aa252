package com.nortevel.tvbox

/** Resultado de PlaylistClient.buscar — distingue token inválido de outros erros */
data class ResultadoBusca(
    val playlist: PlaylistData?,
    val dispositivoInvalido: Boolean,   // token rejeitado pelo servidor
    val bloqueado: Boolean = false,     // dispositivo bloqueado
    val suporte: SuporteInfo? = null,   // informações de suporte do bloqueio
    // Orientação da tela de bloqueio
    val orientacaoBloqueio: String = "paisagem",
)
