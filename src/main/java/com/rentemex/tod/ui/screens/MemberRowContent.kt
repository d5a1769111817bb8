/*
 * Renders one member as a padded row with an avatar, then name and role, then a Remove button. The
 * button appears only when the viewer can manage guests and the row is not their own. The row
 * keeps no state of its own, and a removal request goes through the caller's shared confirmRemove
 * state.
 */
package com.rentemex.tod.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentemex.tod.data.Member
import com.rentemex.tod.ui.viewmodel.TodViewModel

internal class MemberRowContent(
    private val member: Member,
    private val viewModel: TodViewModel,
    private val confirmRemove: MutableState<Member?>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MemberAvatar(member = member)
            // Weight 1f gives the text column the width the avatar and button leave free, which
            // pushes the button to the row's end.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(member.name, style = MaterialTheme.typography.titleMedium)
                // The role's enum name is lowercased and then its first letter is uppercased, so
                // ADMIN shows as Admin.
                Text(member.role.name.lowercase().replaceFirstChar { it.uppercase() })
            }
            // Guest managers may remove anyone except themselves
            if (viewModel.canManageGuests && member.id != viewModel.myId) {
                // Keyed on member, so recomposition reuses the same click action until the row's
                // member changes.
                val onClick = remember(member) { ConfirmRemoveAction(member, confirmRemove) }
                TextButton(onClick = onClick) {
                    Text("Remove")
                }
            }
        }
    }
}
