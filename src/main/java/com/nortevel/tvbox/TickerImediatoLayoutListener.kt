/*
 * Global layout listener that retries MainActivity.tentarIniciarTickerImediato on each layout
 * pass. It unregisters itself as soon as that call returns true.
 */
package com.nortevel.tvbox

import android.view.View
import android.view.ViewTreeObserver

internal class TickerImediatoLayoutListener(
    private val container: View,
    private val activity: MainActivity,
    private val texto: CharSequence,
    private val velocidadePxPorSeg: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (MainActivity.tentarIniciarTickerImediato(container, activity, texto, velocidadePxPorSeg)) {
            // Removing the listener here keeps later layout passes from starting the ticker again.
            container.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
