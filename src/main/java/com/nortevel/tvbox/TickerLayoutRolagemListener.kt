/*
 * Global layout listener that retries MainActivity.tentarIniciarTickerLayoutRolagem with the text,
 * speed and direction on each layout pass. It stays registered until that call reports success.
 */
package com.nortevel.tvbox

import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

internal class TickerLayoutRolagemListener(
    private val container: View,
    private val texto: TextView,
    private val conteudo: CharSequence,
    private val activity: MainActivity,
    private val velocidadePxPorSeg: Int,
    private val direcao: String
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Success removes the listener, so the scroll starts only once.
        if (MainActivity.tentarIniciarTickerLayoutRolagem(container, texto, conteudo, activity, velocidadePxPorSeg, direcao)) {
            container.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
