/*
 * Returns a callback that queues releasing the slot's player and then removing its views.
 */
package com.nortevel.tvbox

import android.widget.FrameLayout

fun MainActivity.limparSlotSaida(layout: FrameLayout): () -> Unit = {
    layout.post {
        liberarPlayerDoSlot(layout)
        layout.removeAllViews()
    }
}
