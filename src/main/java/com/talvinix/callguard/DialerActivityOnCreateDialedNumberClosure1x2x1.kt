/*
 * Each call returns a new string state holder seeded with the number given at construction.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class DialerActivityOnCreateDialedNumberClosure1x2x1(
    private val initialNumber: String,
) : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(initialNumber)
}
