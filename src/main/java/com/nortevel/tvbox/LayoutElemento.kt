/*
 * Carries one layout element's display settings as a single immutable value: its id and type,
 * placement, size, border, colours, opacity, font, shape and balloon options, with further
 * settings in a nested config.
 */
package com.nortevel.tvbox

/**
 * All 28 properties are read-only, so changing one means calling copy; equality and hashCode cover
 * every property, including config through its own equals.
 */
data class LayoutElemento(
    val id: String,
    val tipo: String,
    val posicao: String,
    val tamanhoPx: Int,
    val encolherCantos: Boolean,
    val larguraFracao: Float,
    val xPct: Float,
    val yPct: Float,
    val larguraPct: Float,
    val alturaPct: Float,
    val raioBorda: Int,
    val bordaAtiva: Boolean,
    val bordaCor: String,
    val bordaLargura: Int,
    val moldura: String,
    val fundoTransparente: Boolean,
    val corFundo: String,
    val corTexto: String,
    val opacidade: Int,
    val tamanhoFonte: Int,
    val formato: String,
    val cantoRetoEncostado: Boolean,
    val balaoAtivo: Boolean,
    val balaoTipo: String,
    val balaoLado: String,
    val balaoPosicao: String,
    val balaoTamanho: Int,
    val config: LayoutElementoConfig
)
