/*
 * Renders the account card in the settings list as a Material surface holding a title line, a
 * status line, a credit count and a set of full-width buttons chosen by sign-in state. All data
 * and callbacks arrive through the constructor, so the card keeps no state of its own. invoke only
 * reads these values and wires each button's click directly to the matching callback.
 */
package com.talvinix.callguard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talvinix.callguard.ui.looks.CallGuardLook

internal class DialerActivitySettingsScreenClosure2x2(
    private val look: CallGuardLook,
    private val isSignedIn: Boolean,
    private val signedInEmail: String?,
    private val accountStatusMessage: String?,
    private val liveCredits: Int,
    private val canOpenAccountPage: Boolean,
    private val onOpenAccountPage: () -> Unit,
    private val canOpenTopUpPage: Boolean,
    private val onOpenTopUpPage: () -> Unit,
    private val hasAdminAccess: Boolean,
    private val onOpenAdminPage: () -> Unit,
    private val isAccountSyncInProgress: Boolean,
    private val onSignOut: () -> Unit,
    private val onSignInWithGoogle: () -> Unit,
) {

    /**
     * The itemScope parameter is never read in the body; it only lets the card be called from
     * inside a lazy list item block.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The surface colour is the theme surface with cardSurfaceAlpha applied, and both
        // elevations come from CallGuardLook unchanged.
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface.copy(alpha = look.cardSurfaceAlpha),
            tonalElevation = look.cardTonalElevation,
            shadowElevation = look.cardShadowElevation,
            border = if (look.cardBorderAlpha > 0f) {
                // A border is built only when cardBorderAlpha is above zero; at 0f or below, the
                // surface gets null and so has no border at all.
                BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = look.cardBorderAlpha))
            } else {
                null
            },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // When signed in, the title is the email, and a null email shows as an empty line
                // rather than removing the Text; when signed out, it shows a sign-in prompt.
                Text(
                    text = if (isSignedIn) signedInEmail.orEmpty() else "Sign in with Google before live testing",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A non-null accountStatusMessage always wins, and the elvis falls back to the
                // sign-in-dependent default text only when it is null.
                Text(
                    text = accountStatusMessage ?: if (isSignedIn) {
                        "Credits are managed on the website and cached on this phone for AI mode."
                    } else {
                        "This app now expects a real CallGuard account instead of local demo access."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The count shows in both states, so a signed-out user still sees a line such as
                // "0 live credits".
                Text(
                    text = "$liveCredits live credits",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                )
                if (isSignedIn) {
                    // Each of the three link buttons has its own flag, so a signed-in card shows
                    // anywhere from zero to three of them above Sign out, and sync progress does
                    // not disable any of them.
                    if (canOpenAccountPage) {
                        FilledTonalButton(
                            onClick = onOpenAccountPage,
                            modifier = Modifier.fillMaxWidth(),
                            shape = CircleShape,
                        ) {
                            Text("Account dashboard")
                        }
                    }
                    if (canOpenTopUpPage) {
                        FilledTonalButton(
                            onClick = onOpenTopUpPage,
                            modifier = Modifier.fillMaxWidth(),
                            shape = CircleShape,
                        ) {
                            Text("Top up")
                        }
                    }
                    if (hasAdminAccess) {
                        FilledTonalButton(
                            onClick = onOpenAdminPage,
                            modifier = Modifier.fillMaxWidth(),
                            shape = CircleShape,
                        ) {
                            Text("Admin page")
                        }
                    }
                    // Sign out is disabled while an account sync runs, unlike the link buttons
                    // above it.
                    Button(
                        onClick = onSignOut,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isAccountSyncInProgress,
                        shape = CircleShape,
                    ) {
                        Text("Sign out")
                    }
                } else {
                    // The label comes from DialerActivitySettingsScreenClosure2x2x1x1x1, which is
                    // given the sync flag and then invoked with the button's RowScope as this.
                    Button(
                        onClick = onSignInWithGoogle,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isAccountSyncInProgress,
                        shape = CircleShape,
                        content = { DialerActivitySettingsScreenClosure2x2x1x1x1(isAccountSyncInProgress)(this) },
                    )
                }
            }
        }
    }
}
