/*
 * Shows one category's name as text in a row. It reads the shared selected-category state while
 * composing, so the label's colour updates whenever that state changes.
 */
package com.rentemex.tod.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentemex.tod.data.BringCategory

// Category button label; highlighted when it is the currently selected category.
@Composable
internal fun RowScope.AddItemDialogCategoryLabel(
    category: BringCategory,
    selectedCategory: MutableState<BringCategory>
) {
    // The name is lowercased and then its first character is uppercased, so "FRESH" becomes
    // "Fresh". Underscores and later capitals are not restored.
    Text(
        text = category.name.lowercase().replaceFirstChar { it.uppercase() },
        color = if (selectedCategory.value == category) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
    )
}
