/*
 * Turns a playlist JSON string into a PlaylistData holding the media items, the ticker bar, the
 * free-positioned layout elements with their style and per-type config, the active ads, the ad
 * IDs, and the background, orientation and screen size. Nearly every field is read with an opt*
 * call plus an Elvis fallback, so a missing object or key gets the same default. The exceptions
 * are each item's id, tipo and url, and any entry of itens, layout.elementos or midiasResultado
 * that is not an object; these throw JSONException. parseTickerItens builds the ticker list inside
 * each element's config the same way the bar's headlines are built inline.
 */
package com.nortevel.tvbox

import org.json.JSONArray
import org.json.JSONObject

// Representação de um item de mídia
data class MediaItemData(
    val id: String,
    val tipo: String,
    val url: String,
    val pasta: String?,
    val peso: Int,
    val duracaoSeg: Int,
    val transicao: String,
    val modoExibicao: String,
    val duracaoModo: String
)

/**
 * Throws JSONException if the text is not a JSON object. The caller must handle this, because no
 * partial result is returned.
 */
fun parsePlaylist(json: String): PlaylistData {
    val o = JSONObject(json)
    /**
     * A missing "itens" key gives an empty item list instead of an error.
     */
    val itensArr = o.optJSONArray("itens") ?: JSONArray()
    val itens = (0 until itensArr.length()).map { i ->
        val obj = itensArr.getJSONObject(i)
        // peso is clamped to 1..5. For example 9 becomes 5, 0 or a negative becomes 1, and an
        // absent value stays at 1.
        MediaItemData(
            id = obj.getString("id"),
            tipo = obj.getString("tipo"),
            url = obj.getString("url"),
            pasta = if (obj.isNull("pasta")) null else obj.optString("pasta", null),
            peso = obj.optInt("peso", 1).coerceIn(1, 5),
            duracaoSeg = obj.optInt("duracaoSeg", 10),
            transicao = obj.optString("transicao", "fade"),
            modoExibicao = obj.optString("modoExibicao", "cobrir"),
            duracaoModo = obj.optString("duracaoModo", "fixa")
        )
    }

    // Parse barra (barra de ticker)
    val barraObj = o.optJSONObject("barra")
    /**
     * Stays empty when there is no "barra" object or no "manchetes" array, so manchetes is never
     * null.
     */
    val tickerItens = mutableListOf<BarraTickerItem>()
    /**
     * The safe call makes tickerArr null when barraObj is null, which skips the loop.
     */
    val tickerArr = barraObj?.optJSONArray("manchetes")
    if (tickerArr != null) {
        for (i in 0 until tickerArr.length()) {
            // optJSONObject returns null for non-object entries, so those are skipped instead of
            // throwing.
            val t = tickerArr.optJSONObject(i)
            if (t != null) {
                // isNull is true both for a missing key and for a JSON null, so fonte and cor
                // become Kotlin null in either case.
                tickerItens.add(BarraTickerItem(
                    tipo = t.optString("tipo", "noticia"),
                    fonte = if (t.isNull("fonte")) null else t.optString("fonte", null),
                    texto = t.optString("texto", ""),
                    cor = if (t.isNull("cor")) null else t.optString("cor", null)
                ))
            }
        }
    }
    /**
     * Each default appears twice, once for a missing key and once for a missing "barra" object. A
     * playlist without a bar therefore yields ativa=false, posicao "inferior" and velocidade 90.
     * Change both copies together.
     */
    val barra = BarraInfo(
        ativa = barraObj?.optBoolean("ativa", false) ?: false,
        posicao = barraObj?.optString("posicao", "inferior") ?: "inferior",
        mostrarRelogio = barraObj?.optBoolean("mostrarRelogio", true) ?: true,
        cor = barraObj?.optString("cor", "#e6e8eb") ?: "#e6e8eb",
        tamanhoFonte = barraObj?.optInt("tamanhoFonte", 14) ?: 14,
        velocidade = barraObj?.optInt("velocidade", 90) ?: 90,
        opacidade = barraObj?.optInt("opacidade", 80) ?: 80,
        relogioAlinhamento = barraObj?.optString("relogioAlinhamento", "esquerda") ?: "esquerda",
        corFundo = barraObj?.optString("corFundo", "#0f1115") ?: "#0f1115",
        corNoticias = barraObj?.optString("corNoticias", "#9aa1ac") ?: "#9aa1ac",
        estiloTicker = barraObj?.optString("estiloTicker", "rolagem") ?: "rolagem",
        alinhamentoTexto = barraObj?.optString("alinhamentoTexto", "centro") ?: "centro",
        relogioSeparado = barraObj?.optBoolean("relogioSeparado", false) ?: false,
        relogioPosicao = barraObj?.optString("relogioPosicao", "superior-direita") ?: "superior-direita",
        relogioFormato = barraObj?.optString("relogioFormato", "completo") ?: "completo",
        relogioEstilo = barraObj?.optString("relogioEstilo", "texto") ?: "texto",
        manchetes = tickerItens
    )

    // Parse layout.elementos
    val layoutObj = o.optJSONObject("layout")
    /**
     * If there is no "elementos" array, layout is null rather than an empty list. An empty array
     * gives an empty list, so callers can tell the two cases apart.
     */
    val elementosArr = layoutObj?.optJSONArray("elementos")
    val elementos: List<LayoutElemento>? = elementosArr?.let { arr ->
        (0 until arr.length()).map { i ->
            val el = arr.getJSONObject(i)
            // est and cfg may be null. Every read from them below falls back with ?: to the same
            // default used for a missing key.
            val est = el.optJSONObject("estilo")
            val cfg = el.optJSONObject("config")

            // A missing id becomes an empty string, so ids are not guaranteed to be unique or
            // non-empty.
            val elementoId = el.optString("id", "")
            val elementoTipo = el.optString("tipo", "relogio")
            val elementoPosicao = el.optString("posicao", "inferior")
            val tamanhoPx = el.optInt("tamanhoPx", 44)
            val encolherCantos = el.optBoolean("encolherCantos", true)
            // JSON numbers are read as Double and narrowed to Float. A missing value keeps the
            // full-width fraction 1.0.
            val larguraFracao = el.optDouble("larguraFracao", 1.0).toFloat()

            // The percentage box defaults to x=30, y=30, width=30 and height=15 when the keys are
            // absent.
            val xPct = el.optDouble("xPct", 30.0).toFloat()
            val yPct = el.optDouble("yPct", 30.0).toFloat()
            val larguraPct = el.optDouble("larguraPct", 30.0).toFloat()
            val alturaPct = el.optDouble("alturaPct", 15.0).toFloat()

            val raioBorda = est?.optInt("raioBorda", 0) ?: 0
            val bordaAtiva = est?.optBoolean("bordaAtiva", false) ?: false
            val bordaCor = est?.optString("bordaCor", "#ffffff") ?: "#ffffff"
            val bordaLargura = est?.optInt("bordaLargura", 2) ?: 2
            // The default for moldura depends on bordaAtiva. With no "moldura" key and bordaAtiva
            // true the result is "solida", and otherwise "nenhuma". Without an estilo object the
            // result is always "nenhuma".
            val moldura = est?.optString("moldura", if (est.optBoolean("bordaAtiva", false)) "solida" else "nenhuma") ?: "nenhuma"
            val fundoTransparente = est?.optBoolean("fundoTransparente", false) ?: false
            val estiloCorFundo = est?.optString("corFundo", "#0f1115") ?: "#0f1115"
            val estiloCorTexto = est?.optString("corTexto", "#e6e8eb") ?: "#e6e8eb"
            val estiloOpacidade = est?.optInt("opacidade", 80) ?: 80
            val estiloTamanhoFonte = est?.optInt("tamanhoFonte", 14) ?: 14
            val estiloFormato = est?.optString("formato", "retangulo") ?: "retangulo"
            val cantoRetoEncostado = est?.optBoolean("cantoRetoEncostado", false) ?: false
            val balaoAtivo = est?.optBoolean("balaoAtivo", false) ?: false
            val balaoTipo = est?.optString("balaoTipo", "triangular") ?: "triangular"
            val balaoLado = est?.optString("balaoLado", "inferior") ?: "inferior"
            val balaoPosicao = est?.optString("balaoPosicao", "centro") ?: "centro"
            val balaoTamanho = est?.optInt("balaoTamanho", 24) ?: 24

            val relogioAtivo = cfg?.optBoolean("relogioAtivo", true) ?: true
            val relogioFormato = cfg?.optString("relogioFormato", "completo") ?: "completo"
            val relogioEstilo = cfg?.optString("relogioEstilo", "texto") ?: "texto"
            val tickerAtivo = cfg?.optBoolean("tickerAtivo", true) ?: true
            val tickerVelocidade = cfg?.optInt("tickerVelocidade", 90) ?: 90
            val tickerEstilo = cfg?.optString("tickerEstilo", "rolagem") ?: "rolagem"
            val tickerDirecao = cfg?.optString("tickerDirecao", "esquerda") ?: "esquerda"
            val tickerAlinhamento = cfg?.optString("tickerAlinhamento", "centro") ?: "centro"
            // Returns an empty list when cfg is null or has no tickerItens array.
            val configTickerItens = parseTickerItens(cfg)
            val fonte = cfg?.optString("fonte", "propaganda_customizada") ?: "propaganda_customizada"
            val textoTitulo = cfg?.optString("textoTitulo", "") ?: ""
            val textoSubtitulo = cfg?.optString("textoSubtitulo", "") ?: ""
            val contagemDataAlvo = cfg?.optString("contagemDataAlvo", "") ?: ""
            val contagemLabel = cfg?.optString("contagemLabel", "") ?: ""
            val qrConteudo = cfg?.optString("qrConteudo", "") ?: ""
            val qrLegenda = cfg?.optString("qrLegenda", "") ?: ""
            val webpageUrl = cfg?.optString("webpageUrl", "") ?: ""
            val imagemUrl = cfg?.optString("imagemUrl", "") ?: ""
            val imagemModo = cfg?.optString("imagemModo", "cover") ?: "cover"
            val listaTitulo = cfg?.optString("listaTitulo", "") ?: ""
            // Entries are read with optString, so numbers are converted to their text form. A
            // missing array gives an empty list.
            val listaItens = cfg?.optJSONArray("listaItens")?.let { arr2 -> (0 until arr2.length()).map { arr2.optString(it, "") } } ?: emptyList()
            val fonteDados = cfg?.optString("fonteDados", "") ?: ""
            val tabelaTitulo = cfg?.optString("tabelaTitulo", "") ?: ""
            val tabelaColunas = cfg?.optJSONArray("tabelaColunas")?.let { arr2 -> (0 until arr2.length()).map { arr2.optString(it, "") } } ?: emptyList()
            // Each row must itself be an array. A non-array row becomes an empty row, and rows are
            // not padded to match the number of tabelaColunas.
            val tabelaLinhas = cfg?.optJSONArray("tabelaLinhas")?.let { arr2 ->
                (0 until arr2.length()).map { ri ->
                    arr2.optJSONArray(ri)?.let { ra -> (0 until ra.length()).map { ra.optString(it, "") } } ?: emptyList()
                }
            } ?: emptyList()

            // The kind of result is inferred from its keys and not from elementoTipo.
            val dadosResultado = cfg?.optJSONObject("dadosResultado")
            // The weather result is built only when the key "temperatura" exists. Other missing
            // numbers default to 0.
            val resultadoClima = if (dadosResultado != null && dadosResultado.has("temperatura")) {
                ClimaResultado(
                    cidade = dadosResultado.optString("cidade", ""),
                    temperatura = dadosResultado.optInt("temperatura", 0),
                    condicaoTexto = dadosResultado.optString("condicaoTexto", ""),
                    minima = dadosResultado.optInt("minima", 0),
                    maxima = dadosResultado.optInt("maxima", 0)
                )
            } else null

            // The lottery result is built only when "dezenas" exists. An object holding both
            // temperatura and dezenas fills both results.
            val resultadoLoteria = if (dadosResultado != null && dadosResultado.has("dezenas")) {
                LoteriaResultado(
                    concurso = dadosResultado.optString("concurso", ""),
                    data = dadosResultado.optString("data", ""),
                    dezenas = dadosResultado.optJSONArray("dezenas")?.let { arr3 -> (0 until arr3.length()).map { arr3.optString(it, "") } } ?: emptyList(),
                    acumulou = dadosResultado.optBoolean("acumulou", false),
                    valorAcumuladoProximoConcurso = if (dadosResultado.isNull("valorAcumuladoProximoConcurso")) null else dadosResultado.optString("valorAcumuladoProximoConcurso", null)
                )
            } else null

            // Unlike the top-level propagandasAtivas, which skips non-object entries with
            // mapNotNull, getJSONObject here throws on them.
            val midiasResultado: List<PropagandaItem> = cfg?.optJSONArray("midiasResultado")?.let { arr3 ->
                (0 until arr3.length()).map { ri ->
                    val m = arr3.getJSONObject(ri)
                    // A missing duracaoSeg defaults to 12 seconds, the same default used for
                    // propagandasAtivas.
                    PropagandaItem(
                        tipo = m.optString("tipo", "imagem"),
                        url = m.optString("url", ""),
                        duracaoSeg = m.optInt("duracaoSeg", 12)
                    )
                }
            } ?: emptyList()

            // This clock size (default 60) is separate from tamanhoPx (default 44) read above.
            val relogioTamanhoPx = cfg?.optInt("relogioTamanhoPx", 60) ?: 60
            val orientacaoMidia = cfg?.optString("orientacaoMidia", "auto") ?: "auto"

            // The arguments are positional. Adding or reordering a field in LayoutElemento or
            // LayoutElementoConfig needs the matching change to the order here, or values of the
            // same type will silently swap.
            LayoutElemento(
                elementoId, elementoTipo, elementoPosicao,
                tamanhoPx, encolherCantos,
                larguraFracao, xPct, yPct,
                larguraPct, alturaPct,
                raioBorda, bordaAtiva, bordaCor, bordaLargura, moldura, fundoTransparente, estiloCorFundo, estiloCorTexto, estiloOpacidade, estiloTamanhoFonte, estiloFormato, cantoRetoEncostado, balaoAtivo, balaoTipo, balaoLado, balaoPosicao, balaoTamanho,
                LayoutElementoConfig(relogioAtivo, relogioFormato, relogioEstilo, tickerAtivo, tickerVelocidade, tickerEstilo, tickerDirecao, tickerAlinhamento, configTickerItens, fonte, textoTitulo, textoSubtitulo, contagemDataAlvo, contagemLabel, qrConteudo, qrLegenda, webpageUrl, imagemUrl, imagemModo, listaTitulo, listaItens, fonteDados, tabelaTitulo, tabelaColunas, tabelaLinhas, resultadoClima, resultadoLoteria, midiasResultado, relogioTamanhoPx, orientacaoMidia)
            )
        }
    }

    // Propagandas ativas (top-level)
    val propagandas: List<PropagandaItem> = o.optJSONArray("propagandasAtivas")?.let { arr ->
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { obj ->
                PropagandaItem(
                    tipo = obj.optString("tipo", "imagem"),
                    url = obj.optString("url", ""),
                    duracaoSeg = obj.optInt("duracaoSeg", 12)
                )
            }
        }
    } ?: emptyList()

    // AdSense / AdMob config (top-level "ads")
    val ads = o.optJSONObject("ads")
    /**
     * For each ID, the result is null when "ads" is missing, when the key is missing, or when its
     * value is JSON null. takeIf returns null in the JSON null case, so optString never sees a
     * JSON null.
     */
    val adsConfig = AdsConfig(
        adsenseClientId = ads?.takeIf { !it.isNull("adsenseClientId") }?.optString("adsenseClientId", null),
        adsenseSlotId = ads?.takeIf { !it.isNull("adsenseSlotId") }?.optString("adsenseSlotId", null),
        admobAppId = ads?.takeIf { !it.isNull("admobAppId") }?.optString("admobAppId", null),
        admobAdUnitId = ads?.takeIf { !it.isNull("admobAdUnitId") }?.optString("admobAdUnitId", null)
    )

    // Layout fundo (background)
    val layoutFundo: LayoutFundo? = layoutObj?.optJSONObject("fundo")?.let { f ->
        LayoutFundo(
            tipo = f.optString("tipo", "cor"),
            cor = f.optString("cor", "#000000"),
            gradienteCor1 = f.optString("gradienteCor1", "#000000"),
            gradienteCor2 = f.optString("gradienteCor2", "#333333"),
            gradienteAngulo = f.optInt("gradienteAngulo", 135),
            imagemUrl = f.optString("imagemUrl", ""),
            videoUrl = f.optString("videoUrl", "")
        )
    }

    // Layout orientacao
    val layoutOrientacao = layoutObj?.optString("orientacao", "paisagem") ?: "paisagem"

    // Layout resolution
    val layoutLarguraTela = layoutObj?.optInt("larguraTela", 1920) ?: 1920
    /**
     * Width and height fall back separately, so a layout that gives only larguraTela still gets a
     * height of 1080.
     */
    val layoutAlturaTela = layoutObj?.optInt("alturaTela", 1080) ?: 1080

    /**
     * comando is null when the key is absent or JSON null. iniciarComSistema defaults to true and
     * ordemAleatoria to "nenhuma".
     */
    return PlaylistData(
        nome = o.optString("nome", ""),
        itens = itens,
        comando = if (o.isNull("comando")) null else o.optString("comando", null),
        barra = barra,
        layout = elementos,
        layoutFundo = layoutFundo,
        layoutOrientacao = layoutOrientacao,
        layoutLarguraTela = layoutLarguraTela,
        layoutAlturaTela = layoutAlturaTela,
        iniciarComSistema = o.optBoolean("iniciarComSistema", true),
        propagandasAtivas = propagandas,
        ads = adsConfig,
        ordemAleatoria = o.optString("ordemAleatoria", "nenhuma")
    )
}

/**
 * Uses the same field mapping and defaults as the bar's manchetes loop. Keep the two in step.
 */
private fun parseTickerItens(cfg: JSONObject?): List<BarraTickerItem> {
    // Returns early with an empty list when there is no config object or no tickerItens array.
    val arr = cfg?.optJSONArray("tickerItens") ?: return mutableListOf()
    val out = mutableListOf<BarraTickerItem>()
    for (i in 0 until arr.length()) {
        // Non-object entries are skipped, so the output can be shorter than the array.
        val t = arr.optJSONObject(i) ?: continue
        out.add(BarraTickerItem(
            tipo = t.optString("tipo", "noticia"),
            fonte = if (t.isNull("fonte")) null else t.optString("fonte", null),
            texto = t.optString("texto", ""),
            cor = if (t.isNull("cor")) null else t.optString("cor", null)
        ))
    }
    // The list is returned as a read-only List, although it was built as a mutable one.
    return out
}
