/*
 * Keeps one shared record of the live telecom call legs with their screening results and turns it
 * into a single ActiveCallUiState published as a StateFlow. Each mutator changes private fields
 * and then calls rebuildState. rebuildState picks an AI leg, whose number matches
 * pendingAiTargetNumber, and a primary leg from the rest. It ends leftover legs, rewrites the
 * handoff status text, publishes a fresh snapshot and may start a throttled auto-merge. Mute,
 * speaker, hold, video and DTMF requests go through CallGuardInCallService or the Call itself, and
 * local fields change only when a request is accepted. prepareAiParticipantCall must run before
 * the AI line connects, or that leg is treated as an ordinary call.
 */
package com.talvinix.callguard.telecom

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile
import android.util.Log
import com.talvinix.callguard.normalizePhoneNumber
import com.talvinix.callguard.telecom.CallGuardInCallService.Companion.preferredNonLoudspeakerRouteForSilentAi
import com.talvinix.callguard.telecom.CallGuardInCallService.Companion.preferredNonSpeakerRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ActiveCallManager {
    private const val TAG = "CallGuardRemote"
    // States in which a leg is connected and can be merged.
    private val ACTIVE_LIKE_STATES = setOf(Call.STATE_ACTIVE, Call.STATE_HOLDING)
    /**
     * Screening data for one leg, stored under its Call instance; being a data class, two entries
     * are equal only when the Call and all other fields match, which describeDtmfRouting relies on
     * when it labels roles with ==.
     */
    private data class TrackedCall(
        val call: Call,
        val phoneNumber: String,
        val contactName: String?,
        val outcome: ScreeningOutcome,
        val aiHandleAvailable: Boolean,
        val aiHandleReason: String,
    )

    /**
     * Setters such as setHandoffStatus copy the current value, while rebuildState builds a new
     * object and carries the handoff fields and userAction forward from the prior value.
     */
    private val _uiState = MutableStateFlow(ActiveCallUiState())
    val uiState: StateFlow<ActiveCallUiState> = _uiState.asStateFlow()

    /**
     * Insertion order matters: the AI lookup takes the first matching leg, and minByOrNull in the
     * primary lookup keeps the earliest-inserted leg when priorities tie.
     */
    private val trackedCalls = linkedMapOf<Call, TrackedCall>()
    private var canAddAnotherCall = false
    /**
     * Normalized number of the AI line being dialed; while blank, no leg counts as the AI
     * participant.
     */
    private var pendingAiTargetNumber: String = ""
    private var isDialingAiParticipant = false
    /**
     * Together with lastAutoMergeAttemptAtMs, caps auto-merge at 16 attempts spaced at least 750
     * ms apart.
     */
    private var autoMergeAttempts = 0
    private var lastAutoMergeAttemptAtMs = 0L
    private var manualMergeSuggested = false
    /**
     * One-shot latches so each kind of teardown is issued once per episode, not on every rebuild.
     */
    private var orphanAiTeardownRequested = false
    private var aiLegEndedTeardownRequested = false
    private var isMuted = false
    /**
     * 0 means no route known yet; otherwise one CallAudioState ROUTE_ constant, and the mask below
     * is an OR of those flags.
     */
    private var currentAudioRoute = 0
    private var supportedAudioRouteMask = 0
    /**
     * Set while an AI-mode mute is wanted but not yet accepted; rebuildState retries it until the
     * mute is accepted or reported.
     */
    private var pendingAutoMuteForAiMode = false
    private var suppressCallUiLaunch = false
    private var suppressReturnToCallNotification = false
    private var silentAiModeActive = false

    fun upsertCall(
        call: Call,
        phoneNumber: String,
        contactName: String?,
        outcome: ScreeningOutcome,
        aiHandleAvailable: Boolean,
        aiHandleReason: String,
    ) {
        // Putting an existing key replaces its data but keeps its original position in the linked
        // map.
        trackedCalls[call] = TrackedCall(
            call = call,
            phoneNumber = phoneNumber,
            contactName = contactName,
            outcome = outcome,
            aiHandleAvailable = aiHandleAvailable,
            aiHandleReason = aiHandleReason,
        )
        rebuildState()
    }

    fun refreshAiAvailability(
        isSignedIn: Boolean,
        credits: Int,
    ) {
        // No-op with no tracked legs, so availability set before the first upsertCall is not
        // remembered.
        if (trackedCalls.isEmpty()) return
        // Only sign-in decides availability; credits just change the text. Example: signed in with
        // 0 credits gives aiHandleAvailable true and the balance-check message.
        val reason =
            when {
                !isSignedIn -> "Sign in before using AI mode."
                credits <= 0 -> "AI mode will check your live CallGuard balance before it starts."
                else -> "AI handoff is ready. Starting AI mode costs 1 credit."
            }
        // The same flag and reason go to every leg, keys and order unchanged.
        trackedCalls.replaceAll { _, tracked ->
            tracked.copy(
                aiHandleAvailable = isSignedIn,
                aiHandleReason = reason,
            )
        }
        rebuildState()
    }

    fun removeCall(call: Call) {
        trackedCalls.remove(call)
        // Removing the last entry resets everything through clear, including silent AI mode and
        // both suppression flags; removing an unknown call still triggers a rebuild or clear.
        if (trackedCalls.isEmpty()) {
            clear()
            return
        }
        rebuildState()
    }

    /**
     * Publishes a blank state directly instead of calling rebuildState, so no pending auto-mute or
     * auto-merge runs afterward.
     */
    fun clear() {
        trackedCalls.clear()
        canAddAnotherCall = false
        pendingAiTargetNumber = ""
        isDialingAiParticipant = false
        autoMergeAttempts = 0
        lastAutoMergeAttemptAtMs = 0L
        manualMergeSuggested = false
        orphanAiTeardownRequested = false
        aiLegEndedTeardownRequested = false
        isMuted = false
        currentAudioRoute = 0
        supportedAudioRouteMask = 0
        pendingAutoMuteForAiMode = false
        suppressCallUiLaunch = false
        suppressReturnToCallNotification = false
        silentAiModeActive = false
        _uiState.value = ActiveCallUiState()
    }

    fun setCanAddCall(canAddCall: Boolean) {
        canAddAnotherCall = canAddCall
        rebuildState()
    }

    fun markUserAction(action: String) {
        // rebuildState copies prior.userAction, so the value survives rebuilds until clear or
        // until no connected leg remains.
        _uiState.value = _uiState.value.copy(userAction = action)
    }

    fun setCallUiLaunchSuppressed(suppressed: Boolean) {
        // Only read by shouldLaunchCallUi; not part of the UI state, so no rebuild follows.
        suppressCallUiLaunch = suppressed
    }

    fun shouldLaunchCallUi(): Boolean = !suppressCallUiLaunch

    fun setReturnToCallNotificationSuppressed(suppressed: Boolean) {
        suppressReturnToCallNotification = suppressed
    }

    fun shouldShowReturnToCallNotification(): Boolean = !suppressReturnToCallNotification

    fun activateSilentAiMode() {
        // Sets both suppression flags; deactivateSilentAiMode clears both, even if one was set
        // separately beforehand.
        silentAiModeActive = true
        suppressCallUiLaunch = true
        suppressReturnToCallNotification = true
    }

    fun deactivateSilentAiMode() {
        silentAiModeActive = false
        suppressCallUiLaunch = false
        suppressReturnToCallNotification = false
    }

    fun isSilentAiModeActive(): Boolean = silentAiModeActive

    /**
     * Legs in STATE_DISCONNECTED that are still in the map do not count.
     */
    fun hasActiveCalls(): Boolean = connectedTrackedCalls().isNotEmpty()

    fun setHandoffInProgress(inProgress: Boolean) {
        // Writes straight into the current state; rebuildState keeps this value through
        // prior.isHandoffInProgress.
        _uiState.value = _uiState.value.copy(isHandoffInProgress = inProgress)
    }

    fun setHandoffStatus(status: String) {
        _uiState.value = _uiState.value.copy(handoffStatus = status)
    }

    fun setHandoffResult(
        handoffId: String,
        handoffStatus: String,
        meteringSessionId: String?,
        telephonyTargetNumber: String?,
        telephonyProvider: String?,
    ) {
        // Null optional values become empty strings; dialAiAgainRecommended tests
        // telephonyTargetNumber for blankness.
        _uiState.value =
            _uiState.value.copy(
                handoffId = handoffId,
                handoffStatus = handoffStatus,
                meteringSessionId = meteringSessionId.orEmpty(),
                telephonyTargetNumber = telephonyTargetNumber.orEmpty(),
                telephonyProvider = telephonyProvider.orEmpty(),
            )
    }

    fun updateAudioState(
        muted: Boolean,
        route: Int,
        supportedRouteMask: Int,
    ) {
        // Rebuilds only when the reported mute, route or mask differs from the stored values,
        // which avoids emitting identical snapshots.
        val changed = muted != isMuted || route != currentAudioRoute || supportedRouteMask != supportedAudioRouteMask
        isMuted = muted
        currentAudioRoute = route
        supportedAudioRouteMask = supportedRouteMask
        // A reported mute covers any pending AI-mode mute, so the retry in
        // maybeApplyPendingAutoMute stops.
        if (muted) {
            pendingAutoMuteForAiMode = false
        }
        if (changed) {
            rebuildState()
        }
    }

    fun enableAutoMuteForAiMode() {
        // Marked pending first, so a refused request is retried by maybeApplyPendingAutoMute on
        // each later rebuild.
        pendingAutoMuteForAiMode = true
        if (CallGuardInCallService.requestMute(true)) {
            isMuted = true
            pendingAutoMuteForAiMode = false
        }
        rebuildState()
    }

    fun requestMute(muted: Boolean): Boolean {
        val accepted = CallGuardInCallService.requestMute(muted)
        // Local state is updated only when the service accepts; a later updateAudioState with the
        // reported state overrides it.
        if (accepted) {
            isMuted = muted
            rebuildState()
        }
        return accepted
    }

    fun requestSpeaker(enabled: Boolean): Boolean {
        val accepted = CallGuardInCallService.requestSpeaker(enabled)
        if (accepted) {
            // When turning the speaker off, the route is taken from preferredNonSpeakerRoute using
            // the last known mask.
            currentAudioRoute =
                if (enabled) {
                    CallAudioState.ROUTE_SPEAKER
                } else {
                    preferredNonSpeakerRoute(supportedAudioRouteMask)
                }
            rebuildState()
        }
        return accepted
    }

    fun requestAudioRoute(route: Int): Boolean {
        val accepted = CallGuardInCallService.requestAudioRoute(route)
        if (accepted) {
            currentAudioRoute = route
            rebuildState()
        }
        return accepted
    }

    fun requestQuietRouteForSilentAi(): Boolean {
        val accepted = CallGuardInCallService.requestQuietRouteForSilentAi()
        if (accepted) {
            // Only a local speaker route is replaced; any other route stays as recorded.
            if (currentAudioRoute == CallAudioState.ROUTE_SPEAKER) {
                currentAudioRoute = preferredNonLoudspeakerRouteForSilentAi(supportedAudioRouteMask)
            }
            rebuildState()
        }
        return accepted
    }

    fun requestVideoCall(): Boolean {
        // Targets the primary leg, falling back to the AI leg; returns false when there is
        // neither.
        val call = currentPrimaryCall() ?: currentFocusCall() ?: return false
        return runCatching {
            val currentState = call.details.videoState
            // Only audio-only calls need an upgrade request.
            if (currentState != VideoProfile.STATE_AUDIO_ONLY) {
                return@runCatching true
            }
            // With no video session the upgrade cannot be asked for, so false; any exception
            // inside also yields false through getOrDefault.
            val session = call.videoCall ?: return@runCatching false
            session.sendSessionModifyRequest(VideoProfile(VideoProfile.STATE_BIDIRECTIONAL))
            rebuildState()
            true
        }.getOrDefault(false)
    }

    fun requestHold(hold: Boolean): Boolean {
        // Same target choice as requestVideoCall; an exception from hold or unhold counts as not
        // accepted and skips the rebuild.
        val call = currentPrimaryCall() ?: currentFocusCall() ?: return false
        val accepted =
            runCatching {
                if (hold) {
                    call.hold()
                } else {
                    call.unhold()
                }
                true
            }.getOrDefault(false)
        if (accepted) {
            rebuildState()
        }
        return accepted
    }

    fun silenceRinger(): Boolean {
        return CallGuardInCallService.requestSilenceRinger()
    }

    fun prepareAiParticipantCall(targetNumber: String) {
        // Normalized so it can be compared with normalized tracked numbers in
        // currentAiParticipantTrackedCall; the merge counters reset so each AI dial gets a full 16
        // auto-merge attempts.
        pendingAiTargetNumber = normalizePhoneNumber(targetNumber)
        isDialingAiParticipant = true
        autoMergeAttempts = 0
        lastAutoMergeAttemptAtMs = 0L
        manualMergeSuggested = false
        setHandoffStatus("Calling the AI line now…")
        rebuildState()
    }

    fun markAiParticipantDialFailed(message: String) {
        // pendingAiTargetNumber stays set, so a later leg with that number is still recognized as
        // the AI participant.
        isDialingAiParticipant = false
        manualMergeSuggested = false
        setHandoffStatus(message)
        rebuildState()
    }

    fun answer() {
        // Focus is the primary leg first, and a ringing leg ranks highest, so an incoming call is
        // the one answered; answering is always audio-only.
        currentFocusCall()?.answer(VideoProfile.STATE_AUDIO_ONLY)
    }

    fun reject() {
        currentFocusCall()?.reject(false, null)
    }

    fun disconnect() {
        // endCall rejects the focus leg if it is ringing, otherwise disconnects it.
        currentFocusCall()?.let(::endCall)
    }

    fun disconnectAll() {
        // Works on a copy of the keys, so removals from the map during the loop do not disturb it;
        // disconnected legs still in the map are included.
        val calls = trackedCalls.keys.toList()
        calls.forEach(::endCall)
    }

    fun playDtmfTone(digit: Char): Boolean {
        // Digits go to the primary leg, which by construction is never the AI leg.
        val aiCall = currentAiParticipantTrackedCall()
        val primaryTracked = currentPrimaryTrackedCall(aiCall?.call)
        val primaryCall = primaryTracked?.call
        if (primaryCall == null) {
            Log.w(TAG, "playDtmfTone aborted digit=$digit reason=no_primary_call snapshot=${describeDtmfRouting()}")
            return false
        }
        Log.i(TAG, "playDtmfTone digit=$digit target=${describeTrackedCall(primaryTracked, "primary")} ai=${describeTrackedCall(aiCall, "ai")}")
        // Failure is logged with a routing snapshot and reported as false rather than thrown.
        return runCatching {
            primaryCall.playDtmfTone(digit)
            true
        }.getOrElse { throwable ->
            Log.e(TAG, "playDtmfTone failed digit=$digit snapshot=${describeDtmfRouting()} error=${throwable.message}", throwable)
            false
        }
    }

    fun stopDtmfTone() {
        val aiCall = currentAiParticipantTrackedCall()
        val primaryTracked = currentPrimaryTrackedCall(aiCall?.call)
        val primaryCall = primaryTracked?.call
        // With no primary leg nothing is sent; failures are only logged.
        if (primaryCall != null) {
            runCatching {
                Log.d(TAG, "stopDtmfTone target=${describeTrackedCall(primaryTracked, "primary")}")
                primaryCall.stopDtmfTone()
            }.onFailure { throwable ->
                Log.w(TAG, "stopDtmfTone failed snapshot=${describeDtmfRouting()} error=${throwable.message}")
            }
        }
    }

    /**
     * Builds a log line with masked numbers. Example: AI target ending 0123 and two connected legs
     * give "pendingAi=+…0123; connected=2; calls=primary{…} | ai{…}".
     */
    fun describeDtmfRouting(): String {
        val aiCall = currentAiParticipantTrackedCall()
        val primaryCall = currentPrimaryTrackedCall(aiCall?.call)
        val trackedCallsSnapshot = connectedTrackedCalls()
        val callsSummary =
            if (trackedCallsSnapshot.isEmpty()) {
                "none"
            } else {
                trackedCallsSnapshot.joinToString(" | ") { tracked ->
                    val role =
                        when {
                            tracked == primaryCall -> "primary"
                            tracked == aiCall -> "ai"
                            else -> "other"
                        }
                    describeTrackedCall(tracked, role)
                }
            }
        return "pendingAi=${maskPhoneNumberForDebug(pendingAiTargetNumber)}; " +
            "connected=${trackedCallsSnapshot.size}; " +
            "calls=$callsSummary"
    }

    fun dialAiAgainRecommended(): Boolean {
        val state = _uiState.value
        // True when a handoff returned a target number but no AI leg is in the current snapshot.
        return state.telephonyTargetNumber.isNotBlank() && !state.hasAiParticipantCall
    }

    /**
     * Needs both a primary and an AI leg. The first applicable strategy wins: conference primary
     * with AI, then AI with primary, then merge on either leg. An exception counts as not merged.
     */
    fun mergeAiCall(autoTriggered: Boolean = false): Boolean {
        val primaryCall = currentPrimaryCall() ?: return false
        val aiCall = currentAiParticipantCall() ?: return false
        val merged =
            runCatching {
                when {
                    primaryCall.conferenceableCalls.contains(aiCall) -> {
                        primaryCall.conference(aiCall)
                        true
                    }
                    aiCall.conferenceableCalls.contains(primaryCall) -> {
                        aiCall.conference(primaryCall)
                        true
                    }
                    primaryCall.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE) -> {
                        primaryCall.mergeConference()
                        true
                    }
                    aiCall.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE) -> {
                        aiCall.mergeConference()
                        true
                    }
                    else -> false
                }
            }.getOrDefault(false)
        if (merged) {
            manualMergeSuggested = false
            setHandoffStatus("Merge requested. If your phone prompts you, finish the conference in the system call UI.")
        } else {
            manualMergeSuggested = true
            // Auto-triggered failures leave the status alone, so the message set by maybeAutoMerge
            // stays visible.
            if (!autoTriggered) {
                setHandoffStatus("The AI line is connected. Use your phone’s Merge control to finish the 3-way call.")
            }
        }
        // This rebuild re-enters maybeAutoMerge; the timestamp that maybeAutoMerge sets beforehand
        // makes that nested call return at the 750 ms check.
        rebuildState()
        return merged
    }

    fun mergeCurrentCalls(): Boolean {
        // Any two connected legs, whatever their AI role; fewer than two returns false without
        // touching the status.
        val callLegs = connectedTrackedCalls().map { it.call }
        if (callLegs.size < 2) {
            return false
        }
        val merged = tryMergeCalls(callLegs)
        if (merged) {
            setHandoffStatus("Merge requested. If your phone prompts you, finish the conference in the system call UI.")
        }
        rebuildState()
        return merged
    }

    private fun rebuildState() {
        // Applied first so the snapshot's mute flag reflects a just-accepted auto-mute.
        maybeApplyPendingAutoMute()
        val prior = _uiState.value
        // With no connected leg, the AI dial state resets and an empty state is published;
        // disconnected entries stay in the map until removeCall.
        if (connectedTrackedCalls().isEmpty()) {
            pendingAiTargetNumber = ""
            isDialingAiParticipant = false
            manualMergeSuggested = false
            orphanAiTeardownRequested = false
            _uiState.value = ActiveCallUiState()
            return
        }
        val aiParticipantCall = currentAiParticipantTrackedCall()
        val primaryCall = currentPrimaryTrackedCall(aiParticipantCall?.call)
        // The AI leg was present last time and is gone now, while a primary remains during a
        // handoff with an id, so every remaining leg is ended once.
        if (prior.hasAiParticipantCall && aiParticipantCall == null && primaryCall != null && prior.handoffId.isNotBlank()) {
            if (!aiLegEndedTeardownRequested) {
                aiLegEndedTeardownRequested = true
                isDialingAiParticipant = false
                manualMergeSuggested = false
                setHandoffStatus("AI line ended. Ending the remaining call legs…")
                Log.i(TAG, "AI participant leg ended during handoff=${prior.handoffId}; disconnecting all remaining calls")
                disconnectAll()
            }
        } else if (aiParticipantCall != null) {
            // An AI leg is back, so the latch is re-armed for the next time it ends.
            aiLegEndedTeardownRequested = false
        }
        // An AI leg with no other connected leg is ended once, and an empty state is published
        // meanwhile.
        if (aiParticipantCall != null && primaryCall == null) {
            if (!orphanAiTeardownRequested) {
                orphanAiTeardownRequested = true
                isDialingAiParticipant = false
                manualMergeSuggested = false
                setHandoffStatus("Ending the leftover AI line…")
                endCall(aiParticipantCall.call)
            }
            _uiState.value = ActiveCallUiState()
            return
        }
        orphanAiTeardownRequested = false
        val focusTracked =
            primaryCall
                ?: aiParticipantCall
                ?: run {
                    _uiState.value = ActiveCallUiState()
                    return
                }
        val hasAiParticipantCall = aiParticipantCall != null
        val connectedCallLegs = connectedTrackedCalls()
        val hasMultipleLegs = connectedCallLegs.size > 1
        // True only with two or more connected legs, at least one of them on hold.
        val hasLiveHoldFriendlyLegs = hasMultipleLegs && connectedCallLegs.any { it.call.state == Call.STATE_HOLDING }
        val conferenceLive = isConferenceLive(primaryCall?.call, aiParticipantCall?.call)
        val canMergeAiParticipant = canMergeAiParticipant(primaryCall?.call, aiParticipantCall?.call)
        val canMergeCurrentCalls = canMergeCurrentCalls(connectedCallLegs.map { it.call })
        val focusCall = focusTracked.call
        // Any video state other than audio-only counts as video connected.
        val videoConnected = focusCall.details.videoState != VideoProfile.STATE_AUDIO_ONLY
        val canUpgradeToVideo =
            focusCall.state != Call.STATE_DISCONNECTED &&
                (videoConnected || focusCall.videoCall != null)
        val canControlConnectedCall =
            focusCall.details.can(Call.Details.CAPABILITY_HOLD) ||
                focusCall.details.can(Call.Details.CAPABILITY_SUPPORT_HOLD) ||
                focusCall.state == Call.STATE_HOLDING
        // Once the AI leg is active or held, dialing is over.
        if (hasAiParticipantCall && aiParticipantCall != null && aiParticipantCall.call.state in ACTIVE_LIKE_STATES) {
            isDialingAiParticipant = false
        }
        if (conferenceLive) {
            manualMergeSuggested = false
            isDialingAiParticipant = false
            // Only a blank status or one mentioning merge is replaced, so other messages set
            // meanwhile survive.
            if (prior.handoffStatus.isBlank() || prior.handoffStatus.contains("merge", ignoreCase = true)) {
                setHandoffStatus("AI is now live on the call.")
            }
        } else if (hasAiParticipantCall && aiParticipantCall != null && aiParticipantCall.call.state in ACTIVE_LIKE_STATES && !canMergeAiParticipant) {
            // The AI leg is connected but no merge path exists, so manual merge is suggested; the
            // text changes only from a blank, dialing or merge-requested status.
            manualMergeSuggested = true
            if (prior.handoffStatus.isBlank() ||
                prior.handoffStatus.contains("Calling the AI line", ignoreCase = true) ||
                prior.handoffStatus.contains("Merge requested", ignoreCase = true)
            ) {
                setHandoffStatus("The AI line is connected. Use your phone’s Merge control to finish the 3-way call.")
            }
        }
        // Arguments are positional. Handoff fields come from prior, except handoffStatus, which is
        // read again because setHandoffStatus may have changed it above. A route is offered if it
        // is in the mask or is current. Example: a mask of earpiece|speaker (1|8 = 9) with current
        // route bluetooth (2) offers earpiece, speaker and bluetooth, but not wired headset.
        _uiState.value =
            ActiveCallUiState(
                true,
                focusTracked.phoneNumber,
                focusTracked.contactName,
                if (conferenceLive) {
                    "AI conference live"
                } else {
                    toUiLabel(focusCall.state)
                },
                focusTracked.outcome.label,
                focusTracked.outcome.score,
                focusTracked.outcome.decision.name,
                focusTracked.aiHandleAvailable,
                focusTracked.aiHandleReason,
                prior.userAction,
                prior.handoffId,
                _uiState.value.handoffStatus,
                prior.meteringSessionId,
                prior.telephonyTargetNumber,
                prior.telephonyProvider,
                prior.isHandoffInProgress,
                isMuted,
                focusCall.state != Call.STATE_DISCONNECTED,
                currentAudioRoute == CallAudioState.ROUTE_SPEAKER,
                currentAudioRoute,
                focusCall.state != Call.STATE_DISCONNECTED &&
                    (currentAudioRoute != 0 || supportedAudioRouteMask != 0),
                (supportedAudioRouteMask and CallAudioState.ROUTE_EARPIECE) != 0 || currentAudioRoute == CallAudioState.ROUTE_EARPIECE,
                (supportedAudioRouteMask and CallAudioState.ROUTE_SPEAKER) != 0 || currentAudioRoute == CallAudioState.ROUTE_SPEAKER,
                (supportedAudioRouteMask and CallAudioState.ROUTE_BLUETOOTH) != 0 || currentAudioRoute == CallAudioState.ROUTE_BLUETOOTH,
                (supportedAudioRouteMask and CallAudioState.ROUTE_WIRED_HEADSET) != 0 || currentAudioRoute == CallAudioState.ROUTE_WIRED_HEADSET,
                focusCall.state == Call.STATE_RINGING,
                focusCall.state == Call.STATE_RINGING,
                focusCall.state == Call.STATE_ACTIVE || focusCall.state == Call.STATE_DIALING || focusCall.state == Call.STATE_HOLDING,
                canAddAnotherCall,
                hasMultipleLegs,
                hasLiveHoldFriendlyLegs,
                canMergeCurrentCalls,
                canUpgradeToVideo,
                videoConnected,
                canControlConnectedCall,
                focusCall.state == Call.STATE_HOLDING,
                canAddAnotherCall && !hasAiParticipantCall,
                hasAiParticipantCall,
                canMergeAiParticipant,
                conferenceLive,
                manualMergeSuggested,
            )
        // Runs after publishing, using the legs chosen in this rebuild.
        maybeAutoMerge(primaryCall?.call, aiParticipantCall?.call)
    }

    private fun maybeApplyPendingAutoMute() {
        // Skips when nothing is pending or the call is already muted; a refused request stays
        // pending.
        if (!pendingAutoMuteForAiMode || isMuted) return
        if (CallGuardInCallService.requestMute(true)) {
            isMuted = true
            pendingAutoMuteForAiMode = false
        }
    }

    /**
     * Merges only when both legs exist, a merge path is available and the AI leg is active or
     * held. The cap is checked before the throttle, so after 16 attempts every qualifying rebuild
     * asserts the manual-merge message again. Example: attempt at 1000 ms, a rebuild at 1500 ms
     * returns, and one at 1800 ms makes attempt two.
     */
    private fun maybeAutoMerge(
        primaryCall: Call?,
        aiParticipantCall: Call?,
    ) {
        if (primaryCall == null || aiParticipantCall == null) return
        if (!canMergeAiParticipant(primaryCall, aiParticipantCall)) return
        if (aiParticipantCall.state !in ACTIVE_LIKE_STATES) return

        val now = System.currentTimeMillis()
        if (autoMergeAttempts >= 16) {
            manualMergeSuggested = true
            setHandoffStatus("CallGuard couldn't finish the merge automatically. Use your phone’s Merge control to finish the 3-way call.")
            return
        }
        if (now - lastAutoMergeAttemptAtMs < 750L) return

        autoMergeAttempts += 1
        // Set before mergeAiCall because its rebuildState calls back into this method, and the
        // fresh timestamp stops a nested attempt.
        lastAutoMergeAttemptAtMs = now
        setHandoffStatus("AI line connected. Trying to merge it into the live call…")
        if (!mergeAiCall(autoTriggered = true) && autoMergeAttempts >= 16) {
            manualMergeSuggested = true
            setHandoffStatus("CallGuard couldn't finish the merge automatically. Use your phone’s Merge control to finish the 3-way call.")
            rebuildState()
        }
    }

    /**
     * Primary leg first, then the AI leg.
     */
    private fun currentFocusCall(): Call? = currentPrimaryCall() ?: currentAiParticipantCall()

    private fun currentPrimaryCall(): Call? = currentPrimaryTrackedCall(currentAiParticipantCall())?.call

    private fun currentAiParticipantCall(): Call? = currentAiParticipantTrackedCall()?.call

    private fun currentAiParticipantTrackedCall(): TrackedCall? {
        // Blank target means no AI leg; otherwise the first connected leg in insertion order whose
        // normalized number equals the target.
        if (pendingAiTargetNumber.isBlank()) return null
        return connectedTrackedCalls().firstOrNull { normalizePhoneNumber(it.phoneNumber) == pendingAiTargetNumber }
    }

    /**
     * Excludes the AI leg by reference; among the rest, the lowest callPriority wins. Example:
     * ringing (0) beats active (1).
     */
    private fun currentPrimaryTrackedCall(aiParticipantCall: Call?): TrackedCall? =
        connectedTrackedCalls()
            .filter { it.call !== aiParticipantCall }
            .minByOrNull { callPriority(it.call.state) }

    /**
     * Legs still in the map but already disconnected are excluded here and from every selection
     * built on it.
     */
    private fun connectedTrackedCalls(): List<TrackedCall> =
        trackedCalls.values.filter { tracked ->
            tracked.call.state != Call.STATE_DISCONNECTED
        }

    /**
     * identityHashCode stands in for an id so log lines about the same Call object can be matched.
     */
    private fun describeTrackedCall(tracked: TrackedCall?, role: String): String {
        if (tracked == null) return "$role=none"
        val call = tracked.call
        val details = call.details
        val aiCandidate = normalizePhoneNumber(tracked.phoneNumber) == pendingAiTargetNumber
        return buildString {
            append(role)
            append("{")
            append("id=").append(System.identityHashCode(call))
            append(",state=").append(toUiLabel(call.state))
            append(",num=").append(maskPhoneNumberForDebug(tracked.phoneNumber))
            append(",aiCandidate=").append(aiCandidate)
            append(",parent=").append(call.parent != null)
            append(",children=").append(call.children.size)
            append(",conferenceable=").append(call.conferenceableCalls.size)
            append(",canMerge=").append(details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE))
            append(",hasConferenceProp=").append(details.hasProperty(Call.Details.PROPERTY_CONFERENCE))
            append("}")
        }
    }

    /**
     * Null or blank input gives "none", a blank normalized value gives "blank", and otherwise only
     * the last four characters are kept. Example: a normalized value with a leading + ending in
     * 0123 becomes "+…0123".
     */
    private fun maskPhoneNumberForDebug(value: String?): String {
        if (value.isNullOrBlank()) return "none"
        val normalized = normalizePhoneNumber(value)
        if (normalized.isBlank()) return "blank"
        val suffix = normalized.takeLast(4)
        val prefix = if (normalized.startsWith("+")) "+…" else "…"
        return "$prefix$suffix"
    }

    /**
     * Mirrors the four strategies in mergeAiCall without performing any, so the UI flag and
     * auto-merge agree with what a merge would try.
     */
    private fun canMergeAiParticipant(
        primaryCall: Call?,
        aiParticipantCall: Call?,
    ): Boolean =
        primaryCall != null &&
            aiParticipantCall != null &&
            (
                primaryCall.conferenceableCalls.contains(aiParticipantCall) ||
                    aiParticipantCall.conferenceableCalls.contains(primaryCall) ||
                    primaryCall.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE) ||
                    aiParticipantCall.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE)
            )

    private fun canMergeCurrentCalls(callLegs: List<Call>): Boolean {
        if (callLegs.size < 2) return false
        // True if any leg has merge capability or lists another of these legs as conferenceable.
        return callLegs.any { call ->
            call.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE) ||
                call.conferenceableCalls.any { other -> callLegs.contains(other) }
        }
    }

    private fun tryMergeCalls(callLegs: List<Call>): Boolean {
        val connected = callLegs.filter { it.state != Call.STATE_DISCONNECTED }
        if (connected.size < 2) return false
        return runCatching {
            // First prefers an explicit pair of connected legs that are conferenceable with each
            // other; return true inside the inline runCatching exits the function directly.
            val pair = connected.firstNotNullOfOrNull { call ->
                call.conferenceableCalls.firstOrNull { other -> connected.contains(other) }?.let { call to it }
            }
            if (pair != null) {
                pair.first.conference(pair.second)
                return true
            }
            // Otherwise the first leg with merge capability is asked to merge; with none, false.
            val anchor = connected.firstOrNull { it.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE) } ?: return false
            anchor.mergeConference()
            true
        }.getOrDefault(false)
    }

    /**
     * Scans every tracked key, disconnected ones included, for the conference property, children
     * or a parent; it is also true when both given legs share a non-null parent.
     */
    private fun isConferenceLive(
        primaryCall: Call?,
        aiParticipantCall: Call?,
    ): Boolean =
        trackedCalls.keys.toList().any { call ->
            call.details.hasProperty(Call.Details.PROPERTY_CONFERENCE) ||
                call.children.isNotEmpty() ||
                call.parent != null
        } ||
            (
                primaryCall != null &&
                    aiParticipantCall != null &&
                    primaryCall.parent == aiParticipantCall.parent &&
                    primaryCall.parent != null
            )

    private fun toUiLabel(state: Int): String =
        when (state) {
            Call.STATE_NEW, Call.STATE_CONNECTING -> "Connecting…"
            Call.STATE_DIALING -> "Dialing…"
            Call.STATE_RINGING -> "Incoming call"
            Call.STATE_ACTIVE -> "Active call"
            Call.STATE_HOLDING -> "On hold"
            Call.STATE_DISCONNECTING -> "Ending…"
            Call.STATE_DISCONNECTED -> "Call ended"
            else -> "Call"
        }

    // Lower comes first when choosing the primary leg: a ringing call, then the live one.
    private fun callPriority(state: Int): Int =
        when (state) {
            Call.STATE_RINGING -> 0
            Call.STATE_ACTIVE -> 1
            // Dialing ranks above holding, so a newly dialed second leg becomes primary over a
            // held one.
            Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_NEW -> 2
            Call.STATE_HOLDING -> 3
            else -> 4
        }

    /**
     * A ringing call is rejected rather than disconnected; exceptions are logged and swallowed, so
     * callers get no result.
     */
    private fun endCall(call: Call) {
        runCatching {
            if (call.state == Call.STATE_RINGING) {
                call.reject(false, null)
            } else {
                call.disconnect()
            }
        }.onFailure { Log.w(TAG, "endCall failed: ${it.message}") }
    }
}
