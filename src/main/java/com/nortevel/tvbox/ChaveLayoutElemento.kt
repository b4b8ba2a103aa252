/*
 * Function object that keys a LayoutElemento by its toString text.
 */
package com.nortevel.tvbox

internal object ChaveLayoutElemento : (LayoutElemento) -> CharSequence {
    override fun invoke(elemento: LayoutElemento): CharSequence = elemento.toString()
}
