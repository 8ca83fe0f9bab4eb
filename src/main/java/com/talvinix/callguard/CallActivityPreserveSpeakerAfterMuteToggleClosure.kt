package com.talvinix.callguard

import com.talvinix.callguard.telecom.ActiveCallManager
import kotlinx.coroutines.CoroutineScope

// Turns the speaker back on after a mute toggle, retrying once if it didn't stick.
internal class CallActivityPreserveSpeakerAfterMuteToggleClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        kotlinx.coroutines.delay(120)
        ActiveCallManager.requestSpeaker(true)
        kotlinx.coroutines.delay(220)
        if (!ActiveCallManager.uiState.value.isSpeakerOn) {
            ActiveCallManager.requestSpeaker(true)
        }
    }
}
