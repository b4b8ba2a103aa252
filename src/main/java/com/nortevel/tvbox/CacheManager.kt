package com.nortevel.tvbox

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Baixa mídias e guarda no armazenamento interno do app.
 */
class CacheManager(context: Context) {
    private val pastaCache = File(context.filesDir, "midias").apply { mkdirs() }
    private val cliente = OkHttpClient()

    private fun nomeArquivo(url: String): String {
        val hash = MessageDigest.getInstance("MD5")
            .digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        // Extension is the text after the last dot of the last path segment (before '?'), capped at
        // 5 chars; with no dot it is "bin". Example: ".../clip.mp4?v=2" gives "mp4".
        val extensao = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "bin").take(5)
        return "$hash.$extensao"
    }

    fun arquivoLocal(url: String): File = File(pastaCache, nomeArquivo(url))

    /** Garante que a mídia está em cache. Retorna o arquivo local ou null se falhar. */
    fun garantirCache(url: String): File? {
        val destino = arquivoLocal(url)
        // Any non-empty file counts as a finished download. This only holds because downloads land
        // under this name solely through the rename below.
        if (destino.exists() && destino.length() > 0) return destino  // já em cache

        return try {
            cliente.newCall(Request.Builder().url(url).build()).execute().use { resposta ->
                if (!resposta.isSuccessful) return null
                val corpo = resposta.body ?: return null

                val temporario = File(pastaCache, "${destino.name}.tmp")
                temporario.outputStream().use { saida -> corpo.byteStream().copyTo(saida) }
                temporario.renameTo(destino)
                destino
            }
        } catch (e: Exception) {
            Log.w("CacheManager", "Falha ao baixar mídia: $url", e)
            null
        }
    }

    /** Apaga do cache os arquivos que não correspondem às URLs em uso (os .tmp ficam). */
    fun limparNaoUsados(urlsEmUso: Set<String>) {
        // Names are derived the same way as when saving, so URLs map straight to file names.
        val nomesEmUso = urlsEmUso.map { nomeArquivo(it) }.toSet()
        pastaCache.listFiles()?.forEach { arquivo ->
            if (arquivo.name !in nomesEmUso && !arquivo.name.endsWith(".tmp")) arquivo.delete()
        }
    }
}
