/*
 * Immutable value holding a prompt, model and output settings as strings, with an update time.
 */
package com.talvinix.callguard.data.auth

data class CallGuardIncomingCallBackground(
    val prompt: String,
    val model: String,
    val quality: String,
    val size: String,
    val outputFormat: String,
    val updatedAt: String,
)
