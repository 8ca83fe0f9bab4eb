/*
 * Starts generating an incoming-call background from the typed prompt and writes the outcome into
 * shared Compose states. A blank prompt or a run already in progress is rejected at once with a
 * status message. Otherwise a coroutine in authScope calls the repository on the IO dispatcher,
 * then copies the returned prompt, timestamp, image path and message into the states and the
 * account snapshot. A 401 API error triggers signOutOfCallGuard.
 */
package com.talvinix.callguard

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot
import com.talvinix.callguard.data.auth.CallGuardApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DialerActivityOnCreateGenerateIncomingCallBackgroundClosure1x1(
    private val authScope: CoroutineScope,
    private val backgroundPromptState: MutableState<String>,
    private val backgroundStatusMessageState: MutableState<String>,
    private val backgroundGenerationInProgressState: MutableState<Boolean>,
    private val activity: DialerActivity,
    private val signOutOfCallGuard: (String) -> Unit,
    private val app: CallGuardApplication,
    private val backgroundUpdatedAtState: MutableState<String>,
    private val backgroundImagePathState: MutableState<String>,
    private val accountSnapshotState: MutableState<CallGuardAccountSnapshot?>,
) : () -> Any {
    /**
     * Returns Unit when the request is rejected, or the launched Job otherwise, which is why the
     * declared type is Any.
     */
    override fun invoke(): Any {
        // The trimmed text is both checked here and sent to the repository.
        val prompt = backgroundPromptState.value.trim()
        if (prompt.isBlank()) {
            backgroundStatusMessageState.value = "Describe the incoming call background first."
            return Unit
        }
        // Guards against a second concurrent run; the flag is set inside the launched coroutine
        // and cleared in finally.
        if (backgroundGenerationInProgressState.value) {
            backgroundStatusMessageState.value = "Incoming call background generation is already running."
            return Unit
        }
        return authScope.launch {
            backgroundGenerationInProgressState.value = true
            backgroundStatusMessageState.value = "Generating incoming call background…"
            try {
                val result = withContext(Dispatchers.IO) {
                    app.container.incomingCallBackgroundRepository.generate(prompt)
                }
                backgroundPromptState.value = result.metadata.prompt
                backgroundUpdatedAtState.value = result.metadata.updatedAt
                backgroundImagePathState.value = result.imagePath
                backgroundStatusMessageState.value = result.message
                // A null snapshot stays null; otherwise only its background metadata is replaced.
                accountSnapshotState.value = accountSnapshotState.value?.copy(
                    incomingCallBackground = result.metadata,
                )
                Toast.makeText(
                    activity,
                    result.message,
                    Toast.LENGTH_LONG,
                ).show()
            } catch (error: Exception) {
                // Only a 401 API error signs the user out; the status message below is set for
                // every failure, including after a sign-out.
                if (error is CallGuardApiException && error.statusCode == 401) {
                    signOutOfCallGuard("Your CallGuard session expired. Sign in again.")
                }
                backgroundStatusMessageState.value =
                    error.message ?: "Unable to generate that incoming call background right now."
            } finally {
                // Runs on success, failure and cancellation, so the in-progress guard cannot stay
                // set.
                backgroundGenerationInProgressState.value = false
            }
        }
    }
}
