/*
 * On each repeat of the ticker animation, starts the ticker text queued in
 * activity.tickerPendente, if there is one.
 */
package com.nortevel.tvbox

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class TickerRepeticaoListener(private val activity: MainActivity) : AnimatorListenerAdapter() {
    override fun onAnimationRepeat(animation: Animator) {
        if (activity.tickerPendente != null) {
            // The start is posted to barraTicker's queue. There the pending value is read again
            // and cleared before starting, so it is used only once.
            activity.barraTicker.post {
                val pendente = activity.tickerPendente
                if (pendente != null) {
                    activity.tickerPendente = null
                    activity.iniciarTickerImediato(pendente.first, pendente.second)
                }
            }
        }
    }
}
