/*
 * Stores the credit balance as one integer in private shared preferences and returns zero when
 * nothing has been saved yet.
 */
package com.talvinix.callguard.data.credits

import android.content.Context

class PreferencesCreditRepository(context: Context) : CreditRepository {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun getCredits(): Int {
        return prefs.getInt(KEY_CREDITS, DEFAULT_CREDITS)
    }

    override fun setCredits(credits: Int) {
        // Negative values are clamped to zero, so -3 is stored as 0; apply updates memory at once
        // and writes to disk in the background.
        prefs.edit().putInt(KEY_CREDITS, credits.coerceAtLeast(0)).apply()
    }

    private companion object {
        private const val PREFS_NAME = "credit_state"
        private const val KEY_CREDITS = "credits"
        private const val DEFAULT_CREDITS = 0
    }
}
