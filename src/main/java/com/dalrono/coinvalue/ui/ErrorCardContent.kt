/*
 * Lays out one coin error as a padded row: a 56 dp illustration, a name-and-description column
 * that fills the remaining width, and an optional range label in GoldLight. Whether that label
 * appears depends on both the caller's denomination filter and what vm.seed.errorRange returns for
 * this error.
 */
package com.dalrono.coinvalue.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalrono.coinvalue.AppViewModel
import com.dalrono.coinvalue.data.CoinError

// Card body for one error: illustration, name, description and, when a denomination is selected, its value range.
@Composable
internal fun ColumnScope.ErrorCardContent(
    e: CoinError,
    denomFilter: String?,
    vm: AppViewModel,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ErrorIllustration(e.illustration, Modifier.size(56.dp))
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives this column all the width left after the illustration, spacer and range
        // label, which pushes the label to the row's end.
        Column(Modifier.weight(1f)) {
            Text(e.name, fontWeight = FontWeight.SemiBold)
            Text(
                e.description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
            )
        }
        // A null filter skips the lookup entirely, and a null result from errorRange also hides
        // the label.
        val range = denomFilter?.let { vm.seed.errorRange(e, it) }
        if (range != null) {
            Text(
                text = rangeText(range.first, range.second),
                color = GoldLight,
            )
        }
    }
}
