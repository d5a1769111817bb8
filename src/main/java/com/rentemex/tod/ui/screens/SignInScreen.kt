package com.rentemex.tod.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.rentemex.tod.data.AuthUiState
import com.rentemex.tod.data.isValidInviteCodeFormat
import com.rentemex.tod.ui.theme.TodColors
import com.rentemex.tod.ui.viewmodel.TodViewModel

/**
 * Sign-in: a demo button when no Portal is configured, otherwise the one-time-code form (with an
 * optional invite code for a first-time join) and the password form. Any successful sign-in,
 * demo or Portal, ends in AuthUiState.SignedIn, and that hands over through onDemoSignedIn.
 */
@Composable
fun SignInScreen(viewModel: TodViewModel, onDemoSignedIn: () -> Unit) {
    val authState by viewModel.authState.collectAsState()
    val authNotice by viewModel.authNotice.collectAsState()

    LaunchedEffect(authState) {
        if (authState is AuthUiState.SignedIn) onDemoSignedIn()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("TODD", style = MaterialTheme.typography.displayLarge, color = TodColors.Electric)
        Text("Time Of Dinner Details", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))

        if (authState is AuthUiState.NotConfigured) {
            Text(
                "No Portal is configured for this app, so there is no account to sign in to. " +
                    "You can try TODD with demo data that lives only on this device.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            TodButton("Try the demo", { viewModel.demoSignIn() }, Modifier.fillMaxWidth())
        } else {
            SignInForm(viewModel, authState, authNotice)
        }
    }
}

@Composable
private fun SignInForm(viewModel: TodViewModel, state: AuthUiState, authNotice: String?) {
    var contact by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var inviteError by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Column {
        OutlinedTextField(
            value = contact,
            onValueChange = { contact = it },
            label = { Text("Email or phone") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        SectionTitle("Sign in with a code")
        OutlinedTextField(
            value = displayName,
            onValueChange = { displayName = it },
            label = { Text("Display name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = inviteCode,
            onValueChange = { inviteCode = it; inviteError = null },
            label = { Text("Invite code (first time only)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        inviteError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(8.dp))
        TodButton(
            "Send code",
            {
                // A blank invite code means an existing member signing in; a filled one must
                // have the right shape before anything is sent.
                val invite = inviteCode.trim()
                if (invite.isNotEmpty() && !isValidInviteCodeFormat(invite)) {
                    inviteError = "That invite code doesn't look right: use 4 or more letters, digits or dashes."
                } else {
                    viewModel.requestCode(contact.trim(), displayName.trim(), invite.ifEmpty { null })
                }
            },
            Modifier.fillMaxWidth(),
        )

        if (state is AuthUiState.CodeSent || state is AuthUiState.Verifying || state is AuthUiState.CodeError) {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text("Code") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            TodButton("Verify", { viewModel.verifyCode(code.trim()) }, Modifier.fillMaxWidth())
        }
        when (state) {
            is AuthUiState.SendingCode -> Text("Sending code…", style = MaterialTheme.typography.bodyMedium)
            is AuthUiState.Verifying -> Text("Checking…", style = MaterialTheme.typography.bodyMedium)
            is AuthUiState.CodeError -> Text(state.message, color = MaterialTheme.colorScheme.error)
            is AuthUiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            else -> {}
        }

        SectionTitle("Or sign in with a password")
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        TodButton("Sign in", { viewModel.signInWithPassword(contact.trim(), password) }, Modifier.fillMaxWidth())
        TextButton(onClick = { viewModel.requestPasswordReset(contact.trim()) }) { Text("Forgot password?") }
        authNotice?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}
