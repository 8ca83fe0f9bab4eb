package com.talvinix.callguard

// Gives no value for any item.
object DialerActivitySettingsScreenInvokeInlinedItemsDefaultClosure2x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
