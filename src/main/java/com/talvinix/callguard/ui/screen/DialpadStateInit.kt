/*
 * Factory that returns a new MutableState set to false on every invoke call.
 */
package com.talvinix.callguard.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DialpadStateInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(value = false)
}
