/*
 * Runs the signage player screen. onCreate reads the server and token from Prefs and starts four
 * coroutines on a main-thread scope: a pending crash-log upload, a playlist refresh every minute,
 * a heartbeat every 30 seconds and a one-second clock tick. On each refresh, string keys built
 * from the playlist decide whether the bar, the layout elements or the item loop are rebuilt, so
 * an unchanged playlist leaves everything running. Items alternate between two stacked slots: the
 * next item is prepared in the hidden slot and then faded or swapped in before the old slot is
 * cleared. Shared lists of layout jobs, animators and clocks are copied before an element is
 * built, so that element's clean-up removes only what it added.
 */
package com.nortevel.tvbox

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.GradientDrawable.Orientation
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Player: busca a playlist no painel, exibe os itens em dois slots alternados, a barra de ticker,
 * os elementos de layout e atende aos comandos do heartbeat.
 */
class MainActivity : AppCompatActivity() {

    /**
     * All timings are in milliseconds. LADO_MAX_IMAGEM is the pixel limit that
     * decodificarComAmostra uses when it picks a sample size.
     */
    companion object {
        private const val INTERVALO_ATUALIZACAO_MS = 60_000L
        private const val INTERVALO_HEARTBEAT_MS = 30_000L
        private const val ESPERA_VIDEO_PRONTO_MS = 3000L
        private const val DURACAO_FADE_MS = 600L
        private const val DURACAO_CARTAO_MS = 4000L
        private const val LADO_MAX_IMAGEM = 1920
        private val COR_GRADIENTE_RELOGIO = Color.parseColor("#4FC3F7")

        /** Starts the bar's endless ticker; false while the container has no width yet. */
        fun tentarIniciarTickerImediato(container: View, activity: MainActivity, texto: CharSequence, velocidadePxPorSeg: Int): Boolean {
            // Returns false before the first layout pass. iniciarTickerImediato then retries from
            // a global-layout listener.
            val largura = container.width.toFloat()
            if (largura <= 0f) return false
            val barra = activity.barraTicker
            // The previous animator is cancelled first, so the old loop stops driving
            // barraTicker's translation.
            activity.animadorTicker?.cancel()
            val larguraTexto = medirTexto(barra, texto)
            // Runs from the container's right edge until the text has fully left on the left.
            // Duration is distance over speed: a 1000 px area, 2000 px of text and 100 px/s give
            // 3000 px in 30 000 ms. Speeds below 1 count as 1, so the division never uses zero.
            activity.animadorTicker = ValueAnimator.ofFloat(largura, -larguraTexto).apply {
                duration = ((largura + larguraTexto) * 1000 / velocidadePxPorSeg.coerceAtLeast(1)).toLong()
                interpolator = LinearInterpolator()
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener { barra.translationX = it.animatedValue as Float }
                addListener(TickerRepeticaoListener(activity))
                start()
            }
            return true
        }

        /** One pass of a layout ticker's text; the animator leaves animadoresLayoutAtivos when it ends. */
        fun tentarIniciarTickerLayoutRolagem(container: View, texto: TextView, conteudo: CharSequence, activity: MainActivity, velocidadePxPorSeg: Int, direcao: String): Boolean {
            // Returns false while the container has no width. The caller's layout listener tries
            // again later.
            val largura = container.width.toFloat()
            if (largura <= 0f) return false
            val larguraTexto = medirTexto(texto, conteudo)
            // "esquerda" scrolls from right to left and any other direction from left to right. In
            // both cases the text starts and ends fully outside the container.
            val (de, ate) = if (direcao == "esquerda") largura to -larguraTexto else -larguraTexto to largura
            // There is no repeat count, so each call is a single pass.
            // executarTickerLayoutSequencial starts the next one.
            val animador = ObjectAnimator.ofFloat(texto, View.TRANSLATION_X, de, ate).apply {
                duration = ((largura + larguraTexto) * 1000 / velocidadePxPorSeg.coerceAtLeast(1)).toLong()
                interpolator = LinearInterpolator()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Leaving the list when the animation ends is the signal that the
                        // sequential loop polls for before it moves to the next item.
                        activity.animadoresLayoutAtivos.remove(animation)
                    }
                })
            }
            // Added before start, so the polling loop can find it by its target view.
            activity.animadoresLayoutAtivos.add(animador)
            animador.start()
            return true
        }

        /** Sets the text on one line at its full width, so it can move past the container's edges. */
        private fun medirTexto(view: TextView, texto: CharSequence): Float {
            view.text = texto
            // UNSPECIFIED lets the view report its natural width instead of one limited by the
            // parent.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            // Setting the width to the measured value keeps a long line from being wrapped or cut
            // by the container.
            view.layoutParams.width = view.measuredWidth
            view.requestLayout()
            return view.measuredWidth.toFloat()
        }
    }

    val cacheManager by lazy { CacheManager(this) }
    val playlistClient by lazy { PlaylistClient(this) }
    /**
     * Uses the Main dispatcher so coroutines can touch views directly. SupervisorJob keeps a
     * failing child from cancelling the other loops. The scope is cancelled in onDestroy and in
     * voltarAoPareamento.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    val barraTicker: TextView by lazy { findViewById(R.id.barraTicker) }
    // Texto e velocidade que a barra assume no fim da volta atual
    var tickerPendente: Pair<CharSequence, Int>? = null
    /**
     * Every job started through lancarNoLayout is added here.
     */
    val jobsLayoutAtivos = mutableListOf<Job>()
    // Recolhe os jobs do elemento de layout em construção
    var coletorJobs: MutableList<Job>? = null
    /**
     * Animators of layout tickers. Each scroll pass adds itself on start and removes itself when
     * it ends.
     */
    val animadoresLayoutAtivos = mutableListOf<ValueAnimator>()
    /**
     * Text clocks paired with their date pattern; cicloRelogios reformats them every second.
     */
    val relogiosLayoutAtivos = mutableListOf<Pair<TextView, String>>()
    /**
     * Analogue clocks that cicloRelogios invalidates every second.
     */
    val relogiosAnalogicosAtivos = mutableListOf<RelogioAnalogicoView>()

    private val camadaFundo by lazy { findViewById<FrameLayout>(R.id.camadaFundo) }
    /**
     * Two stacked item slots. exibirItem always fills the one that is not on screen.
     */
    private val slotA by lazy { findViewById<FrameLayout>(R.id.slotA) }
    private val slotB by lazy { findViewById<FrameLayout>(R.id.slotB) }
    private val camadaLayout by lazy { findViewById<FrameLayout>(R.id.camadaLayout) }
    private val barraLayout by lazy { findViewById<LinearLayout>(R.id.barra) }
    private val areaTicker by lazy { findViewById<FrameLayout>(R.id.areaTicker) }
    private val caixaRelogio by lazy { findViewById<FrameLayout>(R.id.caixaRelogio) }
    private val textoMensagem by lazy { findViewById<TextView>(R.id.textoMensagem) }
    private val textoAviso by lazy { findViewById<TextView>(R.id.textoAviso) }
    private val painelBloqueio by lazy { findViewById<View>(R.id.painelBloqueio) }
    private val imagemBloqueio by lazy { findViewById<ImageView>(R.id.imagemBloqueio) }
    private val tituloBloqueio by lazy { findViewById<TextView>(R.id.tituloBloqueio) }
    private val mensagemBloqueio by lazy { findViewById<TextView>(R.id.mensagemBloqueio) }
    private val contatoBloqueio by lazy { findViewById<TextView>(R.id.contatoBloqueio) }

    /**
     * Read once in onCreate. Every request this activity makes uses these values.
     */
    private lateinit var servidor: String
    /**
     * A missing token becomes an empty string rather than null.
     */
    private lateinit var token: String
    /**
     * The bar ticker's endless loop. tentarIniciarTickerImediato replaces it, and every bar
     * rebuild cancels it.
     */
    private var animadorTicker: ValueAnimator? = null
    /**
     * The last applied playlist. cicloItens reads it at the start of every cycle, so changes that
     * keep the same item key show on the next pass.
     */
    private var playlistAtual: PlaylistData? = null
    /**
     * Key of the running item list. Setting it to null makes the next refresh restart cicloItens.
     */
    private var chaveItens: String? = null
    private var jobItens: Job? = null
    /**
     * The slot now visible. It is null before the first item and after a block.
     */
    private var slotNaTela: FrameLayout? = null
    // Item na tela, informado no heartbeat
    private var itemAtual: MediaItemData? = null
    private var barraAtual: BarraInfo? = null
    /**
     * Coroutine that runs the bar's card-style rotation.
     */
    private var jobCartao: Job? = null
    /**
     * Clean-up for the clock added by the last bar build. It starts as a no-op.
     */
    private var limpezaBarra: () -> Unit = {}
    private var chaveLayout: String? = null
    /**
     * Clean-up closures for the layout elements on screen. Each key is the element's key plus its
     * banner items, so only changed elements are rebuilt.
     */
    private val elementosAtivos = mutableMapOf<String, () -> Unit>()
    /**
     * The last applied background. aplicarFundo does nothing when the new one is equal to it.
     */
    private var fundoAtual: LayoutFundo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        CrashLogger.instalar(applicationContext)
        servidor = Prefs.getServidor(this)
        token = Prefs.getToken(this) ?: ""
        // Any pending crash log is sent on the IO dispatcher, off the main thread.
        scope.launch(Dispatchers.IO) {
            CrashLogger.consumirPendente(this@MainActivity, EnvioCrashLog(this@MainActivity, servidor, token))
        }
        // The three loops run at the same time on the main thread and suspend between rounds.
        scope.launch { cicloPlaylist() }
        scope.launch { cicloHeartbeat() }
        scope.launch { cicloRelogios() }
    }

    override fun onDestroy() {
        // Cancelling the scope first stops the loops, so none of them can start new players or
        // animators during teardown.
        scope.cancel()
        animadorTicker?.cancel()
        // Iterates over a copy because each cancelled animator removes itself from the list when
        // its onAnimationEnd runs.
        animadoresLayoutAtivos.toList().forEach { it.cancel() }
        // Either slot may hold an ExoPlayer in its tag, and both are released here.
        liberarPlayerDoSlot(slotA)
        liberarPlayerDoSlot(slotB)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The remote's menu key opens the settings screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(Intent(this, ConfigActivity::class.java))
            // ConfigActivity opens a new player with the token it saves.
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // ── Playlist ──────────────────────────────────────────────────────────────────

    private suspend fun cicloPlaylist() {
        while (coroutineContext.isActive) {
            // The network fetch runs on IO. The result is then handled back on the main thread.
            val resultado = withContext(Dispatchers.IO) { buscarResultado(servidor, token) }
            val playlist = resultado.playlist
            when {
                // An invalid device ends the loop for good: voltarAoPareamento clears Prefs and
                // opens pairing.
                resultado.dispositivoInvalido -> return voltarAoPareamento()
                // A block takes priority over any playlist in the same result.
                resultado.bloqueado -> mostrarBloqueio(resultado)
                playlist != null -> aplicarPlaylist(playlist)
                else -> mostrarMensagem("Sem conexão com o servidor e sem playlist salva. Tentando novamente...")
            }
            // Tries again every minute, including after a block or a missing server.
            delay(INTERVALO_ATUALIZACAO_MS)
        }
    }

    private fun voltarAoPareamento() {
        // Cancelled first, so the other loops stop sending requests before Prefs is cleared.
        scope.cancel()
        Prefs.limpar(this)
        startActivity(Intent(this, PairingActivity::class.java))
        finish()
    }

    private suspend fun aplicarPlaylist(playlist: PlaylistData) {
        // Receiving a playlist means the device is no longer blocked.
        painelBloqueio.visibility = View.GONE
        // Saved so that InicioSistemaReceiver can read it at boot.
        Prefs.setIniciarComSistema(this, playlist.iniciarComSistema)
        // The cache is synced on IO before playlistAtual changes, so the item loop picks up the
        // new list only after the sync.
        withContext(Dispatchers.IO) { sincronizarCacheItens(playlist) }
        playlistAtual = playlist
        definirOrientacao(playlist.layoutOrientacao)
        // A command can arrive with the playlist as well as through the heartbeat.
        playlist.comando?.let { executarComando(it) }
        // aplicarBarra and aplicarFundo compare against the previous value themselves, so calling
        // them on every refresh does little when nothing has changed.
        aplicarBarra(playlist.barra)
        aplicarFundo(playlist.layoutFundo)
        // The layout key joins the keys of every element and of the active ads. Any difference
        // sends the playlist to aplicarLayout, which rebuilds only the changed elements.
        val novaChaveLayout = playlist.layout.orEmpty().joinToString(transform = ChaveLayoutElemento) +
            playlist.propagandasAtivas.joinToString(transform = ChavePropagandaItem)
        if (novaChaveLayout != chaveLayout) {
            chaveLayout = novaChaveLayout
            aplicarLayout(playlist)
        }
        // Only a changed item list restarts the loop, which cuts the current item short. Otherwise
        // the running loop keeps going.
        val novaChaveItens = playlist.itens.joinToString(transform = ChaveMediaItem)
        if (novaChaveItens != chaveItens) {
            chaveItens = novaChaveItens
            jobItens?.cancel()
            jobItens = scope.launch { cicloItens() }
        }
    }

    private fun definirOrientacao(orientacao: String) {
        // "retrato" means portrait. Any other value, including an empty one, gives landscape.
        requestedOrientation = if (orientacao == "retrato") ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * The message stays until exibirItem shows an item and hides it.
     */
    private fun mostrarMensagem(texto: String) {
        textoMensagem.text = texto
        textoMensagem.visibility = View.VISIBLE
    }

    private fun mostrarBloqueio(resultado: ResultadoBusca) {
        // Stops the item loop and forgets its key, current item and slot, so the next playlist
        // restarts playback from scratch.
        jobItens?.cancel()
        chaveItens = null
        itemAtual = null
        slotNaTela = null
        // limparSlotSaida returns a clean-up closure, which is called at once for both slots.
        listOf(slotA, slotB).forEach { limparSlotSaida(it)() }
        definirOrientacao(resultado.orientacaoBloqueio)
        val suporte = resultado.suporte
        // Missing or unreadable colours fall back to white text on black.
        val corTexto = tentarParseCor(suporte?.corTexto, Color.WHITE)
        painelBloqueio.setBackgroundColor(tentarParseCor(suporte?.corFundo, Color.BLACK))
        // Keeps only the non-blank contact fields, one per line.
        val contato = listOfNotNull(suporte?.email, suporte?.whatsapp, suporte?.site).filter { it.isNotBlank() }.joinToString("\n")
        listOf(tituloBloqueio to suporte?.titulo, mensagemBloqueio to suporte?.mensagem, contatoBloqueio to contato).forEach { (view, texto) ->
            view.text = texto
            view.setTextColor(corTexto)
            // Empty views are hidden so the panel leaves no gaps for them.
            view.visibility = if (texto.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        val imagemUrl = suporte?.imagemUrl
        imagemBloqueio.visibility = if (imagemUrl.isNullOrBlank()) View.GONE else View.VISIBLE
        if (!imagemUrl.isNullOrBlank()) scope.launch { baixarImagemEm(imagemBloqueio, imagemUrl) }
        painelBloqueio.visibility = View.VISIBLE
    }

    // ── Itens ─────────────────────────────────────────────────────────────────────

    private suspend fun cicloItens() {
        while (true) {
            // The cycle is rebuilt from playlistAtual every time, so weights and random order are
            // recomputed on each pass. With no playlist the loop ends.
            val ciclo = montarCiclo(playlistAtual ?: return)
            var exibidos = 0
            // exibirItem suspends for each item's display time. It returns false for items it
            // could not show.
            for (item in ciclo) if (exibirItem(item)) exibidos++
            if (exibidos == 0) {
                // If a whole cycle showed nothing, looping again would find nothing to wait on, so
                // the loop stops and shows a message.
                mostrarMensagem("Nenhum item disponível para exibir.")
                // The next refresh starts the loop again.
                chaveItens = null
                return
            }
        }
    }

    private suspend fun exibirItem(item: MediaItemData): Boolean {
        val saida = slotNaTela
        // The new item goes into whichever slot is not on screen. Before the first item, that is
        // slotA.
        val slot = if (saida === slotA) slotB else slotA
        // A loop cancelled while preparing an item leaves it in the slot that was not yet shown.
        liberarPlayerDoSlot(slot)
        // Removes the previous content of that slot.
        slot.removeAllViews()
        // Passed to the video listener. aguardarExibicaoItem waits on it for videos in "original"
        // mode.
        val fim = CompletableDeferred<Unit>()
        when (item.tipo) {
            "imagem" -> {
                // Decoding runs on IO. A missing file or an image that cannot be decoded makes the
                // item count as not shown.
                val bitmap = withContext(Dispatchers.IO) {
                    arquivoImagem(item.url)?.let { decodificarComAmostra(it, LADO_MAX_IMAGEM) }
                } ?: return false
                slot.addView(ImageView(this).apply {
                    // "cobrir" crops to fill, "esticar" stretches, and anything else fits the
                    // image inside.
                    scaleType = when (item.modoExibicao) {
                        "cobrir" -> ImageView.ScaleType.CENTER_CROP
                        "esticar" -> ImageView.ScaleType.FIT_XY
                        else -> ImageView.ScaleType.FIT_CENTER
                    }
                    setImageBitmap(bitmap)
                })
            }
            "video" -> {
                // A video plays only from its cached local file. If there is no file, the item is
                // skipped.
                val arquivo = withContext(Dispatchers.IO) { cacheManager.garantirCache(item.url) } ?: return false
                val pronto = CompletableDeferred<Unit>()
                val superficie = SurfaceView(this)
                slot.addView(superficie)
                val player = ExoPlayer.Builder(this).build()
                // The player is kept in the slot's tag so liberarPlayerDoSlot can release it
                // later.
                slot.tag = player
                player.setVideoSurfaceView(superficie)
                player.addListener(VideoPlayerListener(pronto, item.duracaoModo == "original", fim))
                player.setMediaItem(MediaItem.fromUri(Uri.fromFile(arquivo)))
                player.prepare()
                player.play()
                // Waits up to 3 s for the ready signal. After the timeout the slot is shown
                // anyway.
                withTimeoutOrNull(ESPERA_VIDEO_PRONTO_MS) { pronto.await() }
            }
            "url" -> slot.addView(paginaWeb(item.url))
            else -> return false
        }
        textoMensagem.visibility = View.GONE
        // The old slot is cleared only once the new one is visible: at the end of the fade, or at
        // once when there is no fade.
        val limparSaida = saida?.let { limparSlotSaida(it) } ?: {}
        // Raises the new slot above the old one, so the fade shows it over the outgoing item.
        slot.bringToFront()
        if (item.transicao == "fade") {
            slot.alpha = 0f
            slot.animate().alpha(1f).setDuration(DURACAO_FADE_MS).withEndAction { limparSaida() }.start()
        } else {
            slot.alpha = 1f
            limparSaida()
        }
        // Set before waiting, so the heartbeat reports this item while it is on screen.
        slotNaTela = slot
        itemAtual = item
        // "original" videos wait until they end. Every other item waits duracaoSeg seconds with a
        // minimum of 1, so 0 gives 1000 ms.
        if (item.tipo == "video" && item.duracaoModo == "original") aguardarExibicaoItem(fim)
        else delay(maxOf(1, item.duracaoSeg) * 1000L)
        return true
    }

    /** A web page with JavaScript on, whose ad requests WebViewAdBlockClient blocks. */
    private fun paginaWeb(url: String) = WebView(this).apply {
        webViewClient = WebViewAdBlockClient()
        settings.javaScriptEnabled = true
        loadUrl(url)
    }

    fun liberarPlayerDoSlot(slot: FrameLayout) {
        (slot.tag as? ExoPlayer)?.release()
        // Cleared so a second call does not release the same player again.
        slot.tag = null
    }

    fun decodificarComAmostra(arquivo: File, ladoMax: Int): Bitmap? {
        // The first pass reads only the dimensions and no pixels.
        val limites = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(arquivo.absolutePath, limites)
        // Zero or negative dimensions mean the file could not be read as an image.
        if (limites.outWidth <= 0 || limites.outHeight <= 0) return null
        var amostra = 1
        // Doubles the sample size while half the longest side still reaches ladoMax. For example,
        // 4000 px with a limit of 1920 gives a sample of 2 and decodes about 2000 px, while a 3000
        // px image stays at 1.
        while (maxOf(limites.outWidth, limites.outHeight) / (amostra * 2) >= ladoMax) amostra *= 2
        return BitmapFactory.decodeFile(arquivo.absolutePath, BitmapFactory.Options().apply { inSampleSize = amostra })
    }

    /** Sizes the view to fit the container with the media's aspect ratio, centred. */
    fun aplicarOrientacaoEEscala(view: View, container: FrameLayout, largura: Int, altura: Int) {
        // Unknown media sizes leave the layout as it is.
        if (largura <= 0 || altura <= 0) return
        // The smaller ratio makes the view fit both ways. For example, 1920x1080 in a 1000x1000
        // container scales by about 0.52 to 1000x562.
        val escala = minOf(container.width.toFloat() / largura, container.height.toFloat() / altura)
        view.layoutParams = FrameLayout.LayoutParams((largura * escala).toInt(), (altura * escala).toInt(), Gravity.CENTER)
    }

    /**
     * Null, blank or unparsable colour strings return the default instead of throwing.
     */
    fun tentarParseCor(cor: String?, padrao: Int): Int =
        if (cor.isNullOrBlank()) padrao else try { Color.parseColor(cor) } catch (e: IllegalArgumentException) { padrao }

    /**
     * Replaces the alpha with a 0-100 percentage scaled to 0-255, clamped first. For example, 50
     * gives 127.
     */
    private fun comOpacidade(cor: Int, opacidade: Int): Int =
        (cor and 0xFFFFFF) or ((opacidade.coerceIn(0, 100) * 255 / 100) shl 24)

    /**
     * Unknown alignments centre the text horizontally. Every alignment is also centred vertically.
     */
    private fun gravidade(alinhamento: String): Int = when (alinhamento) {
        "esquerda" -> Gravity.START
        "direita" -> Gravity.END
        else -> Gravity.CENTER_HORIZONTAL
    } or Gravity.CENTER_VERTICAL

    // ── Heartbeat e comandos ──────────────────────────────────────────────────────

    private suspend fun cicloHeartbeat() {
        while (coroutineContext.isActive) {
            // Reports the item on screen, or an empty type and URL before the first item.
            val item = itemAtual
            val resultado = withContext(Dispatchers.IO) {
                playlistClient.heartbeat(servidor, token, item?.tipo ?: "", item?.url ?: "")
            }
            // An invalid device leaves the player and goes back to pairing.
            if (resultado.dispositivoInvalido) return voltarAoPareamento()
            resultado.comando?.let { executarComando(it) }
            delay(INTERVALO_HEARTBEAT_MS)
        }
    }

    private fun executarComando(comando: String) {
        when {
            // The screenshot is captured on the main thread and uploaded on IO. A null capture
            // sends nothing.
            comando == "screenshot" -> scope.launch {
                val bitmap = capturarTela(this@MainActivity) ?: return@launch
                withContext(Dispatchers.IO) { enviarScreenshotAtualCorpo(servidor, token, bitmap) }
            }
            // The text after the prefix is passed to AvisoAtualizacaoCallback as the version.
            comando.startsWith("atualizar:") -> AvisoAtualizacaoCallback(this)(comando.removePrefix("atualizar:"))
        }
    }

    fun mostrarAvisoAtualizacao(versionName: String) {
        // Nothing in this activity hides the notice again once it is shown.
        textoAviso.text = "Nova versão disponível: $versionName"
        textoAviso.visibility = View.VISIBLE
    }

    // ── Barra de ticker e relógios ────────────────────────────────────────────────

    private fun aplicarBarra(barra: BarraInfo) {
        val anterior = barraAtual
        barraAtual = barra
        // A scrolling ticker is never cut off mid-pass: new headlines wait in tickerPendente until
        // the current loop ends.
        when {
            // The first call rebuilds the whole bar, and so does any change other than the
            // headlines.
            anterior == null || anterior.copy(manchetes = barra.manchetes) != barra -> construirBarra(barra)
            // If the headline keys are unchanged there is nothing to do, and the running ticker
            // keeps going.
            anterior.manchetes.joinToString(transform = ChaveNovaBarra) == barra.manchetes.joinToString(transform = ChaveNovaBarra) -> {}
            // Going from no headlines to some, or the reverse, needs the ticker started or
            // removed, so the bar is rebuilt.
            anterior.manchetes.isEmpty() || barra.manchetes.isEmpty() -> construirBarra(barra)
            // Card style restarts the card rotation with the new headlines at once.
            barra.estiloTicker == "cartao" -> iniciarCartao(barra)
            else -> tickerPendente = textoRolagem(barra) to barra.velocidade
        }
    }

    private fun construirBarra(barra: BarraInfo) {
        // Undoes the clock registration from the previous build.
        limpezaBarra()
        jobCartao?.cancel()
        animadorTicker?.cancel()
        tickerPendente = null
        barraTicker.text = ""
        // areaTicker is looked up before it leaves the tree, where findViewById would no longer find it.
        areaTicker.let {
            barraLayout.removeAllViews()
            barraLayout.addView(it)
        }
        // Removes any separate clock left from the last build.
        caixaRelogio.removeAllViews()
        caixaRelogio.visibility = View.GONE
        barraLayout.visibility = if (barra.ativa) View.VISIBLE else View.GONE
        // An inactive bar stops here, after all of the old bar has been torn down.
        if (!barra.ativa) return
        barraLayout.layoutParams = (barraLayout.layoutParams as FrameLayout.LayoutParams).apply {
            gravity = if (barra.posicao == "superior") Gravity.TOP else Gravity.BOTTOM
        }
        val cor = tentarParseCor(barra.cor, Color.WHITE)
        barraLayout.setBackgroundColor(comOpacidade(tentarParseCor(barra.corFundo, Color.BLACK), barra.opacidade))
        barraTicker.textSize = barra.tamanhoFonte.toFloat()
        barraTicker.setTextColor(cor)
        if (barra.mostrarRelogio) {
            // Copies the clock lists first, so the difference after criarRelogio is exactly the
            // clock this bar added.
            val relogios = relogiosLayoutAtivos.toList()
            val analogicos = relogiosAnalogicosAtivos.toList()
            val relogio = criarRelogio(barra.relogioFormato, barra.relogioEstilo, cor, barra.tamanhoFonte,
                (barra.tamanhoFonte * 3 * resources.displayMetrics.density).toInt())
            relogio.setPadding(16, 0, 16, 0)
            // A separate clock sits in its own box in a screen corner. "inferior…" puts it at the
            // bottom, otherwise the top; "…esquerda" puts it on the left, otherwise the right.
            if (barra.relogioSeparado) {
                caixaRelogio.addView(relogio)
                caixaRelogio.layoutParams = (caixaRelogio.layoutParams as FrameLayout.LayoutParams).apply {
                    gravity = (if (barra.relogioPosicao.startsWith("inferior")) Gravity.BOTTOM else Gravity.TOP) or
                        (if (barra.relogioPosicao.endsWith("esquerda")) Gravity.START else Gravity.END)
                }
                caixaRelogio.visibility = View.VISIBLE
            } else {
                // Inside the bar, the clock goes before the ticker area, or after it when the
                // alignment is "direita".
                barraLayout.addView(relogio, if (barra.relogioAlinhamento == "direita") 1 else 0)
            }
            // Stores the clean-up for the clock this build added. The next rebuild calls it first.
            limpezaBarra = limpezaItemConteudoRastreado(emptyList(), emptyList(),
                relogiosLayoutAtivos - relogios.toSet(), relogiosAnalogicosAtivos - analogicos.toSet())
        }
        // Without headlines, the bar shows only its background and clock.
        if (barra.manchetes.isEmpty()) return
        if (barra.estiloTicker == "cartao") {
            iniciarCartao(barra)
        } else {
            // Scrolling text is anchored at the start. iniciarCartao sets its own gravity for
            // cards.
            barraTicker.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            iniciarTickerImediato(textoRolagem(barra), barra.velocidade)
        }
    }

    private fun iniciarCartao(barra: BarraInfo) {
        jobCartao?.cancel()
        // Undoes the scrolling setup: full width and no offset, so the card text stays inside the
        // bar with its chosen alignment.
        barraTicker.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        barraTicker.translationX = 0f
        barraTicker.gravity = gravidade(barra.alinhamentoTexto)
        barraTicker.requestLayout()
        jobCartao = scope.launch {
            tickerCartaoRotina(this, barra.manchetes, tentarParseCor(barra.cor, Color.WHITE), DURACAO_FADE_MS, DURACAO_CARTAO_MS)
        }
    }

    /** The headlines in one line, each in its own colour. */
    private fun textoRolagem(barra: BarraInfo): CharSequence {
        val cor = tentarParseCor(barra.cor, Color.WHITE)
        val texto = SpannableStringBuilder()
        // A separator goes between headlines, never before the first one.
        barra.manchetes.forEach { item ->
            if (texto.isNotEmpty()) texto.append("     •     ")
            // News items that have a source are prefixed with it. Other types show their text
            // alone.
            val frase = if (item.tipo == "noticia" && !item.fonte.isNullOrBlank()) "Por ${item.fonte}: ${item.texto}" else item.texto
            // A headline's own colour overrides the bar colour when it parses.
            texto.append(frase, ForegroundColorSpan(tentarParseCor(item.cor, cor)), 0)
        }
        return texto
    }

    fun iniciarTickerImediato(texto: CharSequence, velocidadePxPorSeg: Int) {
        // If the area is not laid out yet, a layout listener retries later.
        if (!tentarIniciarTickerImediato(areaTicker, this, texto, velocidadePxPorSeg)) {
            areaTicker.viewTreeObserver.addOnGlobalLayoutListener(TickerImediatoLayoutListener(areaTicker, this, texto, velocidadePxPorSeg))
        }
    }

    /** A clock view, registered with the clock loop. */
    private fun criarRelogio(formato: String, estilo: String, cor: Int, tamanhoFonte: Int, ladoAnalogicoPx: Int): View {
        if (estilo == "analogico") {
            // Analogue clocks are square views of the given side and ignore the format.
            return RelogioAnalogicoView(this, cor).also {
                it.layoutParams = LinearLayout.LayoutParams(ladoAnalogicoPx, ladoAnalogicoPx)
                relogiosAnalogicosAtivos.add(it)
            }
        }
        // "completo" shows the date and time. Any other format shows only hours and minutes.
        val padrao = if (formato == "completo") "dd/MM/yyyy HH:mm" else "HH:mm"
        val relogio = TextView(this).apply {
            textSize = tamanhoFonte.toFloat()
            setTextColor(cor)
            gravity = Gravity.CENTER
            // The text is set at once, so the clock is not blank until the next tick.
            text = SimpleDateFormat(padrao, Locale.getDefault()).format(Date())
        }
        if (estilo == "gradiente") {
            // The gradient is applied again after every layout change. It is posted so it runs
            // once the sizes are final.
            relogio.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                v.post(RelogioGradienteRunnable(v, relogio, intArrayOf(cor, COR_GRADIENTE_RELOGIO)))
            }
        }
        // Registered with its pattern so cicloRelogios can reformat it every second.
        relogiosLayoutAtivos.add(relogio to padrao)
        return relogio
    }

    private suspend fun cicloRelogios() {
        while (coroutineContext.isActive) {
            // One timestamp is shared by all clocks, so they all show the same time.
            val agora = Date()
            relogiosLayoutAtivos.forEach { (view, padrao) -> view.text = SimpleDateFormat(padrao, Locale.getDefault()).format(agora) }
            relogiosAnalogicosAtivos.forEach { it.invalidate() }
            delay(1000)
        }
    }

    /** A layout element's ticker: its items one after another while the job runs. */
    suspend fun executarTickerLayoutSequencial(texto: TextView, itens: List<BarraTickerItem>, corTexto: Int, estilo: String) {
        // The tag holds the element's config for speed and direction. Without it, the ticker uses
        // 90 px/s to the left.
        val config = texto.tag as? LayoutElementoConfig
        val container = texto.parent as View
        var indice = 0
        while (coroutineContext.isActive) {
            // Cycles through the items forever. For example, 3 items show indices 0, 1, 2, 0, and
            // so on.
            val item = itens[indice++ % itens.size]
            texto.setTextColor(tentarParseCor(item.cor, corTexto))
            // Card style fades in, holds for 4 s, fades out, and waits for the fade to finish.
            if (estilo == "cartao") {
                texto.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                texto.translationX = 0f
                texto.text = item.texto
                texto.alpha = 0f
                texto.animate().alpha(1f).setDuration(DURACAO_FADE_MS).start()
                delay(DURACAO_CARTAO_MS)
                texto.animate().alpha(0f).setDuration(DURACAO_FADE_MS).start()
                delay(DURACAO_FADE_MS)
            } else {
                // The pass starts from a layout listener because it needs the container's width.
                // requestLayout triggers that layout.
                container.viewTreeObserver.addOnGlobalLayoutListener(TickerLayoutRolagemListener(container, texto, item.texto, this,
                    config?.tickerVelocidade ?: 90, config?.tickerDirecao ?: "esquerda"))
                container.requestLayout()
                // Waits for the pass to start on a layout and to leave animadoresLayoutAtivos when it ends.
                var animador: ValueAnimator? = null
                try {
                    // Polls every 100 ms: first until the new animator appears, then until it
                    // removes itself at its end.
                    while (animador == null || animador in animadoresLayoutAtivos) {
                        delay(100)
                        animador = animador ?: animadoresLayoutAtivos.find { (it as? ObjectAnimator)?.target === texto }
                    }
                } finally {
                    // When the job is cancelled, the running pass is stopped too.
                    animador?.cancel()
                }
            }
        }
    }

    // ── Elementos de layout e fundo ───────────────────────────────────────────────

    private fun aplicarLayout(playlist: PlaylistData) {
        // Each key combines the element's key with its banner list, so a change in the ads
        // rebuilds only the banner elements.
        val novos = playlist.layout.orEmpty().associateBy { elemento ->
            ChaveLayoutElemento(elemento).toString() + listaDoBanner(elemento, playlist).joinToString(transform = ChaveExtraBanner)
        }
        // Elements no longer present run their clean-up and leave the map.
        elementosAtivos.keys.filter { it !in novos }.forEach { elementosAtivos.remove(it)?.invoke() }
        // Elements whose keys already exist are left untouched. Only new keys are built.
        novos.forEach { (chave, elemento) ->
            if (chave !in elementosAtivos) elementosAtivos[chave] = construirElemento(elemento, listaDoBanner(elemento, playlist))
        }
    }

    /**
     * Banner elements use their own media list, or the playlist's active ads when that list is
     * empty. Other types get no banner.
     */
    private fun listaDoBanner(elemento: LayoutElemento, playlist: PlaylistData): List<PropagandaItem> =
        if (elemento.tipo == "midias") elemento.config.midiasResultado.ifEmpty { playlist.propagandasAtivas } else emptyList()

    /** Builds the element's view and answers its clean-up. */
    private fun construirElemento(elemento: LayoutElemento, banner: List<PropagandaItem>): () -> Unit {
        // Before the layer has been measured, the screen size is used instead.
        val larguraTela = camadaLayout.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val alturaTela = camadaLayout.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        // Sizes are percentages of the layer. For example, 25% of 1920 gives 480 px.
        val largura = (larguraTela * elemento.larguraPct / 100).toInt()
        val altura = (alturaTela * elemento.alturaPct / 100).toInt()
        val jobs = mutableListOf<Job>()
        // Copies are taken before building, so the differences afterwards hold only what this
        // element added.
        val animadores = animadoresLayoutAtivos.toList()
        val relogios = relogiosLayoutAtivos.toList()
        val analogicos = relogiosAnalogicosAtivos.toList()
        val caixa = FrameLayout(this)
        // coletorJobs catches the jobs that lancarNoLayout starts during the build. Clearing it in
        // finally keeps later launches from being counted as this element's.
        coletorJobs = jobs
        try {
            // The content receives the box's smaller side, which the QR code uses for its size.
            conteudoElemento(elemento, banner, minOf(largura, altura))?.let { caixa.addView(it) }
        } finally {
            coletorJobs = null
        }
        val raios = raiosDoElemento(elemento)
        caixa.background = GradientDrawable().apply {
            setColor(if (elemento.fundoTransparente) Color.TRANSPARENT else comOpacidade(tentarParseCor(elemento.corFundo, Color.BLACK), elemento.opacidade))
            cornerRadii = raios
            if (elemento.bordaAtiva) setStroke(elemento.bordaLargura, tentarParseCor(elemento.bordaCor, Color.WHITE))
        }
        // cantoRetoEncostado uses the per-corner radii. Otherwise one radius applies to every
        // corner.
        caixa.outlineProvider = if (elemento.cantoRetoEncostado) ItemConteudoOutlineProvider(raios)
        else OutlineArredondadoProvider(elemento.raioBorda.toFloat())
        // Clips only when there is a radius.
        caixa.clipToOutline = elemento.raioBorda > 0
        camadaLayout.addView(caixa, FrameLayout.LayoutParams(largura, altura).apply {
            leftMargin = (larguraTela * elemento.xPct / 100).toInt()
            topMargin = (alturaTela * elemento.yPct / 100).toInt()
        })
        val limpeza = limpezaItemConteudoRastreado(jobs, animadoresLayoutAtivos - animadores.toSet(),
            relogiosLayoutAtivos - relogios.toSet(), relogiosAnalogicosAtivos - analogicos.toSet())
        // The closure stops what the element started and then removes its box.
        return {
            limpeza()
            camadaLayout.removeView(caixa)
        }
    }

    /** Corner radii in Path order; with cantoRetoEncostado a corner on a side at the screen's edge is square. */
    private fun raiosDoElemento(elemento: LayoutElemento): FloatArray {
        // Collects the sides that touch the screen edge. For example, xPct 0 gives "esquerda", and
        // xPct 70 with larguraPct 30 gives "direita".
        val reto = RaioRetoFiltro(if (!elemento.cantoRetoEncostado) emptyList() else listOfNotNull(
            "esquerda".takeIf { elemento.xPct <= 0f },
            "superior".takeIf { elemento.yPct <= 0f },
            "direita".takeIf { elemento.xPct + elemento.larguraPct >= 100f },
            "inferior".takeIf { elemento.yPct + elemento.alturaPct >= 100f },
        ))
        // Top-left, top-right, bottom-right, bottom-left: the order that
        // GradientDrawable.cornerRadii expects.
        val cantos = listOf("superior" to "esquerda", "superior" to "direita", "inferior" to "direita", "inferior" to "esquerda")
        return cantos.flatMap { (vertical, horizontal) ->
            val raio = if (reto(vertical) || reto(horizontal)) 0f else elemento.raioBorda.toFloat()
            // Each corner takes two values, for the x and y radius.
            listOf(raio, raio)
        }.toFloatArray()
    }

    private fun lancarNoLayout(bloco: suspend CoroutineScope.() -> Unit) {
        val job = scope.launch(block = bloco)
        // Every layout job is tracked globally and, during a build, by the element being built.
        jobsLayoutAtivos.add(job)
        coletorJobs?.add(job)
    }

    private fun conteudoElemento(elemento: LayoutElemento, banner: List<PropagandaItem>, ladoPx: Int): View? {
        val config = elemento.config
        val corTexto = tentarParseCor(elemento.corTexto, Color.WHITE)
        fun texto(conteudo: CharSequence, escala: Float = 1f) = TextView(this).apply {
            text = conteudo
            setTextColor(corTexto)
            textSize = elemento.tamanhoFonte * escala
            gravity = Gravity.CENTER
        }
        fun coluna(vararg views: View?) = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            views.filterNotNull().forEach { addView(it) }
        }
        // Returns null for disabled or incomplete elements, which leaves the box empty.
        return when (elemento.tipo) {
            "relogio" -> if (!config.relogioAtivo) null
            else coluna(criarRelogio(config.relogioFormato, config.relogioEstilo, corTexto, elemento.tamanhoFonte, config.relogioTamanhoPx))
            "ticker" -> if (!config.tickerAtivo) null else FrameLayout(this).apply {
                val linha = texto("").apply {
                    maxLines = 1
                    tag = config
                    gravity = gravidade(config.tickerAlinhamento)
                }
                addView(linha, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                criarAtualizadorTicker(Ref.ObjectRef(), linha, corTexto, config.tickerEstilo)(config.tickerItens)
            }
            "texto" -> coluna(texto(config.textoTitulo, 1.4f), texto(config.textoSubtitulo))
            "contagem" -> {
                val valor = texto("", 1.6f)
                // The countdown is updated in a layout job, which the element's clean-up stops.
                lancarNoLayout { atualizarContagem(config, valor) }
                coluna(texto(config.contagemLabel), valor)
            }
            "qrcode" -> coluna(
                if (config.qrConteudo.isEmpty()) null else ImageView(this).apply {
                    // The QR side is 70% of the box's smaller side and never below 64 px. For
                    // example, 300 gives 210.
                    val lado = (ladoPx * 0.7f).toInt().coerceAtLeast(64)
                    setImageBitmap(gerarQrCode(config.qrConteudo, lado))
                    layoutParams = LinearLayout.LayoutParams(lado, lado)
                    outlineProvider = QrCodeOutlineProvider(lado / 12f)
                    clipToOutline = true
                },
                texto(config.qrLegenda),
            )
            "webpage" -> paginaWeb(config.webpageUrl)
            "imagem" -> ImageView(this).apply {
                // "cover" crops the image. Anything else fits it inside.
                scaleType = if (config.imagemModo == "cover") ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                lancarNoLayout { baixarImagemEm(this@apply, config.imagemUrl) }
            }
            "lista" -> coluna(texto(config.listaTitulo, 1.3f), texto(config.listaItens.joinToString("\n")))
            "tabela" -> coluna(texto(config.tabelaTitulo, 1.3f), TableLayout(this).apply {
                (listOf(config.tabelaColunas) + config.tabelaLinhas).forEachIndexed { linha, celulas ->
                    addView(TableRow(context).apply {
                        celulas.forEach { celula ->
                            addView(texto(celula).apply {
                                setPadding(16, 4, 16, 4)
                                // Row 0 holds the column names and is drawn in bold.
                                if (linha == 0) setTypeface(typeface, Typeface.BOLD)
                            })
                        }
                    })
                }
            })
            "clima" -> config.climaResultado?.let { clima ->
                coluna(texto(clima.cidade), texto("${clima.temperatura}°C", 2f), texto(clima.condicaoTexto),
                    texto("Mín ${clima.minima}°C  Máx ${clima.maxima}°C", 0.8f))
            }
            "loteria" -> config.loteriaResultado?.let { loteria ->
                coluna(texto("Concurso ${loteria.concurso} - ${loteria.data}"), texto(loteria.dezenas.joinToString("  "), 1.5f),
                    if (loteria.acumulou) texto("Acumulou! ${loteria.valorAcumuladoProximoConcurso ?: ""}".trim()) else null)
            }
            "midias" -> if (banner.isEmpty()) null else FrameLayout(this).apply {
                // The image is added after the video, so it draws above it.
                val imagem = ImageView(context)
                val video = VideoViewEsticavel(context)
                addView(video)
                addView(imagem)
                lancarNoLayout { rodarBannerPropaganda(this, banner, imagem, video, this@apply) }
            }
            else -> null
        }
    }

    private fun gerarQrCode(conteudo: String, lado: Int): Bitmap {
        val matriz = QRCodeWriter().encode(conteudo, BarcodeFormat.QR_CODE, lado, lado)
        // Pixels are in row-major order: index i maps to column i % lado and row i / lado.
        val pixels = IntArray(lado * lado) { if (matriz[it % lado, it / lado]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, lado, lado, Bitmap.Config.ARGB_8888)
    }

    private fun aplicarFundo(fundo: LayoutFundo?) {
        // An equal background does nothing, so a refresh does not restart a background video.
        if (fundo == fundoAtual) return
        fundoAtual = fundo
        (camadaFundo.getChildAt(0) as? VideoView)?.stopPlayback()
        camadaFundo.removeAllViews()
        camadaFundo.background = null
        // An unknown or null type leaves the layer empty.
        when (fundo?.tipo) {
            "cor" -> camadaFundo.setBackgroundColor(tentarParseCor(fundo.cor, Color.BLACK))
            "gradiente" -> camadaFundo.background = GradientDrawable(orientacaoGradiente(fundo.gradienteAngulo),
                intArrayOf(tentarParseCor(fundo.gradienteCor1, Color.BLACK), tentarParseCor(fundo.gradienteCor2, Color.DKGRAY)))
            "imagem" -> {
                val imagem = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                camadaFundo.addView(imagem)
                // Decoding runs on IO, and the bitmap is set back on the main thread. A failed
                // decode leaves the image blank.
                scope.launch {
                    withContext(Dispatchers.IO) { arquivoImagem(fundo.imagemUrl)?.let { decodificarComAmostra(it, LADO_MAX_IMAGEM) } }
                        ?.let { imagem.setImageBitmap(it) }
                }
            }
            "video" -> {
                val video = VideoViewEsticavel(this)
                camadaFundo.addView(video)
                scope.launch {
                    val arquivo = withContext(Dispatchers.IO) { cacheManager.garantirCache(fundo.videoUrl) } ?: return@launch
                    // The video is looped and muted once it has been prepared.
                    video.setOnPreparedListener { mp ->
                        mp.isLooping = true
                        mp.setVolume(0f, 0f)
                    }
                    video.setVideoPath(arquivo.absolutePath)
                    video.start()
                }
            }
        }
    }

    /** Angle as in CSS: 0 points up, 90 right, 135 down and right. */
    private fun orientacaoGradiente(angulo: Int): Orientation {
        val orientacoes = arrayOf(Orientation.BOTTOM_TOP, Orientation.BL_TR, Orientation.LEFT_RIGHT, Orientation.TL_BR,
            Orientation.TOP_BOTTOM, Orientation.TR_BL, Orientation.RIGHT_LEFT, Orientation.BR_TL)
        // Each direction covers 45° centred on its angle, and adding 22 rounds to the nearest one.
        // For example, 100 gives 122/45 = 2, LEFT_RIGHT, and 340 gives 362/45 = 8, which wraps to
        // 0, BOTTOM_TOP. A negative angle such as -45 first becomes 315.
        return orientacoes[(Math.floorMod(angulo, 360) + 22) / 45 % 8]
    }

    /** Mostrador analógico com a hora atual; o ciclo dos relógios o redesenha a cada segundo. */
    class RelogioAnalogicoView(context: Context, cor: Int) : View(context) {
        private val pincel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = cor
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            // The radius comes from the smaller side so the dial fits a view that is not square.
            val raio = minOf(width, height) / 2f
            val cx = width / 2f
            val cy = height / 2f
            pincel.strokeWidth = raio / 20
            // The circle is inset by the stroke width so its edge is not clipped.
            canvas.drawCircle(cx, cy, raio - pincel.strokeWidth, pincel)
            // Twelve hour marks, drawn from 80% to 90% of the radius.
            for (marca in 0 until 12) ponteiro(canvas, cx, cy, marca / 12f, raio * 0.8f, raio * 0.9f, raio / 30)
            val agora = Calendar.getInstance()
            val segundos = agora.get(Calendar.SECOND)
            // Fractional minutes and hours move the hands smoothly. For example, 10:30:00 puts the
            // hour hand at 10.5/12.
            val minutos = agora.get(Calendar.MINUTE) + segundos / 60f
            // Calendar.HOUR runs from 0 to 11, so the fraction stays within one turn.
            ponteiro(canvas, cx, cy, (agora.get(Calendar.HOUR) + minutos / 60f) / 12f, 0f, raio * 0.5f, raio / 10)
            ponteiro(canvas, cx, cy, minutos / 60f, 0f, raio * 0.75f, raio / 15)
            ponteiro(canvas, cx, cy, segundos / 60f, 0f, raio * 0.85f, raio / 40)
        }

        private fun ponteiro(canvas: Canvas, cx: Float, cy: Float, fracao: Float, inicio: Float, fim: Float, espessura: Float) {
            // Subtracting PI/2 moves angle zero from three o'clock to twelve, because screen y
            // grows downward. So fraction 0 points up.
            val angulo = fracao * 2 * PI - PI / 2
            pincel.strokeWidth = espessura
            canvas.drawLine(cx + (cos(angulo) * inicio).toFloat(), cy + (sin(angulo) * inicio).toFloat(),
                cx + (cos(angulo) * fim).toFloat(), cy + (sin(angulo) * fim).toFloat(), pincel)
        }
    }

    /** VideoView que ocupa o tamanho recebido em vez de manter a proporção do vídeo. */
    class VideoViewEsticavel(context: Context) : VideoView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Takes exactly the size the parent's measure specs offer, ignoring the video's own
            // dimensions.
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
        }
    }
}

/** A cycle of the playlist: each item repeated peso times, in the order ordemAleatoria names. */
internal fun montarCiclo(playlist: PlaylistData): List<MediaItemData> {
    // Each item is repeated peso times. For example, peso 3 gives three entries and peso 0 drops
    // the item.
    val ciclo = playlist.itens.flatMap { item -> List(item.peso) { item } }
    // Unknown order values keep the playlist's own order.
    return when (playlist.ordemAleatoria) {
        "aleatoria" -> ciclo.shuffled()
        "duracao_crescente" -> ciclo.sortedWith(DuracaoSegCrescente())
        "duracao_decrescente" -> ciclo.sortedWith(DuracaoSegDecrescente())
        else -> ciclo
    }
}
