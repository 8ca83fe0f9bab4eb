/*
 * Builds an AI handoff request from the active call's caller details and the user's selected AI
 * character, then returns the repository's response to it.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.handoff.AiHandoffRequest
import com.talvinix.callguard.data.handoff.AiHandoffResponse
import com.talvinix.callguard.telecom.ActiveCallUiState
import kotlinx.coroutines.CoroutineScope

internal class CallActivityLaunchAiHandleFlowResponseClosure1x1(
    private val app: CallGuardApplication,
    private val userId: String,
    private val uiState: ActiveCallUiState
) : suspend (CoroutineScope) -> AiHandoffResponse {

    override suspend fun invoke(scope: CoroutineScope): AiHandoffResponse {
        // Exceptions from requestHandoff are not caught here and propagate to the invoker; the
        // character id is read from preferences on each invocation, not at construction.
        return app.container.aiHandoffRepository.requestHandoff(
            AiHandoffRequest(
                userId,
                uiState.phoneNumber,
                uiState.contactName,
                uiState.spamLabel,
                uiState.spamScore,
                uiState.suggestedDecision,
                app.container.appPreferences.selectedAiCharacterId
            )
        )
    }
}
