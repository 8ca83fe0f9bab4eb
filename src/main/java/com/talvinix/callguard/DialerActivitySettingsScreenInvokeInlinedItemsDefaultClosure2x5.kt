package com.talvinix.callguard

// Gives no value for any item.
object DialerActivitySettingsScreenInvokeInlinedItemsDefaultClosure2x5 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
