/*
 * Builds a lazy-list item lambda that renders a callback summary as a themed card with a title, a
 * metadata line, the summary body, optional callback actions and at most one status line. The
 * card's surface alpha, elevations and border come from the supplied CallGuardLook. Which actions
 * and which status appear depends on the two capability flags, isActionRunning and the record's
 * stale check and candidate status.
 */
package com.talvinix.callguard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talvinix.callguard.data.handoff.AiCallSummaryRecord
import com.talvinix.callguard.ui.looks.CallGuardLook

// Lazy list item showing the summary card with its callback actions and status.
internal fun DialerActivitySummaryDetailCardClosure1x2(
    look: CallGuardLook,
    title: String,
    summary: AiCallSummaryRecord,
    summaryText: String,
    canAiCallback: Boolean,
    canCallBack: Boolean,
    isActionRunning: Boolean,
    onStartAiCallback: () -> Unit,
    onCallNormally: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    val shape = MaterialTheme.shapes.large
    val borderStroke =
        if (look.cardBorderAlpha > 0f) {
            // A positive border alpha gives a 1 dp outline at that opacity, so 0.3 draws the
            // outline at 30%.
            BorderStroke(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = look.cardBorderAlpha),
            )
        } else {
            // At alpha 0 or below, a null border makes Surface draw no stroke at all, rather than
            // an invisible one.
            null
        }
    Surface(
        shape = shape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = look.cardSurfaceAlpha),
        tonalElevation = look.cardTonalElevation,
        shadowElevation = look.cardShadowElevation,
        border = borderStroke,
    ) {
        // Children stack with 10 dp gaps inside 16 dp padding and span the full card width.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = title,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            // The metadata line comes from the whole record through buildSummaryMetadata,
            // independent of summaryText.
            Text(
                text = buildSummaryMetadata(summary),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = summaryText,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            // This outer guard keeps the Row out of the layout when neither action applies, so no
            // empty spaced row is added.
            if (canAiCallback || canCallBack) {
                if (canAiCallback) {
                    // orEmpty turns a null candidate number into nothing after the colon, so the
                    // label still appears.
                    Text(
                        text = "Callback number found: ${summary.callbackCandidateNumber.orEmpty()}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each action is a button followed by its label, so with both flags true four
                    // children share one row with 18 dp gaps.
                    if (canAiCallback) {
                        // The button receives !isActionRunning as its first argument, and the
                        // label below switches to progress wording while the flag is true.
                        AiCallbackLogoButton(
                            !isActionRunning,
                            onStartAiCallback,
                        )
                        Text(
                            text = if (isActionRunning) "Starting AI callback…" else "AI callback",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    if (canCallBack) {
                        // The normal callback has no running state, so its label never changes.
                        StandardCallbackButton(onCallNormally)
                        Text(
                            text = "Call back",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }
            // Status branches are exclusive and tested in order, so a stale record shows only the
            // stale notice even when its status is "callback_started".
            if (summary.isStaleCallback()) {
                Text(
                    text = "Stale",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The expiry wording is a fixed string and is not computed from the record.
                Text(
                    text = "The AI callback window expired after 4 hours.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (summary.callbackCandidateStatus.equals("callback_started", ignoreCase = true)) {
                // The comparison ignores case, so "CALLBACK_STARTED" also matches. Any status
                // other than the two listed shows no status line.
                Text(
                    text = "AI callback already started.",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            } else if (summary.callbackCandidateStatus.equals("ignored", ignoreCase = true)) {
                // An ignored callback uses the muted variant colour, while primary marks started
                // and error marks stale.
                Text(
                    text = "Callback ignored.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
