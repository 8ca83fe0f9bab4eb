/*
 * Click handler that sends its one fixed digit to the tone callback.
 */
package com.talvinix.callguard.ui.screen

internal class DialpadKeyClick(
    private val onDialpadTone: (Char) -> Unit,
    private val digit: Char,
) : () -> Unit {
    override fun invoke() {
        onDialpadTone(digit)
    }
}
