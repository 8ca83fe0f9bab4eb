/*
 * The call screen CallActivity shows: the caller, call state, spam verdict and handoff status over
 * the incoming-call wallpaper, the incoming actions while the call rings, then the in-call
 * controls, the dialpad, an AI action while the AI leg still needs it (or, with "Show AI handoff
 * actions" on, while no handoff runs), and End call. Sizes, corners and colours come
 * from the current CallGuardLook.
 */
package com.talvinix.callguard.ui.screen

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talvinix.callguard.telecom.ActiveCallUiState
import com.talvinix.callguard.ui.looks.LocalCallGuardLook
import com.talvinix.callguard.ui.looks.wallpaperShadowScrim
import com.talvinix.callguard.ui.looks.wallpaperTintScrim
import java.io.File

/**
 * Holds only two pieces of its own state, the decoded wallpaper and the dialpad visibility.
 * Everything else comes from state, and each tap goes back out through a callback, so CallActivity
 * decides what a tap does. showAiHandoffAction can only add the AI button and never hides one an
 * AI leg needs.
 */
@Composable
fun ActiveCallScreen(
    state: ActiveCallUiState,
    incomingCallBackgroundImagePath: String,
    showAiHandoffAction: Boolean,
    onAccept: () -> Unit,
    onIgnore: () -> Unit,
    onAnswerWithAi: () -> Unit,
    onIgnoreWithAi: () -> Unit,
    onLetAiContinue: () -> Unit,
    onDisconnect: () -> Unit,
    onToggleMute: (Boolean) -> Unit,
    onToggleSpeaker: (Boolean) -> Unit,
    onShowAudioRoutes: () -> Unit,
    onVideoCall: () -> Unit,
    onMergeCalls: () -> Unit,
    onAddCall: () -> Unit,
    onDialpadTone: (Char) -> Unit,
) {
    val look = LocalCallGuardLook.current
    val colors = MaterialTheme.colorScheme
    // Decoded once per path, and only when the file is there.
    val wallpaper = remember(incomingCallBackgroundImagePath) {
        // Decoding is skipped for a blank path or a path that isn't an existing file. decodeFile
        // returns null for a file it can't decode, so in all these cases wallpaper is null and the
        // plain background is drawn.
        File(incomingCallBackgroundImagePath).takeIf { incomingCallBackgroundImagePath.isNotBlank() && it.isFile }
            ?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
    }
    // Dialpad visibility starts from DialpadStateInit and lives across recompositions. The same
    // state goes to KeypadCallControl, and the dialpad rows read it.
    val showDialpad = remember(calculation = DialpadStateInit)
    Box(Modifier.fillMaxSize().background(look.callScreenGradient?.let { Brush.verticalGradient(it) } ?: SolidColor(colors.background))) {
        if (wallpaper != null) {
            Image(wallpaper, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The shadow scrim and then the tint scrim are drawn over the cropped image in that
            // order, each box covering what came before it.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(look.wallpaperShadowScrim())))
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(look.wallpaperTintScrim(colors.background, colors.primaryContainer))))
        }
        // Text and icons default to white over a wallpaper and to onBackground over the plain
        // background, and the buttons set their own colours.
        CompositionLocalProvider(LocalContentColor provides if (wallpaper != null) Color.White else colors.onBackground) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = look.screenHorizontalPadding, vertical = look.sectionSpacing),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(look.sectionSpacing),
            ) {
                // A null contact name puts the number in the headline, while a non-blank name
                // shows the number on a second line underneath.
                Text(state.contactName ?: state.phoneNumber, style = MaterialTheme.typography.headlineMedium)
                if (!state.contactName.isNullOrBlank()) Text(state.phoneNumber)
                Text(state.callStateLabel)
                // A label of "Likely spam" with score 87 reads "Likely spam (score 87)", and a
                // null score shows the label alone.
                if (state.spamLabel.isNotBlank()) Text(state.spamScore?.let { "${state.spamLabel} (score $it)" } ?: state.spamLabel)
                if (state.handoffStatus.isNotBlank()) Text(state.handoffStatus, textAlign = TextAlign.Center)
                // Ignore sits to the left of Answer. Answer with AI stays visible but is disabled
                // whenever a handoff is already in progress.
                if (state.canAnswer) {
                    Row(horizontalArrangement = Arrangement.spacedBy(look.incomingActionSpacing)) {
                        CallActionButton("Ignore", CallActionIcons.ignoreIcon, colors.secondaryContainer, onIgnore)
                        CallActionButton("Answer", CallActionIcons.answerIcon, colors.primary, onAccept)
                    }
                    AiActionButton("Answer with AI", !state.isHandoffInProgress, onAnswerWithAi)
                }
                // Shown on canReject alone, so it can appear without the Answer row above it.
                if (state.canReject) AiActionButton("Ignore with AI", !state.isHandoffInProgress, onIgnoreWithAi)
                // Everything in this block, End call included, shows only while canDisconnect
                // holds. A state that can neither answer, reject nor disconnect shows just the
                // text lines.
                if (state.canDisconnect) {
                    Row(horizontalArrangement = Arrangement.spacedBy(look.incomingActionSpacing)) {
                        // Each expression yields a callable control, and the trailing () runs it
                        // in place to draw it into this row.
                        MuteCallControl(state, onToggleMute)()
                        SpeakerCallControl(state, onToggleSpeaker)()
                        BluetoothCallControl(state, onShowAudioRoutes)()
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(look.incomingActionSpacing)) {
                        KeypadCallControl(state, showDialpad)()
                        VideoCallControl(state, onVideoCall)()
                        MergeOrAddCallControls(state, onMergeCalls, onAddCall)()
                    }
                    if (showDialpad.value) {
                        // Each string is one row and each character one key, so "*0#" gives the
                        // keys *, 0 and #. Every key's click handler is built with its own digit.
                        for (keys in listOf("123", "456", "789", "*0#")) {
                            Row(horizontalArrangement = Arrangement.spacedBy(look.keypadKeyGap)) {
                                for (digit in keys) {
                                    Button(
                                        onClick = DialpadKeyClick(onDialpadTone, digit),
                                        modifier = Modifier.size(look.inCallDialpadKeySize),
                                        shape = CircleShape,
                                        contentPadding = PaddingValues(0.dp),
                                    ) { DialpadKeyLabel(digit)(this) }
                                }
                            }
                        }
                    }
                    // handleAiAction merges an AI leg that can be merged, dials the AI number again
                    // while no AI leg exists, or else hands the call to AI; the running handoff flow
                    // does all of them itself.
                    val aiLegNeeded = state.canMergeAiParticipant || (state.telephonyTargetNumber.isNotBlank() && !state.hasAiParticipantCall)
                    // Hidden while a handoff runs or a conference is live. Otherwise it shows when
                    // an AI leg is needed or the setting is on. For example, with no AI
                    // participant and telephonyTargetNumber "+15550100200", aiLegNeeded is true
                    // and the button shows even with the setting off.
                    if (!state.isHandoffInProgress && !state.isConferenceLive && (aiLegNeeded || showAiHandoffAction)) {
                        // An existing AI participant call wins: with one, the label is "Let AI
                        // continue" even when a merge is possible. A needed leg without one reads
                        // "Call AI line", and only the setting on its own reaches "Transfer to
                        // AI".
                        val label = when {
                            state.hasAiParticipantCall -> "Let AI continue"
                            aiLegNeeded -> "Call AI line"
                            else -> "Transfer to AI"
                        }
                        // All three labels share onLetAiContinue. The button is always enabled
                        // because the in-progress case was already excluded above.
                        AiActionButton(label, true, onLetAiContinue)
                    }
                    // Within this block End call always comes last, in the error colour.
                    CallActionButton("End call", CallActionIcons.endCallIcon, colors.error, onDisconnect)
                }
            }
        }
    }
}

@Composable
private fun CallActionButton(label: String, icon: @Composable () -> Unit, containerColor: Color, onClick: () -> Unit) {
    // contentColorFor gives the matching on-colour for a theme colour. Each caller passes
    // secondaryContainer, primary or error, so the button's content colour is that on-colour
    // rather than the white used over a wallpaper.
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(LocalCallGuardLook.current.cornerLarge),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColorFor(containerColor)),
    ) {
        icon()
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

@Composable
private fun AiActionButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    val look = LocalCallGuardLook.current
    // Fills the width at the look's AI button height, and Material's disabled colours apply when
    // enabled is false.
    FilledTonalButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(look.incomingAiButtonHeight),
        shape = RoundedCornerShape(look.cornerLarge),
    ) { Text(label) }
}

/**
 * One in-call control: its symbol above its label. enabled marks the control as on (muted,
 * speaker in use...), and canUseControl decides whether it can be tapped.
 */
@Composable
internal fun NativeCallControlButton(
    label: String,
    symbol: ImageVector,
    enabled: Boolean = false,
    canUseControl: Boolean,
    onToggle: () -> Unit,
) {
    val look = LocalCallGuardLook.current
    // An on control gets primary and an off one gets surfaceVariant, each with its matching
    // content colour. A muted, tappable control, for example, shows primary at full opacity.
    val container = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    Surface(
        onClick = onToggle,
        enabled = canUseControl,
        modifier = Modifier.widthIn(min = look.callControlButtonSize).alpha(if (canUseControl) 1f else 0.4f),
        shape = RoundedCornerShape(look.inCallTrayCornerRadius),
        color = container,
        contentColor = contentColorFor(container),
    ) {
        Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(symbol, contentDescription = null)
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * A plain action control: enabled decides whether it can be tapped.
 */
@Composable
internal fun SymbolCallControlButton(symbol: ImageVector, label: String, enabled: Boolean, onToggle: () -> Unit) {
    // enabled here becomes canUseControl, and NativeCallControlButton's own enabled stays false.
    // These controls therefore always use the off colour, and only whether they can be tapped
    // changes.
    NativeCallControlButton(label = label, symbol = symbol, canUseControl = enabled, onToggle = onToggle)
}
