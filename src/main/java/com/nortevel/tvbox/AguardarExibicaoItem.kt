/*
 * Suspends the caller until the given deferred is completed elsewhere.
 */
package com.nortevel.tvbox

import kotlinx.coroutines.CompletableDeferred

suspend fun aguardarExibicaoItem(deferred: CompletableDeferred<Unit>) = deferred.await()
