package com.talvinix.callguard.data.handoff

import com.talvinix.callguard.telecom.ActiveCallUiState

// Reconciles metered usage against each emitted active-call state.
internal class AiUsageMeteringManagerStartClosure1x1(
    private val manager: AiUsageMeteringManager,
) : suspend (ActiveCallUiState) -> Unit {
    override suspend fun invoke(state: ActiveCallUiState) {
        manager.reconcile(state)
    }
}
