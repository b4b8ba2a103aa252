package com.nortevel.tvbox

import android.content.Context

/**
 * Persiste o token do dispositivo e a preferência de iniciar com o sistema no SharedPreferences privado.
 * O pareamento é feito uma única vez; depois disso o app abre direto no player.
 */
object Prefs {
    private const val ARQUIVO = "nortevel_prefs"
    private const val CHAVE_TOKEN = "token"
    private const val CHAVE_INICIAR_COM_SISTEMA = "iniciar_com_sistema"

    // Servidor padrão; a propriedade de sistema nortevel.servidor aponta para outro.
    const val SERVIDOR_PADRAO = "https://painel.example"

    fun getServidor(ctx: Context): String {
        return System.getProperty("nortevel.servidor") ?: SERVIDOR_PADRAO
    }

    fun getToken(ctx: Context): String? {
        return ctx.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE).getString(CHAVE_TOKEN, null)
    }

    fun salvar(ctx: Context, token: String) {
        ctx.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)
            .edit()
            .putString(CHAVE_TOKEN, token)
            .apply()
    }

    /**
     * A saved but blank token counts as not configured, so the splash sends the device back to
     * pairing.
     */
    fun estaConfigurado(ctx: Context): Boolean =
        !getToken(ctx).isNullOrBlank()

    /**
     * Defaults to true, so starting with the system stays on until it is explicitly set to false.
     */
    fun getIniciarComSistema(ctx: Context): Boolean =
        ctx.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE).getBoolean(CHAVE_INICIAR_COM_SISTEMA, true)

    fun setIniciarComSistema(ctx: Context, valor: Boolean) {
        ctx.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE).edit().putBoolean(CHAVE_INICIAR_COM_SISTEMA, valor).apply()
    }

    /**
     * Removes only the token. The start-with-system preference survives.
     */
    fun limpar(ctx: Context) {
        ctx.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE).edit().remove(CHAVE_TOKEN).apply()
    }
}
