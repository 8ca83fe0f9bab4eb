/*
 * Refreshes the shared account state. With a non-blank session token, it launches a coroutine in
 * authScope that builds an account snapshot on the IO dispatcher and passes it to
 * applyAccountSnapshot, or passes any Exception to handleAccountFailure. Without a token, it
 * resets the Compose states directly.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot
import com.talvinix.callguard.telecom.ActiveCallManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DialerActivityOnCreateRefreshLiveAccountClosure1x1(
  private val app: CallGuardApplication,
  private val authScope: CoroutineScope,
  private val signedInEmail: MutableState<String?>,
  private val liveCredits: MutableState<Int>,
  private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
  private val isAccountSyncInProgress: MutableState<Boolean>,
  private val applyAccountSnapshot: (CallGuardAccountSnapshot, String?) -> Unit,
  private val handleAccountFailure: (Throwable) -> Unit,
) : () -> Any {
  /**
   * Returns the launched Job when a token exists, or Unit on the signed-out path.
   */
  override fun invoke(): Any {
      val authRepository = app.container.authRepository
      val token = authRepository.getSessionToken()
      // A null, empty or whitespace-only token all count as signed out.
      return if (!token.isNullOrBlank()) {
        authScope.launch {
          // The flag is raised inside the coroutine, so it turns true only once authScope starts
          // running it.
          isAccountSyncInProgress.value = true
          try {
            val snapshot = withContext(
              Dispatchers.IO,
              DialerActivityOnCreateRefreshLiveAccountSnapshotClosure1x1x1x1(app, token),
            )
            applyAccountSnapshot(snapshot, null)
          } catch (error: Exception) {
            handleAccountFailure(error)
          } finally {
            // The finally block clears the flag whether the snapshot was applied or the failure
            // handler ran.
            isAccountSyncInProgress.value = false
          }
        }
      } else {
        // Signed out: clear the account state and disable AI assistance
        signedInEmail.value = null
        liveCredits.value = 0
        accountSnapshot.value = null
        // This mirrors the cleared fields by passing false and zero credits to ActiveCallManager.
        ActiveCallManager.refreshAiAvailability(false, 0)
        isAccountSyncInProgress.value = false
        Unit
      }
  }
}
