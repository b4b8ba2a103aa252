/*
 * Holds one weather reading: city, current temperature, condition text, minimum and maximum.
 */
package com.nortevel.tvbox

data class ClimaResultado(
    val cidade: String,
    val temperatura: Int,
    val condicaoTexto: String,
    val minima: Int,
    val maxima: Int,
)
