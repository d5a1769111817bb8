package com.rentemex.tod.ui.viewmodel

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

/**
 * Run a repo call in the ViewModel's scope, landing failure in [_repoError]
 * instead of crashing.
 */
internal fun TodViewModel.launchRepo(block: suspend () -> Unit) {
    viewModelScope.launch {
        // Any Throwable from block is caught; a null message falls back to the connection text.
        runCatching {
            block()
        }.onFailure { error ->
            _repoError.value = error.message
                ?: "Couldn't reach the Portal. Check your connection and try again."
        }
    }
}
