package com.nortevel.tvbox

/** Configuração da barra de ticker e do seu relógio */
data class BarraInfo(
    val ativa: Boolean,
    val posicao: String,
    val mostrarRelogio: Boolean,
    val cor: String,
    val tamanhoFonte: Int,
    val velocidade: Int,
    val opacidade: Int,
    val relogioAlinhamento: String,
    val corFundo: String,
    val corNoticias: String,
    val estiloTicker: String,
    val alinhamentoTexto: String,
    val relogioSeparado: Boolean,
    val relogioPosicao: String,
    val relogioFormato: String,
    val relogioEstilo: String,
    val manchetes: List<BarraTickerItem>,
)
