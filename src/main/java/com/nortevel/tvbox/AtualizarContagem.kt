/*
 * Refreshes a countdown text view once per second until the scope is cancelled, showing the time
 * left until the configured target instant.
 */
package com.nortevel.tvbox

import android.widget.TextView
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.atualizarContagem(config: LayoutElementoConfig, valorView: TextView) {
    while (isActive) {
        // The target is parsed again on every tick, and a value that cannot be parsed becomes 0,
        // which forces the zero display.
        val alvo = try { Instant.parse(config.contagemDataAlvo).toEpochMilli() } catch (e: Exception) { 0L }
        val agora = System.currentTimeMillis()
        val diff = (alvo - agora).coerceAtLeast(0L)
        val dias = diff / (24 * 60 * 60 * 1000)
        val horas = (diff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
        val minutos = (diff % (60 * 60 * 1000)) / (60 * 1000)
        val segundos = (diff % (60 * 1000)) / 1000
        // For example, 90061000 ms left shows 1d 01:01:01.
        val tempoFormatado = if (alvo == 0L || diff <= 0L) "00:00:00:00" else String.format("%dd %02d:%02d:%02d", dias, horas, minutos, segundos)
        valorView.text = tempoFormatado
        delay(1000)
    }
}
