package com.nortevel.tvbox

/** Resultado de um heartbeat: comando pendente + sinal de token inválido do servidor */
data class ResultadoHeartbeat(
    val comando: String?,
    val dispositivoInvalido: Boolean,
)
