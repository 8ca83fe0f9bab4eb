package com.talvinix.callguard

// Maps an item index to the content type of the item at that index.
class DialerActivitySettingsScreenInvokeInlinedItemsDefaultClosure2x3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
