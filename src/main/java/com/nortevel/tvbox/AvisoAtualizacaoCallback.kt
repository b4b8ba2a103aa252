/*
 * Adapts a MainActivity into a (String) -> Unit callback that hands a version name to
 * mostrarAvisoAtualizacao.
 */
package com.nortevel.tvbox

internal class AvisoAtualizacaoCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(versionName: String) {
        activity.mostrarAvisoAtualizacao(versionName)
    }
}
