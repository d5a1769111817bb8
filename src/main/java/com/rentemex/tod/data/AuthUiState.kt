package com.rentemex.tod.data

/**
 * Sealed, so every `when` over it must handle each state.
 */
sealed class AuthUiState {
    data object NotConfigured : AuthUiState()
    data object Idle : AuthUiState()
    data object SendingCode : AuthUiState()
    data object Verifying : AuthUiState()
    data object SigningOut : AuthUiState()
    /** Code request completed — UI should show the code entry screen. */
    data object CodeSent : AuthUiState()
    /** Code verification succeeded; carries the new session. */
    data class SignedIn(val session: PortalSession) : AuthUiState()
    /** Failure specific to the code flow, with a message for the user. */
    data class CodeError(val message: String) : AuthUiState()
    /**
     * General failure, distinct from CodeError, which is limited to the code flow.
     */
    data class Error(val message: String) : AuthUiState()
}
