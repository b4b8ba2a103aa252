/*
 * Lets the user enter the device token, pre-filled from Prefs if one is stored; saving stores it,
 * opens MainActivity and closes this screen.
 */
package com.nortevel.tvbox

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ConfigActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)

        val campoToken = findViewById<EditText>(R.id.campoToken)
        val botaoSalvar = findViewById<Button>(R.id.botaoSalvar)

        // Pré-preenche se já tiver token salvo
        Prefs.getToken(this)?.let { campoToken.setText(it) }

        botaoSalvar.setOnClickListener {
            // Input is trimmed and lowercased, so " AbC " is saved as "abc"; a blank result only
            // shows a toast and saves nothing.
            val token = campoToken.text.toString().trim().lowercase()
            if (token.isBlank()) {
                Toast.makeText(this, "Preencha o token do dispositivo", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            Prefs.salvar(this, token)
            startActivity(Intent(this, MainActivity::class.java))
            // Closing this activity keeps Back from MainActivity from returning to this form.
            finish()
        }
    }
}
