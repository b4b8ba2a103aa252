/*
 * Returns a callback that replaces the running ticker job with a new one for each item list.
 */
package com.nortevel.tvbox

import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * An empty list only cancels the old job, so no ticker is left running.
 */
fun MainActivity.criarAtualizadorTicker(
    jobAtual: Ref.ObjectRef<Job?>,
    texto: TextView,
    corTexto: Int,
    estilo: String
): (List<BarraTickerItem>) -> Unit = { novosItens ->
    jobAtual.element?.cancel()
    if (novosItens.isNotEmpty()) {
        val novoJob = scope.launch {
            executarAtualizacaoTicker(texto, novosItens, corTexto, estilo)
        }
        // The new job is tracked in the activity's collections and stored as the current job for
        // the next call.
        jobsLayoutAtivos.add(novoJob)
        coletorJobs?.add(novoJob)
        jobAtual.element = novoJob
    }
}
