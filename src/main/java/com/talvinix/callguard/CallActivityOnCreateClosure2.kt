/*
 * Builds the call activity's Compose content. It collects ActiveCallManager's UI state with
 * lifecycle awareness, runs an effect tied to visibility, and renders ActiveCallScreen in a theme
 * chosen from the stored look id. Screen actions go either to handler objects or to inline lambdas
 * that call the activity or ActiveCallManager. Failed mute or speaker requests show a long Toast.
 */
package com.talvinix.callguard

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talvinix.callguard.telecom.ActiveCallManager
import com.talvinix.callguard.ui.looks.CallGuardLooks
import com.talvinix.callguard.ui.screen.ActiveCallScreen
import com.talvinix.callguard.ui.theme.CallGuardTheme

internal class CallActivityOnCreateClosure2(
    private val app: CallGuardApplication,
    private val activity: CallActivity
) {
    @Composable
    operator fun invoke() {
        // Handlers get the State object, not its value, so they can read the current state when
        // they are invoked.
        val uiStateHolder = ActiveCallManager.uiState.collectAsStateWithLifecycle()
        val uiState by uiStateHolder
        // remember keeps this flag across recompositions; it starts false and is shared with the
        // visibility effect.
        val hasSeenCall = remember { mutableStateOf(false) }

        // Only isVisible is a key, so the block is cancelled and relaunched when visibility
        // changes, not on other recompositions.
        LaunchedEffect(
            uiState.isVisible,
            CallActivityOnCreateClosure2x1(activity, uiStateHolder, hasSeenCall),
        )

        CallGuardTheme(
            look = CallGuardLooks.findById(
                app.container.appPreferences.selectedUiLookId,
            ),
        ) {
            ActiveCallScreen(
                state = uiState,
                incomingCallBackgroundImagePath = app.container.appPreferences.incomingCallBackgroundImagePath,
                showAiHandoffAction = app.container.appPreferences.aiAssistEnabled,
                onAccept = CallActivityOnCreateClosure2x2x1(app, uiStateHolder),
                onIgnore = CallActivityOnCreateClosure2x2x2(app, activity, uiStateHolder),
                onAnswerWithAi = CallActivityOnCreateClosure2x2x3(activity, app, uiStateHolder),
                onIgnoreWithAi = CallActivityOnCreateClosure2x2x4(activity, app, uiStateHolder),
                onLetAiContinue = { activity.handleAiAction(app, uiState, false) },
                onDisconnect = { activity.handleDisconnect(app, uiState) },
                onToggleMute = { enabled ->
                    val shouldReapplySpeaker = uiState.isSpeakerOn
                    val muteApplied = ActiveCallManager.requestMute(enabled)
                    if (!muteApplied) {
                        // A false result from requestMute means the change was not applied, so the
                        // user is pointed to the system mute control.
                        Toast.makeText(
                            activity,
                            "CallGuard couldn't change mute automatically. You can still use the system mute control.",
                            Toast.LENGTH_LONG,
                        ).show()
                    } else if (shouldReapplySpeaker) {
                        // Speaker state is read before the mute request, so speaker routing can be
                        // restored after a successful toggle if it was on.
                        activity.preserveSpeakerAfterMuteToggle()
                    }
                },
                onToggleSpeaker = { enabled ->
                    when {
                        // Branches run in order: when the simple toggle does not fit this state,
                        // the route chooser opens and enabled is ignored.
                        !activity.shouldUseSimpleSpeakerToggle(uiState) -> {
                            activity.showAudioRouteChooser(uiState)
                        }

                        ActiveCallManager.requestSpeaker(enabled) -> Unit

                        else -> {
                            // This is reached only when requestSpeaker returned false; the message
                            // names the direction that was asked for.
                            Toast.makeText(
                                activity,
                                if (enabled) {
                                    "CallGuard couldn't turn speaker on automatically."
                                } else {
                                    "CallGuard couldn't switch off speaker automatically."
                                },
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                },
                onShowAudioRoutes = {
                    activity.handleBluetoothClick(uiState)
                },
                onVideoCall = CallActivityOnCreateClosure2x2x10(activity),
                onMergeCalls = CallActivityOnCreateClosure2x2x11(activity),
                onAddCall = CallActivityOnCreateClosure2x2x12(activity, uiStateHolder),
                onDialpadTone = CallActivityOnCreateClosure2x2x13(activity)
            )
        }
    }
}
