/*
 * Connects the system's in-call callbacks to the app's shared call state in ActiveCallManager and
 * to the return-to-call notification, and offers static controls for mute, speaker, audio routes
 * and ringer silencing. Each added call gets one Call.Callback, and all five of its events feed
 * updateCallState. That method looks up the contact, maps carrier verification, classifies spam
 * and upserts the call. The companion functions reach the running service through a reference set
 * in onCreate and cleared in onDestroy, so with no service they return false, null or an empty
 * list. When the last call is removed, silent-AI audio is turned off, and a follow-up job is
 * scheduled if a handoff was noticed during the calls.
 */
package com.talvinix.callguard.telecom

import android.content.Intent
import android.os.Build
import android.os.OutcomeReceiver
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.InCallService
import android.telecom.TelecomManager
import android.util.Log

import com.talvinix.callguard.CallActivity
import com.talvinix.callguard.CallGuardApplication
import com.talvinix.callguard.data.handoff.CallbackCandidateFollowUpWorker

class CallGuardInCallService : InCallService() {
    /**
     * Keyed by Call so onCallRemoved unregisters exactly the callback instance that onCallAdded
     * registered.
     */
    private val callbacks = linkedMapOf<Call, Call.Callback>()
    /**
     * Last endpoint reported by the system; getCurrentAudioEndpointId reads its identifier, and
     * onDestroy clears it.
     */
    private var currentCallEndpoint: CallEndpoint? = null
    /**
     * Snapshot that requestAudioEndpoint searches by identifier string and that
     * getAvailableAudioEndpointOptions maps for the UI.
     */
    private var availableCallEndpoints: List<CallEndpoint> = emptyList()
    // The last leg's DISCONNECTED update clears the UI state before onCallRemoved runs, so a
    // handoff seen during the calls is remembered here.
    private var handoffSeen = false

    override fun onCreate() {
        super.onCreate()
        // Publishes this instance so the static request functions in the companion can act on it.
        currentService = this
    }

    override fun onDestroy() {
        // Clears the reference only if it still points here, so a newer service created before
        // this one is destroyed stays published.
        if (currentService === this) {
            currentService = null
        }
        currentCallEndpoint = null
        availableCallEndpoints = emptyList()
        super.onDestroy()
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        val callback = object : Call.Callback() {
            override fun onStateChanged(call: Call, state: Int) {
                updateCallState(call)
            }

            override fun onDetailsChanged(call: Call, details: Call.Details) {
                updateCallState(call)
            }

            override fun onConferenceableCallsChanged(call: Call, conferenceableCalls: List<Call>) {
                updateCallState(call)
            }

            override fun onParentChanged(call: Call, parent: Call?) {
                updateCallState(call)
            }

            override fun onChildrenChanged(call: Call, children: MutableList<Call>) {
                updateCallState(call)
            }
        }
        // The callback is stored before it is registered, so the map always holds every callback
        // that might fire.
        callbacks[call] = callback
        call.registerCallback(callback)
        ActiveCallManager.setCanAddCall(canAddCall())
        // Registering does not replay the current state, so one update runs now to record the call
        // before the launch decision.
        updateCallState(call)
        // Either brings the call screen forward or, when the UI should not launch, posts the
        // return-to-call notification for the visible call.
        if (ActiveCallManager.shouldLaunchCallUi()) {
            launchCallUi()
        } else {
            val current = ActiveCallManager.uiState.value
            if (current.isVisible && ActiveCallManager.shouldShowReturnToCallNotification()) {
                ActiveCallNotificationManager.show(
                    context = this,
                    primaryText = current.contactName ?: current.phoneNumber,
                    secondaryText = current.callStateLabel
                )
            }
        }
    }

    override fun onCallRemoved(call: Call) {
        // A missing handle gives an empty string, which is only logged.
        val number = call.details.handle?.schemeSpecificPart.orEmpty()
        Log.i(TAG, "onCallRemoved number=$number state=${call.state}")
        // Read before removeCall, since removing the last leg may already have cleared handoffId;
        // handoffSeen covers that case.
        val shouldScheduleFollowUp = handoffSeen || ActiveCallManager.uiState.value.handoffId.isNotBlank()
        // Unregisters only if a callback was stored for this call.
        callbacks.remove(call)?.let(call::unregisterCallback)
        ActiveCallManager.removeCall(call)
        // Cleanup happens once the last call is gone. The follow-up is scheduled at most once per
        // set of calls, and the flag resets so the next set starts fresh.
        if (!ActiveCallManager.hasActiveCalls()) {
            SilentAiCallAudioController.disable(this)
            ActiveCallManager.deactivateSilentAiMode()
            if (shouldScheduleFollowUp) {
                CallbackCandidateFollowUpWorker.scheduleAfterAiCall(this)
            }
            handoffSeen = false
        }
        ActiveCallManager.setCanAddCall(canAddCall())
        val current = ActiveCallManager.uiState.value
        // Same notification choice as in updateCallState: show it while a call is visible,
        // otherwise cancel it.
        if (current.isVisible && ActiveCallManager.shouldShowReturnToCallNotification()) {
            ActiveCallNotificationManager.show(
                context = this,
                primaryText = current.contactName ?: current.phoneNumber,
                secondaryText = current.callStateLabel
            )
        } else {
            ActiveCallNotificationManager.cancel(this)
        }
        super.onCallRemoved(call)
    }

    override fun onCanAddCallChanged(canAddCall: Boolean) {
        super.onCanAddCallChanged(canAddCall)
        ActiveCallManager.setCanAddCall(canAddCall)
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState?) {
        super.onCallAudioStateChanged(audioState)
        // A null audio state is recorded as unmuted, with route 0 and an empty route mask.
        ActiveCallManager.updateAudioState(
            muted = audioState?.isMuted == true,
            route = audioState?.route ?: 0,
            supportedRouteMask = audioState?.supportedRouteMask ?: 0
        )
        // While silent AI is on, every audio change re-applies the quiet route, so a switch to
        // speaker is undone right away.
        if (ActiveCallManager.isSilentAiModeActive() || SilentAiCallAudioController.isActive) {
            requestQuietRouteForSilentAi()
        }
    }

    override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
        super.onCallEndpointChanged(callEndpoint)
        currentCallEndpoint = callEndpoint
    }

    override fun onAvailableCallEndpointsChanged(availableCallEndpoints: MutableList<CallEndpoint>) {
        super.onAvailableCallEndpointsChanged(availableCallEndpoints)
        // toList keeps a separate copy, so later changes to the passed mutable list do not alter
        // the snapshot.
        this.availableCallEndpoints = availableCallEndpoints.toList()
    }

    private fun updateCallState(call: Call) {
        // Sticky flag: once any update sees a non-blank handoffId, it stays true until
        // onCallRemoved resets it after the last call.
        handoffSeen = handoffSeen || ActiveCallManager.uiState.value.handoffId.isNotBlank()
        val container = (application as CallGuardApplication).container
        // A missing or blank handle becomes "Unknown number", and that text is what the contact
        // lookup and spam check receive.
        val number = call.details.handle?.schemeSpecificPart?.takeIf { it.isNotBlank() } ?: "Unknown number"
        val contactName = container.contactsRepository.lookupDisplayName(number)
        // callerNumberVerificationStatus exists from API 30. Earlier versions and any unlisted
        // status map to UNAVAILABLE.
        val carrierVerification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            when (call.details.callerNumberVerificationStatus) {
                android.telecom.Connection.VERIFICATION_STATUS_PASSED -> CarrierVerification.PASSED
                android.telecom.Connection.VERIFICATION_STATUS_FAILED -> CarrierVerification.FAILED
                android.telecom.Connection.VERIFICATION_STATUS_NOT_VERIFIED -> CarrierVerification.NOT_VERIFIED
                else -> CarrierVerification.UNAVAILABLE
            }
        } else {
            CarrierVerification.UNAVAILABLE
        }
        val spamOutcome = SpamHeuristicEngine.classify(
            phoneNumber = number,
            isInContacts = !contactName.isNullOrBlank(),
            verificationStatus = carrierVerification,
            autoSilenceLikelySpam = container.appPreferences.autoSilenceLikelySpam,
            aiAssistEnabled = container.appPreferences.aiAssistEnabled
        )
        val signedIn = container.authRepository.isSignedIn()
        // Only sign-in decides availability; credits change just the message. For example, signed
        // in with 0 credits gives aiHandleAvailable true with the balance-check text.
        val billingMessage = when {
            !container.authRepository.isSignedIn() -> "Sign in before using AI mode."
            container.creditRepository.getCredits() <= 0 -> "AI mode will check your live CallGuard balance before it starts."
            else -> "AI handoff is ready. Starting AI mode costs 1 credit."
        }
        ActiveCallManager.upsertCall(
            call = call,
            phoneNumber = number,
            contactName = contactName,
            outcome = spamOutcome,
            aiHandleAvailable = signedIn,
            aiHandleReason = billingMessage
        )
        // Refreshed on every update because conference and parent changes can alter whether
        // another call may be added.
        ActiveCallManager.setCanAddCall(canAddCall())
        val current = ActiveCallManager.uiState.value
        if (current.isVisible && ActiveCallManager.shouldShowReturnToCallNotification()) {
            ActiveCallNotificationManager.show(
                context = this,
                primaryText = current.contactName ?: current.phoneNumber,
                secondaryText = current.callStateLabel
            )
        } else {
            ActiveCallNotificationManager.cancel(this)
        }
    }

    private fun launchCallUi() {
        val intent = Intent(this, CallActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service. SINGLE_TOP with CLEAR_TOP
            // reuses an existing CallActivity instead of stacking another.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
        startActivity(intent)
    }

    companion object {
        private const val TAG = "CallGuardRemote"

        /**
         * Written in lifecycle callbacks and read by callers that may run on other threads, so
         * writes must be visible at once.
         */
        @Volatile
        private var currentService: CallGuardInCallService? = null

        fun requestMute(muted: Boolean): Boolean {
            val service = currentService ?: return false
            // runCatching turns any exception into false. True means only that nothing threw, not
            // that the state changed.
            return runCatching { service.setMuted(muted) }.isSuccess
        }

        fun requestSpeaker(enabled: Boolean): Boolean {
            val service = currentService ?: return false
            return runCatching {
                @Suppress("DEPRECATION")
                service.setAudioRoute(
                    if (enabled) CallAudioState.ROUTE_SPEAKER else preferredNonSpeakerRoute(service.callAudioState?.supportedRouteMask ?: 0)
                )
            }.isSuccess
        }

        fun requestAudioRoute(route: Int): Boolean {
            val service = currentService ?: return false
            return runCatching {
                @Suppress("DEPRECATION")
                service.setAudioRoute(route)
            }.isSuccess
        }

        fun requestQuietRouteForSilentAi(): Boolean {
            val service = currentService ?: return false
            return runCatching {
                @Suppress("DEPRECATION")
                val audioState = service.callAudioState
                // Only a speaker route is moved; earpiece or headset routes are left alone.
                // Silence is then enforced in every case.
                if (audioState?.route == CallAudioState.ROUTE_SPEAKER) {
                    @Suppress("DEPRECATION")
                    service.setAudioRoute(preferredNonLoudspeakerRouteForSilentAi(audioState.supportedRouteMask))
                }
                SilentAiCallAudioController.enforceSilence(service)
            }.isSuccess
        }

        fun getAvailableAudioEndpointOptions(): List<AudioEndpointOption> {
            val service = currentService ?: return emptyList()
            // distinctBy keeps the first endpoint for each identifier, so repeated entries show
            // once.
            return service.availableCallEndpoints
                .map(::toAudioEndpointOption)
                .distinctBy { it.id }
        }

        fun getCurrentAudioEndpointId(): String? {
            val service = currentService ?: return null
            return service.currentCallEndpoint?.identifier?.toString()
        }

        fun requestAudioEndpoint(
            endpointId: String,
            onComplete: ((Boolean, String?) -> Unit)? = null
        ): Boolean {
            val service = currentService ?: return false
            // requestCallEndpointChange needs API 34. On older versions the failure is reported
            // through onComplete as well as the return value.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                onComplete?.invoke(false, "This Android version doesn't support headset-level audio routing.")
                return false
            }
            val targetEndpoint = service.availableCallEndpoints
                .firstOrNull { it.identifier.toString() == endpointId }
            // The id comes from the last snapshot, so a device that disconnected since then is
            // reported as unavailable.
            if (targetEndpoint == null) {
                onComplete?.invoke(false, "That audio device is no longer available.")
                return false
            }
            // True means the request was submitted. The real result arrives later on the main
            // executor through onComplete.
            return runCatching {
                service.requestCallEndpointChange(
                    targetEndpoint,
                    service.mainExecutor,
                    object : OutcomeReceiver<Void?, CallEndpointException> {
                        override fun onResult(result: Void?) {
                            onComplete?.invoke(true, null)
                        }

                        override fun onError(error: CallEndpointException) {
                            onComplete?.invoke(
                                false,
                                error.message ?: "The audio route change was rejected."
                            )
                        }
                    }
                )
            }.onFailure {
                onComplete?.invoke(false, "CallGuard couldn't change the audio route automatically.")
            }.isSuccess
        }

        fun requestSilenceRinger(): Boolean {
            val service = currentService ?: return false
            return runCatching {
                // Only the ringing sound stops; the call stays in its ringing state.
                service.getSystemService(TelecomManager::class.java)?.silenceRinger()
            }.isSuccess
        }

        /**
         * Bluetooth beats a wired headset. For example, a mask with both bits gives BLUETOOTH, and
         * mask 0 gives EARPIECE.
         */
        internal fun preferredNonSpeakerRoute(supportedMask: Int): Int {
            return when {
                supportedMask and CallAudioState.ROUTE_BLUETOOTH != 0 -> CallAudioState.ROUTE_BLUETOOTH
                supportedMask and CallAudioState.ROUTE_WIRED_HEADSET != 0 -> CallAudioState.ROUTE_WIRED_HEADSET
                else -> CallAudioState.ROUTE_EARPIECE
            }
        }

        /**
         * Reverse priority to preferredNonSpeakerRoute: the same mask with both bits gives
         * WIRED_HEADSET here.
         */
        internal fun preferredNonLoudspeakerRouteForSilentAi(supportedMask: Int): Int {
            return when {
                supportedMask and CallAudioState.ROUTE_WIRED_HEADSET != 0 -> CallAudioState.ROUTE_WIRED_HEADSET
                supportedMask and CallAudioState.ROUTE_BLUETOOTH != 0 -> CallAudioState.ROUTE_BLUETOOTH
                else -> CallAudioState.ROUTE_EARPIECE
            }
        }

        private fun toAudioEndpointOption(endpoint: CallEndpoint): AudioEndpointOption {
            val fallbackLabel = when (endpoint.endpointType) {
                CallEndpoint.TYPE_BLUETOOTH -> "Bluetooth"
                CallEndpoint.TYPE_WIRED_HEADSET -> "Headset"
                CallEndpoint.TYPE_SPEAKER -> "Speaker"
                CallEndpoint.TYPE_EARPIECE -> "Phone"
                CallEndpoint.TYPE_STREAMING -> "Streaming"
                else -> "Audio device"
            }
            // The system name is trimmed, and a blank name falls back to the type label, so an
            // unnamed TYPE_SPEAKER endpoint shows as "Speaker".
            val label = endpoint.endpointName.toString().trim().ifBlank { fallbackLabel }
            return AudioEndpointOption(
                id = endpoint.identifier.toString(),
                label = label,
                endpointType = endpoint.endpointType
            )
        }
    }
}
