/*
 * Suspend block that marks one AI handoff command as being worked on, by recording the status
 * "processing" with no result detail in the handoff repository.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.handoff.AiHandoffCommandRecord
import kotlinx.coroutines.CoroutineScope

internal class CallActivityStartCommandPollingClosure1x1(
    private val app: CallGuardApplication,
    private val handoffId: String,
    private val cmd: AiHandoffCommandRecord,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The record is selected by handoffId together with the command's id.
        app.container.aiHandoffRepository.updateCommandStatus(
            handoffId = handoffId,
            commandId = cmd.commandId,
            status = "processing",
            resultDetail = null,
        )
    }
}
