package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state for the contact search query. */
internal object DialerActivityOnCreateContactQueryClosure1x2 : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
