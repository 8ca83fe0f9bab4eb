/*
 * String identifiers for the two AI handoff modes, live conference or voicemail.
 */
package com.talvinix.callguard.data.handoff

object AiHandoffModes {
    const val CONFERENCE_LIVE = "conference_live"
    const val AI_VOICEMAIL = "ai_voicemail"
}
