/*
 * Builds an AI voicemail handoff request from the current call's UI state and the stored AI
 * character choice, and sends it through the handoff repository, returning the backend response.
 * It has the shape of a suspend function taking a CoroutineScope, which it ignores, so a caller
 * can pass it straight to withContext.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.handoff.AiHandoffModes
import com.talvinix.callguard.data.handoff.AiHandoffRequest
import com.talvinix.callguard.data.handoff.AiHandoffResponse
import com.talvinix.callguard.telecom.ActiveCallUiState
import kotlinx.coroutines.CoroutineScope

internal class CallActivityLaunchAiVoicemailFlowResponseClosure1x1(
    private val app: CallGuardApplication,
    private val userId: String,
    private val uiState: ActiveCallUiState,
) : suspend (CoroutineScope) -> AiHandoffResponse {
    override suspend fun invoke(scope: CoroutineScope): AiHandoffResponse {
        return app.container.aiHandoffRepository.requestHandoff(
            AiHandoffRequest(
                userId = userId,
                phoneNumber = uiState.phoneNumber,
                contactName = uiState.contactName,
                spamLabel = uiState.spamLabel,
                spamScore = uiState.spamScore,
                suggestedDecision = uiState.suggestedDecision,
                aiCharacterId = app.container.appPreferences.selectedAiCharacterId,
                handoffMode = AiHandoffModes.AI_VOICEMAIL,
            ),
        )
    }
}
