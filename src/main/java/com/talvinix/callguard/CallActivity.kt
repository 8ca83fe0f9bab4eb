/*
 * Hosts the in-call screen while the app is the default phone app: it shows over the lock screen,
 * renders ActiveCallScreen from ActiveCallManager's UI state flow, and sends button callbacks to
 * ActiveCallManager, the container's repositories and CallGuardInCallService. Audio output is
 * switched by a plain earpiece/speaker toggle, by a route list dialog, or by a named endpoint
 * dialog on API 34 and up. The AI path checks the account's credits, answers and mutes, requests
 * the handoff from the backend, dials the returned AI number through TelecomManager (asking for
 * CALL_PHONE first if needed), polls until it merges, and runs the handoff's pending commands
 * (DTMF tones, hang up) in a coroutine. Lifecycle
 * callbacks keep the return-to-call notification and ActiveCallManager's suppression flags in
 * step, and suppressReturnNotification marks exits the user chose on purpose.
 */
package com.talvinix.callguard

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.TelecomManager
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier
import com.talvinix.callguard.telecom.ActiveCallManager
import com.talvinix.callguard.telecom.ActiveCallNotificationManager
import com.talvinix.callguard.telecom.ActiveCallUiState
import com.talvinix.callguard.telecom.AudioEndpointOption
import com.talvinix.callguard.telecom.CallGuardInCallService
import com.talvinix.callguard.telecom.SilentAiCallAudioController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun normalizePhoneNumber(value: String): String {
    val trimmed = value.trim()
    if (trimmed.startsWith("+")) {
        val digitsAfterPlus = trimmed.drop(1).filter(Char::isDigit)
        return "+$digitsAfterPlus"
    }

    return trimmed.filter { it.isDigit() || it == '*' || it == '#' }
}

class CallActivity : ComponentActivity() {

    /**
     * Timings in milliseconds for playDtmfSequence. Each digit costs 350 ms of tone plus a 120 ms
     * gap, so 470 ms. A space or comma waits 250 ms, 'w' waits 500 ms and 'W' waits 1000 ms. For
     * example "12w3" takes 470 + 470 + 500 + 470 = 1910 ms.
     */
    companion object {
        internal const val REMOTE_TAG = "CallGuardRemote"
        private const val DTMF_TONE_DURATION_MS = 350L
        private const val DTMF_INTER_DIGIT_GAP_MS = 120L
        private const val DTMF_SHORT_WAIT_MS = 500L
        private const val DTMF_LONG_WAIT_MS = 1000L
        private const val DTMF_SEPARATOR_WAIT_MS = 250L
    }

    /**
     * The one running remote-command loop. startCommandPolling cancels any earlier job before it
     * stores a new one, so this activity never runs two loops at once.
     */
    private var commandPollJob: Job? = null
    /**
     * Holds the normalized AI number while the CALL_PHONE dialog is open. The launcher callback
     * reads it and then always clears it, so a later result never dials a stale number.
     */
    private var pendingAiTargetNumber: String? = null
    /**
     * Registered in onCreate, as registerForActivityResult must be called before the activity is
     * started. startAiConferenceCall launches it only after onCreate has run.
     */
    private lateinit var callPhonePermissionLauncher: ActivityResultLauncher<String>
    /**
     * Set to true when the user leaves this screen on purpose (reject, disconnect, add call,
     * silent AI mode), so onStop cancels the return-to-call notification instead of showing it.
     * onResume resets it while a call is visible, and so does backgroundCallUi.
     */
    internal var suppressReturnNotification: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Make this Activity show over the lock screen and turn the screen on —
        // it stands in for the system's in-call UI when CallGuard is the default phone app.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        val app = application as CallGuardApplication
        // When permission is granted and a number is pending, the dial is retried with
        // skipPermissionCheck so it cannot loop back into this launcher. When it is denied, the AI
        // leg is marked failed and a toast is shown. A grant with no pending number dials nothing.
        callPhonePermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                val targetNumber = pendingAiTargetNumber
                if (granted && targetNumber != null) {
                    startAiConferenceCall(targetNumber, skipPermissionCheck = true)
                } else if (!granted) {
                    val message = "CallGuard needs Phone permission to place the AI conference leg."
                    ActiveCallManager.markAiParticipantDialFailed(message)
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
                pendingAiTargetNumber = null
            }
        setContent { CallActivityOnCreateClosure2(app, this)() }
    }

    /**
     * Coming back to this screen ends silent AI mode: the audio controller is disabled and the
     * flag is cleared, so onResume is where the effects of returnToDialerInSilentAiMode are
     * undone.
     */
    override fun onResume() {
        super.onResume()
        if (ActiveCallManager.isSilentAiModeActive()) {
            SilentAiCallAudioController.disable(this)
            ActiveCallManager.deactivateSilentAiMode()
        }
        // The flag is reset only while a call is on screen. With no visible call it keeps its last
        // value.
        if (ActiveCallManager.uiState.value.isVisible) {
            suppressReturnNotification = false
        }
        // Clears both suppression flags that backgroundCallUi and other exits may have set, now
        // that the call UI is in front again.
        ActiveCallManager.setCallUiLaunchSuppressed(false)
        ActiveCallManager.setReturnToCallNotificationSuppressed(false)
        ActiveCallNotificationManager.setCallUiVisible(this, true)
        // A handoff that is still live gets its command loop restarted. startCommandPolling
        // cancels the old job first, so repeated resumes don't stack loops.
        val handoffId = ActiveCallManager.uiState.value.handoffId
        if (handoffId.isNotBlank()) {
            val app = application as CallGuardApplication
            startCommandPolling(app, handoffId)
        }
    }

    override fun onStop() {
        // Marks the UI hidden before deciding on the notification, so
        // ActiveCallNotificationManager knows this screen is no longer in front.
        ActiveCallNotificationManager.setCallUiVisible(this, false)
        val uiState = ActiveCallManager.uiState.value
        // The notification is shown only when the exit wasn't on purpose, a call is still visible
        // and ActiveCallManager allows it. In every other case any existing notification is
        // cancelled. The title is the contact name, or the phone number when there is no name.
        if (!suppressReturnNotification && uiState.isVisible && ActiveCallManager.shouldShowReturnToCallNotification()) {
            ActiveCallNotificationManager.show(this, uiState.contactName ?: uiState.phoneNumber, uiState.callStateLabel)
        } else {
            ActiveCallNotificationManager.cancel(this)
        }
        super.onStop()
    }

    override fun onDestroy() {
        // The command loop is stopped here and in handleDisconnect, but not in onStop, so remote
        // DTMF keeps playing while the screen is in the background.
        ActiveCallNotificationManager.setCallUiVisible(this, false)
        stopCommandPolling()
        super.onDestroy()
    }

    /**
     * The back action keeps the call running and moves the whole task to the back;
     * moveTaskToBack(true) does this even when this activity isn't the task root. The notification
     * is shown right away so the user has a way back to the call.
     */
    internal fun backgroundCallUi() {
        suppressReturnNotification = false
        ActiveCallManager.setCallUiLaunchSuppressed(true)
        ActiveCallManager.setReturnToCallNotificationSuppressed(false)
        val uiState = ActiveCallManager.uiState.value
        if (uiState.isVisible) {
            ActiveCallNotificationManager.show(this, uiState.contactName ?: uiState.phoneNumber, uiState.callStateLabel)
        }
        moveTaskToBack(true)
    }

    /**
     * Picks one AI action in a fixed order: merge an AI leg that already exists, dial the AI
     * number again if the manager recommends it, report why AI handling is unavailable, or else
     * run the full handoff flow. backgroundAfterStart chooses silent audio and a return to the
     * dialer instead of muting in place.
     */
    internal fun handleAiAction(
        app: CallGuardApplication,
        uiState: ActiveCallUiState,
        backgroundAfterStart: Boolean
    ) {
        when {
            uiState.canMergeAiParticipant -> {
                if (backgroundAfterStart) {
                    prepareSilentAiAudioMode()
                } else {
                    autoMuteForAiMode()
                }
                // mergeAiCall reports whether a merge was started. When it wasn't, silent audio is
                // turned off again so the user can hear the call.
                val mergeStarted = ActiveCallManager.mergeAiCall()
                if (!mergeStarted) {
                    if (backgroundAfterStart) restoreSilentAiAudioMode()
                    Toast.makeText(
                        this,
                        "This device/carrier needs the native Merge control to finish the conference.",
                        Toast.LENGTH_LONG
                    ).show()
                } else if (backgroundAfterStart) {
                    returnToDialerInSilentAiMode()
                }
            }
            // Dials the AI leg again using the number in the current UI state.
            // startAiConferenceCall does its own checks for permission and readiness.
            ActiveCallManager.dialAiAgainRecommended() -> {
                if (backgroundAfterStart) {
                    prepareSilentAiAudioMode()
                } else {
                    autoMuteForAiMode()
                }
                startAiConferenceCall(uiState.telephonyTargetNumber)
                if (backgroundAfterStart) returnToDialerInSilentAiMode()
            }
            // The same reason text is used as the handoff status and as the toast.
            !uiState.aiHandleAvailable -> {
                ActiveCallManager.setHandoffStatus(uiState.aiHandleReason)
                Toast.makeText(this, uiState.aiHandleReason, Toast.LENGTH_LONG).show()
            }
            else -> launchAiHandleFlow(app, uiState, backgroundAfterStart)
        }
    }

    /**
     * Add call opens the dialer with REORDER_TO_FRONT, which brings an existing DialerActivity
     * forward instead of stacking a new one. The return notification is cancelled because the user
     * left on purpose.
     */
    internal fun openAddCallScreen() {
        suppressReturnNotification = true
        ActiveCallNotificationManager.cancel(this)
        startActivity(Intent(this, DialerActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        })
    }

    /**
     * True only when neither Bluetooth nor a wired headset can be used and the speaker can.
     * Earpiece availability is not checked. For example, a connected Bluetooth headset makes this
     * false, which leads to the chooser.
     */
    internal fun shouldUseSimpleSpeakerToggle(uiState: ActiveCallUiState): Boolean {
        val hasOnlySpeakerAndEarpiece = !uiState.canUseBluetooth &&
            !uiState.canUseWiredHeadset &&
            uiState.canUseSpeaker
        return hasOnlySpeakerAndEarpiece
    }

    internal fun handleBluetoothClick(uiState: ActiveCallUiState) {
        // Returns early with a toast when Bluetooth isn't offered, before any chooser or route
        // request is tried.
        if (!uiState.canUseBluetooth) {
            Toast.makeText(this, "Bluetooth audio isn't available right now.", Toast.LENGTH_LONG).show()
            return
        }
        // On API 34 and up, a list of named Bluetooth devices takes priority. The route constants
        // below are used only when no such endpoint exists.
        if (showBluetoothEndpointChooser()) return

        if (shouldUseSimpleSpeakerToggle(uiState)) {
            if (!ActiveCallManager.requestAudioRoute(CallAudioState.ROUTE_BLUETOOTH)) {
                Toast.makeText(this, "CallGuard couldn't switch to Bluetooth automatically.", Toast.LENGTH_LONG).show()
            }
        } else {
            showAudioRouteChooser(uiState)
        }
    }

    /**
     * Named endpoints from the in-call service are tried first. This method falls back to the
     * CallAudioState route constants only when that list is empty or the API level is too low.
     */
    internal fun showAudioRouteChooser(uiState: ActiveCallUiState) {
        if (showNamedEndpointChooser("Audio output", CallGuardInCallService.getAvailableAudioEndpointOptions())) return

        // Candidates are added in a fixed order of earpiece, headset, Bluetooth, speaker, and that
        // order is what the dialog shows.
        val candidateRoutes = buildList {
            if (uiState.canUseEarpiece) add(CallAudioState.ROUTE_EARPIECE)
            if (uiState.canUseWiredHeadset) add(CallAudioState.ROUTE_WIRED_HEADSET)
            if (uiState.canUseBluetooth) add(CallAudioState.ROUTE_BLUETOOTH)
            if (uiState.canUseSpeaker) add(CallAudioState.ROUTE_SPEAKER)
        }.distinct()

        if (candidateRoutes.isEmpty()) {
            Toast.makeText(this, "No audio outputs are available right now.", Toast.LENGTH_SHORT).show()
            return
        }

        // With a single output there is nothing to choose from. It either reports that this output
        // is already in use or switches to it directly.
        if (candidateRoutes.size == 1) {
            val onlyRoute = candidateRoutes.first()
            if (onlyRoute == uiState.currentAudioRoute) {
                Toast.makeText(this, "${audioRouteLabel(onlyRoute)} is the only audio output available right now.", Toast.LENGTH_SHORT).show()
            } else if (!ActiveCallManager.requestAudioRoute(onlyRoute)) {
                Toast.makeText(this, "CallGuard couldn't change the audio output automatically.", Toast.LENGTH_LONG).show()
            }
            return
        }

        // A check mark marks the route in use. The labels are built in the same order as
        // candidateRoutes, so the dialog's index maps straight back to a route.
        val options = candidateRoutes.map { route ->
            val currentPrefix = if (route == uiState.currentAudioRoute) "✓ " else ""
            "$currentPrefix${audioRouteLabel(route)}"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Audio output")
            .setItems(options) { _, which ->
                val route = candidateRoutes[which]
                val success = ActiveCallManager.requestAudioRoute(route)
                if (!success) {
                    Toast.makeText(this, "CallGuard couldn't change the audio output automatically.", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showBluetoothEndpointChooser(): Boolean {
        // CallEndpoint types exist only from API 34 (UPSIDE_DOWN_CAKE). Returning false below that
        // level sends the caller to the route-based path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
        val bluetoothOptions = CallGuardInCallService.getAvailableAudioEndpointOptions().filter { it.endpointType == CallEndpoint.TYPE_BLUETOOTH }
        return showNamedEndpointChooser("Choose Bluetooth headset", bluetoothOptions)
    }

    /**
     * Returns true whenever it handled the request, whether by a toast, a direct switch or a
     * dialog. It returns false only when there are no endpoints, so the caller can fall back.
     * distinctBy keeps the first option for each id.
     */
    private fun showNamedEndpointChooser(title: String, options: List<AudioEndpointOption>): Boolean {
        val endpoints = options.distinctBy { it.id }
        if (endpoints.isEmpty()) return false
        val currentEndpointId = CallGuardInCallService.getCurrentAudioEndpointId()
        // A single endpoint is switched to, or reported as already in use, without showing a
        // dialog.
        if (endpoints.size == 1) {
            val onlyOption = endpoints.first()
            if (onlyOption.id == currentEndpointId) {
                Toast.makeText(this, "Already using ${formatAudioEndpointLabel(onlyOption)}.", Toast.LENGTH_SHORT).show()
            } else {
                requestNamedAudioEndpoint(onlyOption)
            }
            return true
        }
        val labels = endpoints.map { option ->
            val prefix = if (option.id == currentEndpointId) "✓ " else ""
            "$prefix${formatAudioEndpointLabel(option)}"
        }.toTypedArray()
        // Picking the endpoint already in use only shows a toast, so the same endpoint is never
        // requested again.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(labels) { _, which ->
                val selected = endpoints[which]
                if (selected.id == currentEndpointId) {
                    Toast.makeText(this, "Already using ${formatAudioEndpointLabel(selected)}.", Toast.LENGTH_SHORT).show()
                } else {
                    requestNamedAudioEndpoint(selected)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
        return true
    }

    /**
     * Has two ways to fail. started is false when the request couldn't be sent at all. Later, the
     * callback may report processed = false, and it is posted with runOnUiThread because it may
     * not arrive on the main thread. The service's detail text is used when it gives one.
     */
    private fun requestNamedAudioEndpoint(option: AudioEndpointOption) {
        val started = CallGuardInCallService.requestAudioEndpoint(option.id) { processed, detail ->
            if (!processed) {
                runOnUiThread {
                    Toast.makeText(this, detail ?: "CallGuard couldn't change the audio output automatically.", Toast.LENGTH_LONG).show()
                }
            }
        }
        if (!started) {
            Toast.makeText(this, "CallGuard couldn't change the audio output automatically.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Adds a type hint only when the name lacks it. For example, a Bluetooth endpoint named "Car
     * Kit" becomes "Car Kit (Bluetooth)", while "My Bluetooth" stays the same. The check ignores
     * case.
     */
    private fun formatAudioEndpointLabel(option: AudioEndpointOption): String {
        val suffix = when {
            option.endpointType == CallEndpoint.TYPE_BLUETOOTH && !option.label.contains("bluetooth", ignoreCase = true) -> " (Bluetooth)"
            option.endpointType == CallEndpoint.TYPE_WIRED_HEADSET && !option.label.contains("headset", ignoreCase = true) -> " (Headset)"
            else -> ""
        }
        return option.label + suffix
    }

    /**
     * Maps the four CallAudioState routes to short labels for toasts and the chooser. Any other
     * value gets a generic label.
     */
    private fun audioRouteLabel(route: Int): String = when (route) {
        CallAudioState.ROUTE_EARPIECE -> "Phone"
        CallAudioState.ROUTE_WIRED_HEADSET -> "Headset"
        CallAudioState.ROUTE_BLUETOOTH -> "Bluetooth"
        CallAudioState.ROUTE_SPEAKER -> "Speaker"
        else -> "Audio route"
    }

    /**
     * ACTION_INSERT_OR_EDIT with the contact item type lets the user add the number to an existing
     * contact or create a new one. FULL_MODE asks for the full editor, with the normalized number
     * filled in.
     */
    private fun buildCreateContactIntent(phoneNumber: String): Intent {
        val normalizedPhone = normalizePhoneNumber(phoneNumber)
        return Intent(Intent.ACTION_INSERT_OR_EDIT).apply {
            type = ContactsContract.Contacts.CONTENT_ITEM_TYPE
            putExtra(ContactsContract.Intents.Insert.FULL_MODE, true)
            putExtra(ContactsContract.Intents.Insert.PHONE, normalizedPhone)
        }
    }

    /**
     * Hang-up order: suppress and cancel the notification, stop the command loop so no remote
     * tones reach legs that are ending, clear the handoff flag, then disconnect every leg. The
     * END_CALL action is recorded and the server-side handoff is marked completed last, in a
     * coroutine tied to this activity's lifecycleScope.
     */
    internal fun handleDisconnect(app: CallGuardApplication, uiState: ActiveCallUiState) {
        suppressReturnNotification = true
        ActiveCallNotificationManager.cancel(this)
        stopCommandPolling()
        ActiveCallManager.setHandoffInProgress(false)
        ActiveCallManager.setHandoffStatus("Ending all call legs…")
        ActiveCallManager.disconnectAll()
        lifecycleScope.launch(block = CallActivityHandleDisconnectClosure(uiState, app))
    }

    /**
     * Does nothing if already muted. It reads the speaker state before muting because muting can
     * drop the speaker route. The status text is set only if the mute actually took effect and
     * setHandoffStatusMessage is true. Silent AI mode passes preserveSpeaker = false so the speaker
     * is not turned back on.
     */
    internal fun autoMuteForAiMode(preserveSpeaker: Boolean = true, setHandoffStatusMessage: Boolean = true) {
        val current = ActiveCallManager.uiState.value
        if (current.isMuted) return
        val wasSpeakerOn = current.isSpeakerOn
        ActiveCallManager.enableAutoMuteForAiMode()
        if (preserveSpeaker && wasSpeakerOn) {
            preserveSpeakerAfterMuteToggle()
        }
        if (setHandoffStatusMessage && ActiveCallManager.uiState.value.isMuted) {
            ActiveCallManager.setHandoffStatus("Muted your microphone for AI mode. You can unmute after the merge if you want.")
        }
    }

    /**
     * Mutes without restoring the speaker, asks for a quiet route and enables the silence
     * controller. It then applies both again 12 times at 250 ms intervals, about 3 s in total. The
     * loop runs in lifecycleScope, so it continues while the activity is in the background.
     */
    internal fun prepareSilentAiAudioMode() {
        autoMuteForAiMode(preserveSpeaker = false)
        ActiveCallManager.requestQuietRouteForSilentAi()
        SilentAiCallAudioController.enable(this)
        lifecycleScope.launch {
            repeat(12) {
                delay(250)
                ActiveCallManager.requestQuietRouteForSilentAi()
                SilentAiCallAudioController.enforceSilence(this@CallActivity)
            }
        }
    }

    /**
     * Only disables the silence controller. The mute state and audio route are left as they are.
     */
    internal fun restoreSilentAiAudioMode() {
        SilentAiCallAudioController.disable(this)
    }

    /**
     * Sets the silent-mode flag that onResume checks and clears, so returning to the call screen
     * restores audio. The notification is suppressed because the user is sent to the dialer on
     * purpose.
     */
    internal fun returnToDialerInSilentAiMode() {
        suppressReturnNotification = true
        ActiveCallManager.activateSilentAiMode()
        ActiveCallNotificationManager.cancel(this)
        startActivity(Intent(this, DialerActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
        })
    }

    /**
     * Called only when the speaker was on before a mute change. After 120 ms it requests the
     * speaker again, and once more 220 ms later if the new state shows it is off.
     */
    internal fun preserveSpeakerAfterMuteToggle() {
        // Muting can drop the speaker route on some devices; put it back.
        lifecycleScope.launch(block = CallActivityPreserveSpeakerAfterMuteToggleClosure())
    }

    /**
     * Checks three conditions in order: the call can be rejected, a user is signed in, and a known
     * carrier is chosen in preferences. Each failure sets the handoff status and shows a toast.
     * Only when all pass does the coroutine refresh the credits, request an ai_voicemail handoff
     * and, when the backend returns a forwarding number, suppress the return notification and
     * reject the call so the carrier forwards it.
     */
    internal fun launchAiVoicemailFlow(
        app: CallGuardApplication,
        uiState: ActiveCallUiState
    ) {
        if (!uiState.canReject) {
            ActiveCallManager.setHandoffStatus("CallGuard can't send this call to AI voicemail right now.")
            Toast.makeText(this, "CallGuard can't send this call to AI voicemail right now.", Toast.LENGTH_LONG).show()
            return
        }
        val userId = app.container.authRepository.getCurrentUserId()
        if (userId.isNullOrBlank()) {
            ActiveCallManager.setHandoffStatus("Sign in before using AI voicemail.")
            Toast.makeText(this, "Sign in before using AI voicemail.", Toast.LENGTH_LONG).show()
            return
        }
        if (AiVoicemailCarrier.fromId(app.container.appPreferences.aiVoicemailCarrierId) == null) {
            val message = "Pick your carrier in Settings and finish AI voicemail setup before using Ignore with AI."
            ActiveCallManager.setHandoffStatus(message)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            return
        }

        lifecycleScope.launch(block = CallActivityLaunchAiVoicemailFlowClosure(app, this, uiState, userId))
    }

    /**
     * The steps run in sequence inside one coroutine: refresh the account and stop below 1 credit,
     * set handoffInProgress, answer and wait up to 6 s for the call to be answered, mute or go
     * silent, request the handoff from the backend, start command polling for the returned
     * handoffId, dial the AI leg once adding is allowed, and, if that returned true, wait for the
     * merge.
     */
    private fun launchAiHandleFlow(
        app: CallGuardApplication,
        uiState: ActiveCallUiState,
        backgroundAfterStart: Boolean = false
    ) {
        val userId = app.container.authRepository.getCurrentUserId()
        if (userId.isNullOrBlank()) {
            ActiveCallManager.setHandoffStatus("Sign in before using AI mode.")
            Toast.makeText(this, "Sign in before using AI mode.", Toast.LENGTH_LONG).show()
            return
        }

        lifecycleScope.launch(block = CallActivityLaunchAiHandleFlowClosure(app, this, backgroundAfterStart, uiState, userId))
    }

    /**
     * Polls every 250 ms for at most 24 rounds, about 6 s, and returns as soon as the call can no
     * longer be answered. On timeout it returns without error and the caller carries on.
     */
    internal suspend fun waitForAnsweredCall() {
        repeat(24) {
            val current = ActiveCallManager.uiState.value
            if (!current.canAnswer) return
            delay(250)
        }
    }

    /**
     * Polls every 300 ms for at most 40 rounds, about 12 s. Returns true if the AI leg already
     * exists or once startAiConferenceCall has been called, and false for a blank number or on
     * timeout. The waiting status is set only on the first round.
     */
    internal suspend fun startAiConferenceCallWhenReady(rawTargetNumber: String): Boolean {
        val normalized = normalizePhoneNumber(rawTargetNumber)
        if (normalized.isBlank()) return false

        repeat(40) { attempt ->
            val current = ActiveCallManager.uiState.value
            if (current.hasAiParticipantCall) return true

            if (current.canAddAiParticipant) {
                startAiConferenceCall(normalized)
                return true
            }

            if (attempt == 0) {
                ActiveCallManager.setHandoffStatus("Call connected. Waiting for your phone to allow the AI line to be added…")
            }
            delay(300)
        }
        return false
    }

    /**
     * Polls every 500 ms for at most 36 rounds, about 18 s, and stops once the conference is live.
     * Each round in which the AI leg exists mutes the user again and tries the merge (autoTriggered,
     * so a failed try leaves the status text alone). If the conference still isn't live at the end,
     * the status tells the user to use Merge.
     */
    internal suspend fun waitForAutoMergeAfterAiDial() {
        repeat(36) { attempt ->
            val current = ActiveCallManager.uiState.value
            if (current.isConferenceLive) return

            if (current.hasAiParticipantCall) {
                if (attempt == 0) {
                    ActiveCallManager.setHandoffStatus("AI line connected. Trying to merge it automatically…")
                }
                autoMuteForAiMode()
                ActiveCallManager.mergeAiCall(autoTriggered = true)
            }
            delay(500)
        }

        if (!ActiveCallManager.uiState.value.isConferenceLive) {
            ActiveCallManager.setHandoffStatus(
                "The AI line connected, but CallGuard could not finish the merge automatically. Use Merge once if it stays separate."
            )
        }
    }

    /**
     * Checks in order: a blank number fails at once. Missing permission stores the number and
     * launches the request, and the callback comes back here with skipPermissionCheck. An AI leg
     * already in the call stops here, as does a call that can't take a second leg yet.
     */
    private fun startAiConferenceCall(rawTargetNumber: String, skipPermissionCheck: Boolean = false) {
        val normalized = normalizePhoneNumber(rawTargetNumber)
        if (normalized.isBlank()) {
            ActiveCallManager.markAiParticipantDialFailed("No AI conference number is available yet.")
            Toast.makeText(this, "No AI conference number is available yet.", Toast.LENGTH_SHORT).show()
            return
        }

        if (!skipPermissionCheck && !hasCallPhonePermission()) {
            pendingAiTargetNumber = normalized
            ActiveCallManager.setHandoffStatus("CallGuard needs Phone permission to dial the AI conference leg.")
            callPhonePermissionLauncher.launch(Manifest.permission.CALL_PHONE)
            return
        }

        val current = ActiveCallManager.uiState.value
        if (current.hasAiParticipantCall) {
            ActiveCallManager.setHandoffStatus("The AI line is already part of this call.")
            return
        }
        if (!current.canAddAiParticipant) {
            val message = "AI handoff is ready. Use your phone’s Add call / Merge controls or tap Call AI again once adding a second call is available."
            ActiveCallManager.markAiParticipantDialFailed(message)
            Toast.makeText(this, "Your phone is not ready to add the AI line yet. Try again once the call is active.", Toast.LENGTH_LONG).show()
            return
        }

        // prepareAiParticipantCall is called before placeCall, so the manager records the expected
        // outgoing leg before Telecom reports it.
        ActiveCallManager.prepareAiParticipantCall(normalized)
        try {
            val telecomManager = getSystemService(TelecomManager::class.java)
                ?: throw IllegalStateException("TelecomManager unavailable")
            telecomManager.placeCall(Uri.fromParts("tel", normalized, null), Bundle.EMPTY)
        } catch (e: SecurityException) {
            ActiveCallManager.markAiParticipantDialFailed(
                "CallGuard couldn't place the AI line automatically. Copy the AI number and use your phone’s Add call flow."
            )
            Toast.makeText(
                this,
                "CallGuard couldn't place the AI line automatically. Copy the AI number and use your phone’s Add call flow.",
                Toast.LENGTH_LONG
            ).show()
        } catch (error: Exception) {
            // Any other failure, including the missing TelecomManager thrown above, marks the leg
            // failed with the exception's message when it has one.
            val message = error.message ?: "Unable to place the AI line right now."
            ActiveCallManager.markAiParticipantDialFailed(message)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * detail is the log line for the sequence. The keypad shows it in a toast when success is false,
     * and command polling sends it to the backend as the command's result.
     */
    internal data class DtmfSequenceResult(
        val success: Boolean,
        val detail: String
    )

    /**
     * Walks the string one character at a time. Separators and 'w'/'W' only pause, and every other
     * character is sent to playDtmfTone, held for 350 ms, then stopped. The first tone that fails
     * to start stops tone output and ends the sequence with success = false. Routing is logged at
     * the start and end.
     */
    internal suspend fun playDtmfSequence(tones: String, source: String): DtmfSequenceResult {
        val initialRoute = ActiveCallManager.describeDtmfRouting()
        Log.i(REMOTE_TAG, "Starting DTMF sequence source=$source tones=$tones route=$initialRoute")
        for (tone in tones) {
            if (tone == ' ' || tone == ',') {
                delay(DTMF_SEPARATOR_WAIT_MS)
                continue
            }
            if (tone == 'w') {
                delay(DTMF_SHORT_WAIT_MS)
                continue
            }
            if (tone == 'W') {
                delay(DTMF_LONG_WAIT_MS)
                continue
            }
            val route = ActiveCallManager.describeDtmfRouting()
            Log.d(REMOTE_TAG, "Playing DTMF tone '$tone' source=$source route=$route")
            val started = ActiveCallManager.playDtmfTone(tone)
            if (!started) {
                ActiveCallManager.stopDtmfTone()
                val detail = "DTMF failed. source=$source; tone=$tone; route=$route"
                Log.w(REMOTE_TAG, detail)
                return DtmfSequenceResult(false, detail)
            }
            delay(DTMF_TONE_DURATION_MS)
            ActiveCallManager.stopDtmfTone()
            delay(DTMF_INTER_DIGIT_GAP_MS)
        }
        val detail = "DTMF played. source=$source; tones=$tones; start=$initialRoute; end=${ActiveCallManager.describeDtmfRouting()}"
        Log.i(REMOTE_TAG, detail)
        return DtmfSequenceResult(true, detail)
    }

    /**
     * Checked before dialing the AI leg, since placeCall needs this permission.
     */
    private fun hasCallPhonePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Starts polling for remote commands for the given handoff,
     * cancelling any poller that is already running.
     */
    internal fun startCommandPolling(app: CallGuardApplication, handoffId: String) {
        // Each loop round fetches the handoff's pending commands, marks each processing, runs it
        // (send_dtmf plays its tones in full, hang_up_call ends every leg) and marks it completed
        // or failed, then waits 1 s. Only cancellation of the job ends the loop.
        Log.i(REMOTE_TAG, "Starting command poller for handoff=$handoffId")
        commandPollJob?.cancel()
        commandPollJob = lifecycleScope.launch(block = CallActivityStartCommandPollingClosure(handoffId, this, app))
    }

    /**
     * Cancels without waiting for the loop to finish. Clearing the field means the next start
     * always creates a fresh job.
     */
    private fun stopCommandPolling() {
        Log.i(REMOTE_TAG, "Stopping command poller")
        commandPollJob?.cancel()
        commandPollJob = null
    }

}
