/*
 * Maps every index to null, but it still reads items[index], so an out-of-range index throws.
 */
package com.talvinix.callguard

import com.talvinix.callguard.data.screening.CallEvent

class DialerActivityRecentsScreenInvokeInlinedItemsIndexedDefaultClosure3x16x2(
    private val items: List<CallEvent>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
