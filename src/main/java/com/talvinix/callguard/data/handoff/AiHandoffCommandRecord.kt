/*
 * One command issued against a handoff, with its type, status, optional free-form payload and
 * string timestamps.
 */
package com.talvinix.callguard.data.handoff

data class AiHandoffCommandRecord(
    val commandId: String,
    val handoffId: String,
    val type: String,
    val status: String,
    val payload: Map<String, Any?>?,
    val requestedBy: String?,
    val resultDetail: String?,
    val createdAt: String,
    val updatedAt: String
)
