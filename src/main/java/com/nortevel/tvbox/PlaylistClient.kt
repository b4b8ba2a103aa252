/*
 * Talks to a player server over HTTP with blocking OkHttp calls: it fetches the playlist for a
 * device token, sends heartbeats, and uploads screenshots and crash logs. Each method builds its
 * URL from the server base and the token, runs one request and maps status codes to a result,
 * catching exceptions so callers get a fallback value instead of an error. Playlist fetches share
 * an on-disk JSON cache: a successful fetch overwrites it, and most failed fetches read it back.
 * Because every call blocks, callers must run these methods off the main thread.
 */
package com.nortevel.tvbox

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PlaylistClient(private val context: Context) {

    companion object {
        private const val TAG = "PlaylistClient"
    }

    /**
     * Both timeouts are 10 seconds, so a stalled server makes a blocking call give up after about
     * that long per phase instead of holding the calling thread indefinitely.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Sits in app-private storage; buscar writes the raw response body here and carregarCacheLocal
     * parses it back, so the file only ever receives text that parsePlaylist accepted when it was
     * written.
     */
    private val arquivoCacheJson = File(context.filesDir, "playlist_cache.json")
    private val JSON = "application/json; charset=utf-8".toMediaType()

    fun buscar(servidor: String, token: String): ResultadoBusca {
        val url = "${servidor.trimEnd('/')}/api/public/player/$token"
        try {
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                if (response.code == 404) return ResultadoBusca(playlist = null, dispositivoInvalido = true)
                if (response.code == 403) {
                    // A missing or non-JSON body becomes an empty object, so every support field
                    // is null and the orientation falls back to "paisagem" instead of the block
                    // result failing.
                    val body = try { JSONObject(response.body?.string() ?: "{}") } catch (_: Exception) { JSONObject() }
                    val suporte = SuporteInfo(
                        email = body.optString("suporteEmail", null),
                        whatsapp = body.optString("suporteWhatsapp", null),
                        site = body.optString("suporteSite", null),
                        titulo = body.optString("bloqueioTitulo", null),
                        mensagem = body.optString("bloqueioMensagem", null),
                        corFundo = body.optString("bloqueioCorFundo", null),
                        corTexto = body.optString("bloqueioCorTexto", null),
                        imagemUrl = body.optString("bloqueioImagemUrl", null),
                    )
                    val orientacao = body.optString("orientacao", "paisagem")
                    return ResultadoBusca(playlist = null, dispositivoInvalido = false, bloqueado = true, suporte = suporte, orientacaoBloqueio = orientacao)
                }
                if (response.isSuccessful) {
                    val body = response.body?.string()
                    if (body != null) {
                        // Parsing happens before the write, so a body that parsePlaylist rejects
                        // throws, is logged below, and never replaces the last good cache.
                        val pl = parsePlaylist(body)
                        arquivoCacheJson.writeText(body)
                        return ResultadoBusca(playlist = pl, dispositivoInvalido = false)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao buscar playlist, usando cache local", e)
        }
        // Reached on exceptions, on statuses other than 2xx, 403 and 404, and on a 2xx with no
        // body; the playlist is null when no cache file exists or the cache fails to parse.
        val cache = carregarCacheLocal()
        return ResultadoBusca(playlist = cache, dispositivoInvalido = false)
    }

    fun heartbeat(servidor: String, token: String, tipo: String, itemUrl: String): ResultadoHeartbeat {
        val url = "${servidor.trimEnd('/')}/api/public/player/$token/heartbeat"
        try {
            val payload = JSONObject().put("tipo", tipo).put("url", itemUrl).toString()
            val request = Request.Builder()
                .url(url)
                .post(payload.toRequestBody(JSON))
                .build()
            client.newCall(request).execute().use { response ->
                if (response.code == 404) return ResultadoHeartbeat(comando = null, dispositivoInvalido = true)
                // Other non-2xx statuses and an empty body mean no command this round, but the
                // device is still treated as valid.
                if (!response.isSuccessful) return ResultadoHeartbeat(comando = null, dispositivoInvalido = false)
                val body = response.body?.string() ?: return ResultadoHeartbeat(comando = null, dispositivoInvalido = false)
                // A non-JSON body throws here and is caught below, which gives the same empty
                // result.
                val json = JSONObject(body)
                // Checking isNull first stops an explicit JSON null from coming back through
                // optString as the text "null"; a missing key also yields null.
                val cmd: String? = if (json.isNull("comando")) null else json.optString("comando", null)
                return ResultadoHeartbeat(comando = cmd, dispositivoInvalido = false)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha no heartbeat", e)
        }
        return ResultadoHeartbeat(comando = null, dispositivoInvalido = false)
    }

    /**
     * Envia o bitmap como screenshot para o servidor. Não deve ser chamado na
     * main thread (essa requisição faz I/O de rede).
     */
    fun enviarScreenshot(servidor: String, token: String, bitmap: Bitmap) {
        val url = "${servidor.trimEnd('/')}/api/public/player/$token/screenshot"
        try {
            val bytes = ByteArrayOutputStream().use { baos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos)
                baos.toByteArray()
            }
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "arquivo", "screenshot.png",
                    bytes.toRequestBody("image/png".toMediaType()),
                )
                .build()
            val request = Request.Builder().url(url).post(body).build()
            // The response is closed at once and its status is never checked; only exceptions are
            // logged, so the caller cannot tell whether the upload succeeded.
            client.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao enviar screenshot", e)
        }
    }

    /**
     * Envia o log de crash para o servidor (rota pública).
     * Retorna true somente se o servidor respondeu com sucesso (2xx).
     * Não deve ser chamado na main thread (requisição de rede).
     */
    fun enviarCrashLog(servidor: String, token: String, texto: String): Boolean {
        val url = "${servidor.trimEnd('/')}/api/public/player/$token/crash-log"
        return try {
            val payload = JSONObject().put("texto", texto).toString()
            val request = Request.Builder().url(url).post(payload.toRequestBody(JSON)).build()
            // Timeouts and connection errors land in the catch and also yield false.
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao enviar crash log", e)
            false
        }
    }

    private fun carregarCacheLocal(): PlaylistData? {
        if (!arquivoCacheJson.exists()) return null
        // A corrupt or unparseable cache gives null instead of an exception, the same as when no
        // file exists.
        return try { parsePlaylist(arquivoCacheJson.readText()) } catch (_: Exception) { null }
    }
}
