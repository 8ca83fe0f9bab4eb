package com.talvinix.callguard

// Maps an item index to the key of the item at that index.
class DialerActivitySettingsScreenInvokeInlinedItemsDefaultClosure2x2(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
