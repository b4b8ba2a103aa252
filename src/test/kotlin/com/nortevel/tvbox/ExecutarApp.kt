/*
 * Runs the app end to end against whatever server the system properties name. It steps the main
 * looper 100 ms at a time, in step with the wall clock. Each step follows any activity the current
 * screen started, so later steps watch the new screen. It prints the visible texts only when they
 * differ from the last printed line. Every 50 steps it saves a PNG of the decor view.
 */
package com.nortevel.tvbox

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its host would (README): the launcher activity, the main looper in real time,
 * each activity that the app starts; prints each screen's visible texts when they change and writes
 * a PNG of the screen every 5 s. Left out of the normal test run (its name ends in no "Test").
 *   mvn test -Dtest=ExecutarApp -Dsegundos=120 -Dnortevel.servidor=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AnimadorSemLimite::class], qualifiers = "w960dp-h540dp-land-mdpi")
class ExecutarApp {
    @Test
    fun executar() {
        tempoDeAparelho()
        carregarJniDosBuffers()
        // Ten steps per second, so segundos=60 gives 600 steps.
        val passos = System.getProperty("segundos", "60").toInt() * 10
        val pasta = File(System.getProperty("telas", "target/telas")).apply { mkdirs() }
        var tela: ActivityController<out Activity> = Robolectric.buildActivity(SplashActivity::class.java).setup()
        var textos = ""
        for (passo in 0 until passos) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // nextStartedActivity consumes the intent, so each start is followed once.
            shadowOf(tela.get()).nextStartedActivity?.let { intent ->
                if (tela.get().isFinishing) tela.pause().stop().destroy()
                // The class is loaded by name from the intent, and the intent is passed on so its
                // extras reach the new activity.
                tela = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
            }
            val decor = tela.get().window.decorView
            val agora = "[${tela.get().javaClass.simpleName}] " + textosVisiveis(decor).joinToString(" | ")
            if (agora != textos) println(agora.also { textos = it })
            // True at steps 49, 99 and so on, which is every 5 s. (passo + 1) / 10 is the elapsed
            // seconds, so step 49 writes tela-0005.png.
            if (passo % 50 == 49) {
                val imagem = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(imagem))
                val arquivo = File(pasta, "tela-%04d.png".format((passo + 1) / 10))
                arquivo.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("tela salva: $arquivo")
            }
        }
        // Only the screen being watched at the end is destroyed here.
        tela.pause().stop().destroy()
    }
}
