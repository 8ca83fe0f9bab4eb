package com.talvinix.callguard

// Key model for the dial pad: the digit and the letters that go with it.
data class DialPadKey(val digit: String, val letters: String)
