package com.nortevel.tvbox

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

// Tela de pareamento: exibe um código e aguarda a vinculação da TV.
class PairingActivity : AppCompatActivity() {

    private lateinit var textoCodigo: TextView
    private lateinit var textoStatus: TextView
    /**
     * The scope runs on the main dispatcher, so the TextView updates in cicloDePareamento happen
     * on the UI thread. Network calls switch to IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val INTERVALO_POLLING_MS = 3000L
    private val TEMPO_MAXIMO_POLLING_MS = 10 * 60 * 1000L // 10 min → novo código

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairing)

        textoCodigo = findViewById(R.id.textoCodigo)
        textoStatus = findViewById(R.id.textoStatus)

        scope.launch { cicloDePareamento() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // Solicita um novo código e aguarda vinculação em loop
    // (cada código expirado gera um novo automaticamente).
    private suspend fun cicloDePareamento() {
        while (coroutineContext.isActive) {
            val codigo = solicitarCodigo()

            // Sem conexão com o servidor: avisa e tenta de novo após 5 s
            if (codigo == null) {
                textoStatus.text = "Sem conexão com o servidor. Tentando novamente..."
                delay(5000)
                continue
            }

            // Only the displayed text is uppercased. Polling uses the code exactly as the server
            // sent it.
            textoCodigo.text = codigo.uppercase()
            textoStatus.text = "Aguardando vinculação..."

            val token = aguardarVinculacao(codigo)
            if (token != null) {
                // The token is saved before MainActivity starts. finish() removes this screen from
                // the back stack, and return ends the loop.
                Prefs.salvar(this, token)
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                return
            }
            // Token não chegou (código expirado ou tempo máximo) → loop solicita novo código
        }
    }

    private suspend fun solicitarCodigo(): String? = withContext(Dispatchers.IO) {
        try {
            val servidor = Prefs.getServidor(this@PairingActivity)
            val request = Request.Builder()
                .url("$servidor/api/public/pareamento")
                .post(RequestBody.create(null, ByteArray(0)))
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body?.string() ?: return@withContext null
                // A missing "codigo" field yields null and is handled the same way as a failed
                // request.
                JSONObject(body).optString("codigo", null)
            }
        } catch (e: Exception) {
            null
        }
    }

    // Devolve o token quando a TV for vinculada, ou null se o
    // código expirar (404) ou o tempo máximo for atingido.
    private suspend fun aguardarVinculacao(codigo: String): String? {
        // 600000 / 3000 = 200 polls, about 10 minutes per code before a new one is requested.
        val maxTentativas = TEMPO_MAXIMO_POLLING_MS / INTERVALO_POLLING_MS
        var tentativas = 0L
        while (coroutineContext.isActive && tentativas < maxTentativas) {
            // The wait comes before the request, so the first check runs 3 s after the code is
            // shown.
            delay(INTERVALO_POLLING_MS)
            tentativas++

            val resultado = withContext(Dispatchers.IO) {
                try {
                    val servidor = Prefs.getServidor(this@PairingActivity)
                    val request = Request.Builder()
                        .url("$servidor/api/public/pareamento/$codigo")
                        .build()

                    client.newCall(request).execute().use { response ->
                        if (response.code == 404) return@withContext "expirado"
                        if (!response.isSuccessful) return@withContext null
                        val body = response.body?.string() ?: return@withContext null
                        val json = JSONObject(body)
                        if (json.optBoolean("vinculado", false)) json.optString("token") else null
                    }
                } catch (e: Exception) {
                    null // falha na consulta: tenta de novo na próxima iteração
                }
            }

            if (resultado == "expirado") {
                return null // o ciclo externo pede um código novo
            }
            if (resultado != null) {
                return resultado
            }
        }
        return null
    }
}
