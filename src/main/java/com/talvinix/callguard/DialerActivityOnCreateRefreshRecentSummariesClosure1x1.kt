/*
 * Reloads the recent AI call summaries for DialerActivity. Without a session token, it empties the
 * list and clears the status and loading flags. Otherwise a coroutine in authScope fetches
 * summaries (passing 25) on the IO dispatcher, publishes them, then runs
 * CallbackCandidateNotifier.pollAndShow. An Exception from either step becomes the status message.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.handoff.AiCallSummaryRecord
import com.talvinix.callguard.data.handoff.CallbackCandidateNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DialerActivityOnCreateRefreshRecentSummariesClosure1x1(
  private val app: CallGuardApplication,
  private val authScope: CoroutineScope,
  private val recentSummaries: MutableState<List<AiCallSummaryRecord>>,
  private val summariesStatusMessage: MutableState<String?>,
  private val summariesLoading: MutableState<Boolean>,
  private val activity: DialerActivity,
) : () -> Unit {
  override fun invoke() {
      val token = app.container.authRepository.getSessionToken()
      // The reset happens synchronously with no coroutine, so no list from an earlier session
      // stays visible.
      if (token.isNullOrBlank()) {
        recentSummaries.value = emptyList()
        summariesStatusMessage.value = null
        summariesLoading.value = false
        return
      }
      authScope.launch {
        summariesLoading.value = true
        try {
          val summaries = withContext(Dispatchers.IO) {
            app.container.aiHandoffRepository.fetchRecentSummaries(25)
          }
          // The list is published before the notifier runs, so a failure in pollAndShow keeps the
          // new list while its message is shown.
          recentSummaries.value = summaries
          withContext(Dispatchers.IO) {
            CallbackCandidateNotifier.pollAndShow(
              activity,
              app.container.appPreferences,
              app.container.authRepository,
              app.container.aiHandoffRepository,
              10,
            )
          }
          summariesStatusMessage.value = null
        } catch (error: Exception) {
          // A null message falls back to the fixed text.
          summariesStatusMessage.value = error.message ?: "Unable to load AI summaries right now."
        } finally {
          summariesLoading.value = false
        }
      }
  }
}
