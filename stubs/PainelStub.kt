/*
 * STAND-IN for the panel server, which can't be had here; it is not part of the app.
 * A small working replacement, kept in memory, for the /api/public/... routes that PairingActivity
 * and PlaylistClient call, its operator calls under /operador/, and the media in stubs/midias/.
 * Compiled with the tests; started by main below (see README).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

class PainelStub(porta: Int, val pastaEnvios: File, var playlist: File = File("stubs/playlist.json")) {
    class Resposta(val status: Int, val corpo: ByteArray, val tipo: String = "application/json; charset=utf-8")

    private class Codigo(val criadoEm: Long, @Volatile var token: String? = null)

    private class Dispositivo {
        @Volatile var bloqueio: String? = null
        val comandos = ConcurrentLinkedQueue<String>()
    }

    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
    private val codigos = ConcurrentHashMap<String, Codigo>()
    private val dispositivos = ConcurrentHashMap<String, Dispositivo>()
    private val aleatorio = SecureRandom()
    val url get() = "http://127.0.0.1:${servidor.address.port}"

    init {
        servidor.createContext("/") { troca -> troca.use { atender(it) } }
    }

    fun iniciar() = apply { servidor.start() }

    fun parar() = servidor.stop(0)

    private fun atender(troca: HttpExchange) {
        val partes = troca.requestURI.path.trim('/').split('/')
        val corpo = troca.requestBody.readBytes()
        val resposta = try { rotear(troca.requestMethod, partes, corpo) } catch (e: Exception) { texto(500, e.toString()) }
        println("${troca.requestMethod} ${troca.requestURI.path} ${resposta.status}" +
            if (partes.getOrNull(4) == "heartbeat") " ${String(corpo)}" else "")
        troca.responseHeaders.add("Content-Type", resposta.tipo)
        troca.sendResponseHeaders(resposta.status, if (resposta.corpo.isEmpty()) -1 else resposta.corpo.size.toLong())
        troca.responseBody.write(resposta.corpo)
    }

    private fun rotear(metodo: String, p: List<String>, corpo: ByteArray): Resposta = when {
        metodo == "POST" && p == listOf("api", "public", "pareamento") -> json(200, JSONObject().put("codigo", novoCodigo()))
        metodo == "GET" && p.size == 4 && p.take(3) == listOf("api", "public", "pareamento") -> {
            val codigo = codigoValido(p[3])
            val token = codigo?.token
            when {
                codigo == null -> texto(404, "código desconhecido ou expirado")
                token == null -> json(200, JSONObject().put("vinculado", false))
                else -> json(200, JSONObject().put("vinculado", true).put("token", token))
            }
        }
        p.size in 4..5 && p.take(3) == listOf("api", "public", "player") -> player(metodo, p[3], p.getOrNull(4), corpo)
        metodo == "GET" && p.size == 2 && p[0] == "midias" -> {
            val arquivo = File("stubs/midias", p[1])
            if (!arquivo.isFile) texto(404, "sem mídia")
            else Resposta(200, arquivo.readBytes(), TIPOS[arquivo.extension] ?: "application/octet-stream")
        }
        metodo == "POST" && p.size == 3 && p[0] == "operador" -> operador(p[1], p[2], String(corpo))
        else -> texto(404, "rota desconhecida")
    }

    private fun player(metodo: String, token: String, acao: String?, corpo: ByteArray): Resposta {
        val dispositivo = dispositivos[token] ?: return texto(404, "token desconhecido")
        return when {
            metodo == "GET" && acao == null -> dispositivo.bloqueio?.let { Resposta(403, it.toByteArray()) }
                ?: Resposta(200, playlist.readText().replace("{{base}}", url).toByteArray())
            metodo == "POST" && acao == "heartbeat" -> json(200, JSONObject().put("comando", dispositivo.comandos.poll() ?: JSONObject.NULL))
            metodo == "POST" && acao == "screenshot" -> salvar("screenshot-$token-${System.currentTimeMillis()}.png", arquivoDoMultipart(corpo))
            metodo == "POST" && acao == "crash-log" -> salvar("crash-log-$token-${System.currentTimeMillis()}.txt", JSONObject(String(corpo)).getString("texto").toByteArray())
            else -> texto(404, "rota desconhecida")
        }
    }

    /** The operator's calls: vincular {codigo}, bloquear / desbloquear / apagar / comando {token}. */
    fun operador(acao: String, alvo: String, corpo: String): Resposta {
        if (acao == "vincular") {
            val token = vincular(alvo) ?: return texto(404, "código desconhecido ou expirado")
            return json(200, JSONObject().put("token", token))
        }
        val dispositivo = dispositivos[alvo] ?: return texto(404, "token desconhecido")
        when (acao) {
            // The body is the 403 answer: suporte*, bloqueio* and orientacao fields.
            "bloquear" -> dispositivo.bloqueio = JSONObject(corpo.ifBlank { "{}" }).toString()
            "desbloquear" -> dispositivo.bloqueio = null
            "apagar" -> dispositivos.remove(alvo)
            "comando" -> dispositivo.comandos.add(corpo.trim())
            else -> return texto(404, "ação desconhecida")
        }
        return texto(200, "ok")
    }

    fun novoCodigo(): String = idAleatorio(6).also { codigos[it] = Codigo(System.currentTimeMillis()) }

    /** Links a valid code to a new token and answers it; null for an unknown or expired code. */
    fun vincular(codigo: String): String? {
        val valido = codigoValido(codigo) ?: return null
        return valido.token ?: idAleatorio(16).also {
            dispositivos[it] = Dispositivo()
            valido.token = it
        }
    }

    private fun codigoValido(codigo: String) =
        codigos[codigo]?.takeIf { System.currentTimeMillis() - it.criadoEm < VALIDADE_CODIGO_MS }

    private fun idAleatorio(tamanho: Int) = (1..tamanho).map { ALFABETO[aleatorio.nextInt(ALFABETO.length)] }.joinToString("")

    /** The file part of a one-part multipart/form-data body: between the part's headers and the closing boundary. */
    private fun arquivoDoMultipart(corpo: ByteArray): ByteArray {
        val texto = String(corpo, Charsets.ISO_8859_1)
        return corpo.copyOfRange(texto.indexOf("\r\n\r\n") + 4, texto.lastIndexOf("\r\n--"))
    }

    private fun salvar(nome: String, conteudo: ByteArray): Resposta {
        pastaEnvios.mkdirs()
        File(pastaEnvios, nome).writeBytes(conteudo)
        return texto(200, "ok")
    }

    private fun json(status: Int, corpo: JSONObject) = Resposta(status, corpo.toString().toByteArray())

    private fun texto(status: Int, corpo: String) = Resposta(status, corpo.toByteArray(), "text/plain; charset=utf-8")

    companion object {
        private const val VALIDADE_CODIGO_MS = 10 * 60 * 1000L
        private const val ALFABETO = "abcdefghjkmnpqrstuvwxyz23456789"
        private val TIPOS = mapOf("png" to "image/png", "mp4" to "video/mp4", "html" to "text/html; charset=utf-8")
    }
}

fun main(args: Array<String>) {
    val painel = PainelStub(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "target/painel-envios"),
        File(args.getOrNull(2) ?: "stubs/playlist.json")).iniciar()
    println("Painel (stand-in) em ${painel.url}; envios em ${painel.pastaEnvios.absolutePath}")
}
