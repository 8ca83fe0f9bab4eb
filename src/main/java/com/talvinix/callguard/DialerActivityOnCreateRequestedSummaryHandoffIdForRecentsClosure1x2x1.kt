/*
 * Wraps the requested summary handoff id, which may be null, in a new Compose MutableState on each
 * call.
 */
package com.talvinix.callguard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class DialerActivityOnCreateRequestedSummaryHandoffIdForRecentsClosure1x2x1(
  private val requestedSummaryHandoffId: String?,
) : () -> MutableState<String?> {
  override fun invoke(): MutableState<String?> = mutableStateOf(requestedSummaryHandoffId)
}
