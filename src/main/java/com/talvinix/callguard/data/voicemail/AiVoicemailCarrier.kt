/*
 * Works out which supported carrier the SIM belongs to and builds the dial codes that turn that
 * carrier's busy forwarding on or off. A carrier is found either through fromSim, which
 * detectSupportedAiVoicemailCarrier feeds from TelephonyManager, or through fromId for a stored
 * id. Each entry then reshapes the target number its own way before wrapping it in its code, and
 * nothing is kept between calls.
 */
package com.talvinix.callguard.data.voicemail

import android.content.Context
import android.telephony.TelephonyManager

/**
 * Carriers whose busy forwarding can send rejected or busy calls to the AI voicemail number. AT&T
 * and T-Mobile follow the GSM busy-forwarding codes (**67); Verizon uses its own *71 / *73.
 */
enum class AiVoicemailCarrier(
    val id: String,
    val displayName: String,
    private val simOperators: Set<String>,
    private val operatorNames: List<String>,
) {
    ATT(
        id = "att",
        displayName = "AT&T",
        simOperators = setOf("310030", "310070", "310150", "310170", "310280", "310380", "310410", "310560", "310680", "311180"),
        operatorNames = listOf("at&t", "att"),
    ),
    T_MOBILE(
        id = "tmobile",
        displayName = "T-Mobile",
        simOperators = setOf("310160", "310200", "310210", "310220", "310230", "310240", "310250", "310260", "310270", "310310", "310490", "310660", "310800"),
        operatorNames = listOf("t-mobile", "tmobile"),
    ),
    VERIZON(
        id = "verizon",
        displayName = "Verizon",
        simOperators = setOf("310004", "310010", "310012", "310013", "311110", "311270", "311280", "311390", "311480", "311489"),
        operatorNames = listOf("verizon"),
    );

    /**
     * Verizon gets the national form and the other carriers get the dialable form, so " +1 (555)
     * 010-4444" becomes "*715550104444" for Verizon and "**67*+15550104444#" for the others.
     */
    fun buildEnableBusyForwardingCode(targetNumber: String): String = when (this) {
        VERIZON -> "*71${nationalNumber(targetNumber)}"
        else -> "**67*${dialableNumber(targetNumber)}#"
    }

    fun buildDisableBusyForwardingCode(): String = when (this) {
        VERIZON -> "*73"
        else -> "##67#"
    }

    fun setupSummary(targetNumber: String): String =
        "$displayName forwards calls you reject or can't take to CallGuard AI voicemail at $targetNumber."

    companion object {
        fun fromId(id: String?): AiVoicemailCarrier? {
            // " ATT " matches ATT, while a null, blank or unknown id gives null.
            val cleanId = id?.trim()?.lowercase()
            if (cleanId.isNullOrEmpty()) return null
            return entries.firstOrNull { it.id == cleanId }
        }

        internal fun fromSim(simOperator: String?, simOperatorName: String?): AiVoicemailCarrier? {
            val operator = simOperator?.trim().orEmpty()
            val name = simOperatorName?.trim()?.lowercase().orEmpty()
            // The SIM operator code is tried first and wins over the name. Only when the code
            // matches no set is the lowercased name searched for each carrier's name fragments, in
            // entry order, so a null code with the name "Verizon Wireless" gives VERIZON.
            return entries.firstOrNull { operator in it.simOperators }
                ?: entries.firstOrNull { carrier -> name.isNotEmpty() && carrier.operatorNames.any { name.contains(it) } }
        }

        private fun dialableNumber(number: String): String {
            val trimmed = number.trim()
            val digits = trimmed.filter(Char::isDigit)
            // Drops every non-digit, including * and #, but keeps a leading + so the international
            // form survives.
            return if (trimmed.startsWith("+")) "+$digits" else digits
        }

        // Verizon's codes take the 10-digit US number.
        private fun nationalNumber(number: String): String {
            val digits = number.filter(Char::isDigit)
            // Only an 11-digit string that starts with 1 loses that 1, while "5550104444" and
            // digit strings of any other length pass through unchanged.
            return if (digits.length == 11 && digits.startsWith("1")) digits.drop(1) else digits
        }
    }
}

/** Reads the SIM's carrier; null when the phone can't tell or the carrier isn't supported. */
fun detectSupportedAiVoicemailCarrier(context: Context): AiVoicemailCarrier? {
    val telephonyManager = context.getSystemService(TelephonyManager::class.java) ?: return null
    return AiVoicemailCarrier.fromSim(telephonyManager.simOperator, telephonyManager.simOperatorName)
}
