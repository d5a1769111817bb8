/*
 * Builds the header content of the members screen inside a lazy list item. It shows the title and
 * signed-in name, then a profile photo card, two cards that take no parameters, and the quiet
 * hours editor. For users allowed to manage guests it adds the guest section, the newest invite
 * code and the pending invites. It ends with the roster heading. All state comes in through the
 * constructor from the caller, so the same values are shared with the composables this class hands
 * them to.
 */
package com.rentemex.tod.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentemex.tod.data.Member
import com.rentemex.tod.ui.theme.TodColors
import com.rentemex.tod.ui.viewmodel.GuestInvite
import com.rentemex.tod.ui.viewmodel.TodViewModel

/**
 * Holds no state of its own. Each State is read during composition, so a change to any of them
 * recomposes this content.
 */
internal class MembersScreenItemContent(
    private val viewModel: TodViewModel,
    private val myName: State<String?>,
    private val myMember: Member?,
    private val pickMyPhoto: ManagedActivityResultLauncher<String, Uri?>,
    private val quietHours: State<Pair<String, String>?>,
    private val quietStart: MutableState<String>,
    private val quietEnd: MutableState<String>,
    private val quietError: MutableState<String?>,
    private val showAddGuest: MutableState<Boolean>,
    private val lastInviteCode: MutableState<String?>,
    private val invites: State<List<GuestInvite>>,
    private val members: State<List<Member>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        TodEyebrow("Time Of Dinner Details")
        Text("Members", color = TodColors.Electric, style = MaterialTheme.typography.displayMedium)
        // The line is left out entirely while the name is null.
        myName.value?.let { Text("Signed in as $it", style = MaterialTheme.typography.bodyMedium) }
        Spacer(Modifier.height(8.dp))

        // Own profile photo.
        TodCard {
            MyPhotoContent(myMember, viewModel, myName, pickMyPhoto)
        }

        // Static cards that capture no state.
        TodCard {
            BirthdayContent()
        }

        TodCard {
            NotificationsContent()
        }

        // Quiet hours.
        TodCard {
            // Start, end and error are passed as MutableState, so the quiet hours content can
            // write back into the caller's fields.
            MembersQuietHoursContent(quietHours, quietStart, quietEnd, quietError, viewModel)
        }

        // The whole guest section, including the invite list, appears only when the view model
        // reports the user can manage guests.
        if (viewModel.canManageGuests) {
            SectionTitle("Guests")
            Text(
                "Admins add guests with an invite code and remove guests when needed. Removing is " +
                "confirmed first — it frees up their claimed dishes and drops their RSVP.",
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(8.dp))
            // Only sets the flag to true; nothing in this class sets it back.
            TodButton("＋  Add a guest", { showAddGuest.value = true })
            // The invite code card appears only while a code is stored, so setting it to null
            // hides the card.
            lastInviteCode.value?.let { code ->
                Spacer(Modifier.height(8.dp))
                // The most recently generated invite code.
                Card(
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = TodColors.SkyTint)
                ) {
                    InviteCodeContent(code)
                }
            }
            // The count comes from the list size, so three pending invites show "Invites waiting
            // (3)".
            if (invites.value.isNotEmpty()) {
                SectionTitle("Invites waiting (${invites.value.size})")
                invites.value.forEach { inv ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "${inv.name} — ${inv.code}",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            inv.contact,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }

        // Only the heading and count are drawn here; the member rows themselves are not rendered
        // by this method.
        SectionTitle("Everyone in the group (${members.value.size})")
        // The placeholder appears only when the list is empty, in which case the heading reads
        // "(0)".
        if (members.value.isEmpty()) EmptyState("No members yet. The roster fills in as friends join with the invite code.")
    }
}
