package com.nortevel.tvbox

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Captura falhas não tratadas e guarda o stack trace num arquivo privado do app.
 */
object CrashLogger {
    private fun arquivo(context: Context) = File(context.filesDir, "crash_log.txt")

    /** Instala o captor de crashes. */
    fun instalar(context: Context) {
        // The previous handler is kept and called after logging, so the platform's normal crash
        // handling still runs.
        val handlerOriginal = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
                val conteudo = buildString {
                    appendLine("versionName=1.16.8 versionCode=89")
                    appendLine("thread=${thread.name}")
                    append(stack.toString())
                }
                // Appends, so several crashes pile up until consumed.
                arquivo(context).appendText(conteudo)
            } catch (_: Exception) {
                // se até o próprio captor falhar, não há o que fazer
            }
            handlerOriginal?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Se houver log de crash pendente, chama enviar(conteudo).
     * Só apaga o arquivo se o envio foi bem-sucedido (ou se o log estiver vazio).
     */
    fun consumirPendente(context: Context, enviar: (String) -> Boolean) {
        val file = arquivo(context)
        if (!file.exists()) return
        // An unreadable file is left in place for a later attempt.
        val conteudo = try { file.readText() } catch (_: Exception) { return }
        if (conteudo.isBlank()) {
            file.delete()
            return
        }
        // When enviar returns false the log stays and is retried on the next call.
        if (enviar(conteudo)) {
            file.delete()
        }
    }
}
