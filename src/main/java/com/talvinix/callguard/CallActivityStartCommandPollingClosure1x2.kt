/*
 * Suspend block that stores a DTMF sequence's outcome on its AI handoff command, mapping success
 * to "completed" and anything else to "failed".
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.handoff.AiHandoffCommandRecord
import kotlinx.coroutines.CoroutineScope

internal class CallActivityStartCommandPollingClosure1x2(
    private val app: CallGuardApplication,
    private val handoffId: String,
    private val cmd: AiHandoffCommandRecord,
    private val result: CallActivity.DtmfSequenceResult,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Status depends on result.success alone; the result's detail is passed through unchanged
        // in both cases.
        app.container.aiHandoffRepository.updateCommandStatus(
            handoffId = handoffId,
            commandId = cmd.commandId,
            status = if (result.success) "completed" else "failed",
            resultDetail = result.detail,
        )
    }
}
