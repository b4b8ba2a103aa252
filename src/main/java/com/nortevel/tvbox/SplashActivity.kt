package com.nortevel.tvbox

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Tela de abertura.
 *
 * - Exibe a logo + versão do app enquanto o app carrega.
 * - Após o intervalo, decide para qual tela seguir:
 *     • Já pareado (token salvo) → MainActivity (player direto)
 *     • Não pareado              → PairingActivity
 */
class SplashActivity : AppCompatActivity() {

    // Tempo total de exibição da splash (ms)
    private val ESPERA_TOTAL_MS = 1300L
    // Duração da animação de fade-in (ms)
    private val DURACAO_ANIMACAO_MS = 700L
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Anima a logo aparecendo (fade-in + escala)
        val logo = findViewById<ImageView>(R.id.logoSplash)
        logo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(DURACAO_ANIMACAO_MS)
            .start()

        // Exibe a versão com fade-in
        val versao = findViewById<TextView>(R.id.versaoSplash)
        versao.text = "v1.16.8"
        versao.animate()
            .alpha(1f)
            .setDuration(DURACAO_ANIMACAO_MS)
            .start()

        // Após ESPERA_TOTAL_MS ms navega para a próxima tela
        handler.postDelayed({
            // With a 1300 ms wait and a 700 ms fade, the logo stays fully visible for about 600 ms
            // before navigating. Keep ESPERA_TOTAL_MS at least as long as the animation.
            irParaProximaTela()
        }, ESPERA_TOTAL_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Decide se vai para MainActivity (player) ou PairingActivity (primeiro acesso). */
    private fun irParaProximaTela() {
        // A blank saved token counts as unpaired, so it also leads to PairingActivity.
        val destino = if (Prefs.estaConfigurado(this)) {
            MainActivity::class.java
        } else {
            PairingActivity::class.java
        }
        startActivity(Intent(this, destino))
        // Transição suave (fade) entre telas
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }
}
