package com.nortevel.tvbox

// ─── Modelos de Loterias ─────────────────────────────────────────────────────

data class LoteriaResultado(
    val concurso: String,
    val data: String,
    val dezenas: List<String>,
    val acumulou: Boolean,
    val valorAcumuladoProximoConcurso: String?
)
