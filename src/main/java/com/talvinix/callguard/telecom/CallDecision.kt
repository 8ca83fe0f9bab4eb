/*
 * The four call verdicts: allow, silence, reject or block.
 */
package com.talvinix.callguard.telecom

enum class CallDecision {
    ALLOW,
    SILENCE,
    REJECT,
    BLOCK
}
