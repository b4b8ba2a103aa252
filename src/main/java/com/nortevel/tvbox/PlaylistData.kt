/*
 * Holds one parsed playlist with its media items, layout, screen size, ad settings and flags;
 * PlaylistClient returns it both from fresh fetches and from the local cache.
 */
package com.nortevel.tvbox

data class PlaylistData(
    val nome: String,
    val itens: List<MediaItemData>,
    val comando: String?,
    val barra: BarraInfo,
    val layout: List<LayoutElemento>?,
    val layoutFundo: LayoutFundo?,
    val layoutOrientacao: String,
    val layoutLarguraTela: Int,
    val layoutAlturaTela: Int,
    val iniciarComSistema: Boolean,
    val propagandasAtivas: List<PropagandaItem>,
    val ads: AdsConfig,
    val ordemAleatoria: String,
)
