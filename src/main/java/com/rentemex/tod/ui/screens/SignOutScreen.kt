/*
 * Shows a sign-out confirmation that reads the auth state and display name from TodViewModel as
 * Compose state and keeps the chosen SignOutScope in local remembered state, starting at
 * THIS_DEVICE. The two SignOutOption cards read and set that one value, and the primary button
 * passes it to viewModel.signOut. While authState is SigningOut, the cards stop taking clicks and
 * a spinner replaces the buttons. Cancel calls only the caller's onCancel and never touches the
 * view model. The choice is held with remember, so it resets if the composable leaves composition
 * or the activity is recreated.
 */
package com.rentemex.tod.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.rentemex.tod.data.AuthUiState
import com.rentemex.tod.data.SignOutScope
import com.rentemex.tod.ui.theme.TodColors
import com.rentemex.tod.ui.viewmodel.TodViewModel

// Voluntary sign-out confirmation: the user picks whether to end the session
// on this device only or everywhere.
@Composable
fun SignOutScreen(viewModel: TodViewModel, onCancel: () -> Unit) {
    // Collecting as state makes the screen recompose on each auth change, which is what moves it
    // between the idle and in-progress layouts.
    val authState by viewModel.authState.collectAsState()
    val myName by viewModel.myName.collectAsState()
    // Default to the safe "this device only" option.
    var scope by remember { mutableStateOf(SignOutScope.THIS_DEVICE) }
    // Recomputed on every recomposition, so any state other than SigningOut, such as a failure,
    // turns the controls back on.
    val signingOut = authState is AuthUiState.SigningOut

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TodColors.Ice)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Text("TODD", style = MaterialTheme.typography.displayMedium, color = TodColors.Electric)
        Text("Sign out?", style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // When no name is known, this line is left out entirely rather than showing an empty name.
        myName?.let {
            Text(
                "You're signed in as $it.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        Text(
            "Your events, RSVPs, claims and chats are all saved on the Portal — " +
                "signing out only ends the session on the device(s) you pick below. Nothing is deleted.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))

        // Both cards derive selected from the single scope value, so exactly one is marked at a
        // time and they act as a radio group. Passing enabled = !signingOut stops the user from
        // changing scope after the request has started.
        SignOutOption(
            selected = scope == SignOutScope.THIS_DEVICE,
            onSelect = { scope = SignOutScope.THIS_DEVICE },
            title = "This device only",
            badge = "Recommended",
            body = "Sign out on this phone. The web companion and any other device stay signed in.",
            enabled = !signingOut,
        )
        Spacer(Modifier.height(12.dp))
        SignOutOption(
            selected = scope == SignOutScope.EVERYWHERE,
            onSelect = { scope = SignOutScope.EVERYWHERE },
            title = "Everywhere",
            badge = "All devices",
            body = "Sign out on this phone, on the web, and on every other device at once. " +
                "Use this if a device is lost, or you want a clean break everywhere.",
            enabled = !signingOut,
        )
        Spacer(Modifier.height(24.dp))

        // Swapping both buttons for the spinner means signOut cannot be fired a second time and
        // cancel is unavailable while the request is in flight.
        if (signingOut) {
            CircularProgressIndicator(color = TodColors.Electric)
            Spacer(Modifier.height(12.dp))
            Text("Signing out…", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // The label and the argument to signOut both read scope from the same recomposition,
            // so the text on the button always matches the scope that is sent.
            TodButton(
                if (scope == SignOutScope.EVERYWHERE) "Sign out everywhere" else "Sign out on this device",
                { viewModel.signOut(scope) },
                Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            TodGhostButton("Stay signed in", onCancel)
            Spacer(Modifier.height(12.dp))
            // The hint follows the selected scope. With EVERYWHERE the user is told an invite code
            // or password is needed, otherwise that they can sign in again with email or phone
            // plus password.
            Text(
                if (scope == SignOutScope.EVERYWHERE)
                    "You'll need your invite code or password to sign back in."
                else
                    "You can sign back in anytime with your email or phone + password.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Stateless card that shows selection only through its parameters. The caller owns the selected
 * value and changes it through onSelect.
 */
@Composable
private fun SignOutOption(
    selected: Boolean,
    onSelect: () -> Unit,
    title: String,
    badge: String,
    body: String,
    enabled: Boolean,
) {
    // Clip comes before background and clickable so the fill and the ripple follow the 24dp
    // corners. Padding comes last, so the whole card, padding included, is the tap target. A
    // selected card gets a SkyTint fill with a 2dp Electric border, an unselected one white with a
    // 1dp Line border.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(if (selected) TodColors.SkyTint else Color.White)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) TodColors.Electric else TodColors.Line,
                RoundedCornerShape(24.dp),
            )
            .clickable(enabled = enabled, onClick = onSelect)
            .padding(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Radio-style indicator.
        Box(
            Modifier
                .padding(top = 2.dp)
                .size(22.dp)
                .clip(RoundedCornerShape(11.dp))
                .border(2.dp, if (selected) TodColors.Electric else TodColors.Muted, RoundedCornerShape(11.dp))
                .background(if (selected) TodColors.Electric else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // Each corner radius is half its box size, 11 for 22dp and 5 for 10dp, which makes
            // both shapes circles. The white dot sits inside the filled ring only when selected.
            if (selected) {
                Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(Color.White))
            }
        }
        Column(Modifier.padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                // Padding before clip leaves an 8dp gap outside the pill. Padding after background
                // sits inside the tinted area.
                Box(
                    Modifier
                        .padding(start = 8.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(TodColors.Mist)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    // uppercase() ignores the device locale, so "Recommended" always becomes
                    // "RECOMMENDED".
                    Text(badge.uppercase(), style = MaterialTheme.typography.labelSmall, color = TodColors.Electric)
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
