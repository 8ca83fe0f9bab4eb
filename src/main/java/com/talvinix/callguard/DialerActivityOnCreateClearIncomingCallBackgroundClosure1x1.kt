/*
 * Clears the custom incoming call background when any trace of one exists locally or in the
 * account snapshot, and otherwise only sets a status message. The clear runs on the IO dispatcher
 * inside authScope. On success the prompt, timestamp, image path and snapshot field are reset
 * together back on the launching context. A failure leaves those fields untouched, shows the error
 * message and signs out on an HTTP 401.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot
import com.talvinix.callguard.data.auth.CallGuardApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Clears the custom incoming call background, if there is one. */
internal class DialerActivityOnCreateClearIncomingCallBackgroundClosure1x1(
    private val authScope: CoroutineScope,
    private val incomingCallBackgroundPrompt: MutableState<String>,
    private val incomingCallBackgroundImagePath: MutableState<String>,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
    private val incomingCallBackgroundStatusMessage: MutableState<String>,
    private val signOutOfCallGuard: (String) -> Unit,
    private val app: CallGuardApplication,
    private val incomingCallBackgroundUpdatedAt: MutableState<String>,
) : () -> Any {
    override fun invoke(): Any {
        // Any one of the three being present leads to a repository clear; the method returns early
        // only when all three are empty.
        if (incomingCallBackgroundPrompt.value.isBlank() &&
            incomingCallBackgroundImagePath.value.isBlank() &&
            accountSnapshot.value?.incomingCallBackground == null
        ) {
            incomingCallBackgroundStatusMessage.value = "There isn't a custom incoming call background to clear."
            return Unit
        } else {
            // Returns the launched Job, which is why the return type is Any; the early branch
            // returns Unit.
            return authScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        app.container.incomingCallBackgroundRepository.clear()
                    }
                    incomingCallBackgroundPrompt.value = ""
                    incomingCallBackgroundUpdatedAt.value = ""
                    incomingCallBackgroundImagePath.value = ""
                    incomingCallBackgroundStatusMessage.value = "Incoming call background cleared."
                    accountSnapshot.value = accountSnapshot.value?.copy(incomingCallBackground = null)
                } catch (error: Exception) {
                    // A 401 is treated as an expired session, while other failures keep the user
                    // signed in.
                    if (error is CallGuardApiException && error.statusCode == 401) {
                        signOutOfCallGuard("Your CallGuard session expired. Sign in again.")
                    }
                    incomingCallBackgroundStatusMessage.value =
                        error.message ?: "Unable to clear the incoming call background right now."
                }
            }
        }
    }
}
