/*
 * Exception for a failed API call, carrying its numeric status code.
 */
package com.talvinix.callguard.data.auth

class CallGuardApiException(
    val statusCode: Int,
    override val message: String,
) : IllegalStateException(message)
