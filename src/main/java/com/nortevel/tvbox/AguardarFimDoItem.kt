package com.nortevel.tvbox

import kotlinx.coroutines.CompletableDeferred

/** Suspende até o fim do item atual (conclusão do deferred). */
private suspend fun aguardarFimDoItem(deferred: CompletableDeferred<Unit>) = deferred.await()
