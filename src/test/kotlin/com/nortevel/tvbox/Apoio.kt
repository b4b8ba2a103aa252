/*
 * Shared test support. Before each test, ComPainel starts a PainelStub and points the app at it
 * through a system property. Tests then open player activities with a saved token and drive the
 * main looper until a condition holds. After each test, every opened player is torn down, the
 * panel stops, and the test fails if the app wrote a crash log. Top-level helpers read the visible
 * texts under a view and make animation frames follow the clock. A shadow keeps endless animators
 * repeating.
 */
package com.nortevel.tvbox

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowValueAnimator
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import stubs.PainelStub

/** Test support: the stand-in panel on a free port, the main looper run against real time. */
abstract class ComPainel {
    /**
     * Created anew before each test. Tests link codes through it and rewrite its playlist file
     * through it.
     */
    lateinit var painel: PainelStub
    /**
     * Every controller abrirPlayer builds, so pararPainel can destroy each one.
     */
    private val players = mutableListOf<ActivityController<MainActivity>>()
    val contexto get() = RuntimeEnvironment.getApplication()

    @Before
    fun iniciarPainel() {
        tempoDeAparelho()
        carregarJniDosBuffers()
        // Each test gets a fresh temporary folder for uploads, which tests read back through
        // pastaEnvios.
        painel = PainelStub(0, Files.createTempDirectory("envios").toFile()).iniciar()
        // ExecutarApp's command line sets this same property; here it names the panel started for
        // this test.
        System.setProperty("nortevel.servidor", painel.url)
    }

    @After
    fun pararPainel() {
        // onDestroy stops the player's work, so none of it runs on into the next test.
        players.forEach { it.pause().stop().destroy() }
        painel.parar()
        // CrashLogger keeps what the app's coroutines throw; a test fails on it.
        val log = File(contexto.filesDir, "crash_log.txt")
        // check throws IllegalStateException with the log's contents as its message, so the test
        // that caused the crash fails.
        check(!log.exists()) { log.readText() }
    }

    /** Serves this playlist ({{base}} is the panel's address) and answers a linked token. */
    fun servir(json: String): String {
        // A new temporary file each call. Tests that later change the playlist write into
        // painel.playlist directly.
        painel.playlist = File.createTempFile("playlist", ".json").apply { writeText(json) }
        // novoCodigo followed by vincular pairs a device as the panel would. The !! fails the test
        // at once if linking gives null.
        return painel.vincular(painel.novoCodigo())!!
    }

    fun abrirPlayer(token: String): MainActivity {
        // The token is stored before the activity is built, so it is already saved when
        // MainActivity is created.
        Prefs.salvar(contexto, token)
        // setup() runs create, start and resume. The controller is kept for teardown.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { players.add(it) }.get()
    }

    /** Runs the main looper 50 ms at a time, letting real work on other threads go on, until condicao holds. */
    fun esperar(passos: Int = 400, condicao: () -> Boolean) {
        // Each step advances the looper clock by 50 ms, so the default 400 steps cover 20 s of
        // looper time.
        repeat(passos) {
            if (condicao()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The real sleep gives other threads, such as HTTP calls to the panel, wall-clock time
            // to finish and post back.
            Thread.sleep(10)
        }
        // One last check after the final step, so a condition met by that step still passes.
        check(condicao()) { "condição não atendida" }
    }

    /**
     * Unlike esperar, this jumps the looper clock in one go without sleeping, to reach long timers
     * at once.
     */
    fun avancar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Peeks without consuming, so repeated calls see the same started activity. It gives null when
     * nothing was started.
     */
    fun proximaTela(de: Activity): String? = shadowOf(de).peekNextStartedActivity()?.component?.className
}

/** The texts of the visible TextViews under view. */
fun textosVisiveis(view: View): List<String> = when {
    // isShown also checks ancestors, so a hidden parent hides every text below it.
    !view.isShown -> emptyList()
    // Blank texts are dropped, so empty labels never show up in the list.
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { textosVisiveis(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Frames follow the clock, 16 ms apart, instead of running each animation to its end at once; with
 * AnimadorSemLimite in the test's shadows, an endless animator loops as on a device.
 */
fun tempoDeAparelho() {
    // While paused, frames run only as the looper clock advances, which avancar and esperar do.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
}

/**
 * Native graphics load their table of java.nio buffer classes on first use. When that first use was
 * on a worker thread, the JVM on x86 now and then aborted ("Class not found: java/nio/ShortBuffer");
 * a copy into a buffer loads the table on this thread first.
 */
fun carregarJniDosBuffers() = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))

/** Robolectric plays an INFINITE animator only twice; this host keeps the count, as a device does. */
@Implements(ValueAnimator::class)
class AnimadorSemLimite : ShadowValueAnimator() {
    // The ValueAnimator this shadow is attached to.
    @RealObject
    private lateinit var animador: ValueAnimator

    // A reflector interface. The @Direct method calls the real setRepeatCount, going around
    // ShadowValueAnimator's own override.
    @ForType(ValueAnimator::class)
    interface Original {
        @Direct
        fun setRepeatCount(value: Int)
    }

    // Passes the count straight to the real animator, so INFINITE stays INFINITE.
    @Implementation
    override fun setRepeatCount(count: Int) = reflector(Original::class.java, animador).setRepeatCount(count)
}
