/*
 * Predicate that accepts a side string only if it appears in the list lados.
 */
package com.nortevel.tvbox

internal class RaioRetoFiltro(private val lados: List<String>) : (String) -> Boolean {
    override fun invoke(lado: String): Boolean = lado in lados
}
