package com.nortevel.tvbox

/**
 * Informações de suporte retornadas quando o dispositivo está bloqueado.
 * Todos os campos são opcionais.
 */
data class SuporteInfo(
    val email: String?,
    val whatsapp: String?,
    val site: String?,
    val titulo: String?,
    val mensagem: String?,
    // Cor de fundo da tela de bloqueio
    val corFundo: String?,
    // Cor do texto da tela de bloqueio
    val corTexto: String?,
    // URL de imagem para exibir na tela de bloqueio
    val imagemUrl: String?,
)
