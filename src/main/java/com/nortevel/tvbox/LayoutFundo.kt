package com.nortevel.tvbox

// ══════════════════════════════════════════════════════════════
// LAYOUT - Modelos de dados
// ══════════════════════════════════════════════════════════════

data class LayoutFundo(
    val tipo: String,
    val cor: String,
    val gradienteCor1: String,
    val gradienteCor2: String,
    val gradienteAngulo: Int,
    val imagemUrl: String,
    val videoUrl: String
)
