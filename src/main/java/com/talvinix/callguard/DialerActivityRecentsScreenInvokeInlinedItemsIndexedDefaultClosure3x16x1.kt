/*
 * Builds a lazy-list item key for an index by passing that index and its event to key.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.screening.CallEvent

class DialerActivityRecentsScreenInvokeInlinedItemsIndexedDefaultClosure3x16x1(
    private val key: (Int, CallEvent) -> Any,
    private val items: List<CallEvent>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
