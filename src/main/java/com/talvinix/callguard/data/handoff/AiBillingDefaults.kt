/*
 * Fixed AI billing constants: the cost to start, the cost per minute, a charging flag and a mode
 * label.
 */
package com.talvinix.callguard.data.handoff

object AiBillingDefaults {
    const val AI_START_CREDIT_COST = 1
    const val AI_CREDITS_PER_MINUTE = 1
    const val CHARGE_ONLY_WHEN_AI_MODE_ENABLED = true
    const val BILLING_MODE_AI_MINUTES = "ai_minutes"
}
