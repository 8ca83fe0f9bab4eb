/*
 * Optional account web URLs, each null when the backend omits or blanks it.
 */
package com.talvinix.callguard.data.auth

data class CallGuardAccountLinks(
    val accountSetupUrl: String?,
    val topUpUrl: String?,
    val accountUrl: String?,
    val adminUrl: String?,
)
