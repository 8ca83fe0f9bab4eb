/*
 * Plays one keypad digit as DTMF in a coroutine tied to the activity lifecycle, with a short toast
 * of the result detail on failure.
 */
package com.talvinix.callguard

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class CallActivityOnCreateClosure2x2x13(private val activity: CallActivity) : (Char) -> Unit {
    override fun invoke(digit: Char) {
        // Launching in lifecycleScope cancels playback when the activity is destroyed.
        activity.lifecycleScope.launch {
            val result = activity.playDtmfSequence(
                digit.toString(),
                "local_keypad"
            )
            if (!result.success) {
                Toast.makeText(activity, result.detail, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
