/*
 * Returns a cleanup callback that cancels one element's jobs and animators and removes them, along
 * with its clocks, from the activity-wide tracking collections.
 */
package com.nortevel.tvbox

import android.animation.ValueAnimator
import android.widget.TextView
import kotlinx.coroutines.Job

fun MainActivity.limpezaItemConteudoRastreado(
    jobsDoElemento: List<Job>,
    animadoresDoElemento: List<ValueAnimator>,
    relogiosDoElemento: List<Pair<TextView, String>>,
    relogiosAnalogicosDoElemento: List<MainActivity.RelogioAnalogicoView>
): () -> Unit = {
    jobsDoElemento.forEach { job ->
        job.cancel()
        // Each job is cancelled and untracked together, so the shared list keeps no reference to
        // it.
        jobsLayoutAtivos.remove(job)
    }
    animadoresDoElemento.forEach { animador ->
        animador.cancel()
        animadoresLayoutAtivos.remove(animador)
    }
    relogiosDoElemento.forEach { par ->
        relogiosLayoutAtivos.remove(par)
    }
    relogiosAnalogicosDoElemento.forEach { relogioAnalog ->
        relogiosAnalogicosAtivos.remove(relogioAnalog)
    }
}
