/*
 * Groups into one immutable value the settings for a clock, ticker, title texts, countdown, QR
 * code, webpage or image, text list, table, weather and lottery results, and media items.
 */
package com.nortevel.tvbox

/**
 * No parameter has a default, so every field must be supplied at construction. Only the weather
 * and lottery results may be null. As a data class, its equality compares all fields, with lists
 * compared element by element.
 */
data class LayoutElementoConfig(
    // Relógio
    val relogioAtivo: Boolean,
    val relogioFormato: String,
    val relogioEstilo: String,
    // Ticker
    val tickerAtivo: Boolean,
    val tickerVelocidade: Int,
    val tickerEstilo: String,
    val tickerDirecao: String,
    val tickerAlinhamento: String,
    val tickerItens: List<BarraTickerItem>,
    // Textos
    val fonte: String,
    val textoTitulo: String,
    val textoSubtitulo: String,
    // Contagem
    val contagemDataAlvo: String,
    val contagemLabel: String,
    // QR Code
    val qrConteudo: String,
    val qrLegenda: String,
    // Webpage / Imagem
    val webpageUrl: String,
    val imagemUrl: String,
    val imagemModo: String,
    // Lista de textos
    val listaTitulo: String,
    val listaItens: List<String>,
    // Tabela
    val fonteDados: String,
    val tabelaTitulo: String,
    val tabelaColunas: List<String>,
    val tabelaLinhas: List<List<String>>,
    // Clima / Loteria
    val climaResultado: ClimaResultado?,
    val loteriaResultado: LoteriaResultado?,
    // Mídias
    val midiasResultado: List<PropagandaItem>,
    // Misc
    val relogioTamanhoPx: Int,
    val orientacaoMidia: String
)
