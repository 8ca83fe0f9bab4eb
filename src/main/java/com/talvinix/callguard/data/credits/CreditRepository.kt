/*
 * Contract for reading and replacing a single integer credit balance.
 */
package com.talvinix.callguard.data.credits

interface CreditRepository {
    fun getCredits(): Int
    fun setCredits(credits: Int)
}
