/*
 * Fetches a ResultadoBusca for a server and token by delegating to playlistClient.buscar.
 */
package com.nortevel.tvbox

internal fun MainActivity.buscarResultado(servidor: String, token: String): ResultadoBusca =
    playlistClient.buscar(servidor, token)
