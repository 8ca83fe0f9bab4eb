/*
 * Keeps screened-call events as a single JSON array string in private shared preferences and
 * mirrors them in a state flow for observers. Each write reads the stored string, changes the
 * array, then hands it to saveTrimmed, which caps the array, saves it and republishes the list.
 * The flow is filled once at construction and afterwards is only replaced by saveTrimmed, so the
 * stored data and the observed list change together. A follow-up user action is merged into the
 * newest event for the same number when one exists.
 */
package com.talvinix.callguard.data.screening

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class CallEventStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Declared after prefs because loadEvents reads prefs during construction, and property
     * initializers run in order.
     */
    private val _events = MutableStateFlow(loadEvents())
    val events = _events.asStateFlow()

    fun append(event: CallEvent) {
        // Works from the stored string rather than the flow, so the new event lands at the end of
        // the array, which is the newest position.
        val existing = JSONArray(prefs.getString(KEY_EVENTS, "[]") ?: "[]")
        existing.put(event.toJson())
        saveTrimmed(existing)
    }

    fun updateLatestUserAction(
        phoneNumber: String,
        userAction: String,
        handoffId: String? = null,
        handoffStatus: String? = null,
        telephonyTargetNumber: String? = null,
    ) {
        val existing = JSONArray(prefs.getString(KEY_EVENTS, "[]") ?: "[]")
        // Walks from the end, newest first, so only the most recent event for the number changes;
        // with matches at indices 2 and 5, only index 5 is updated.
        for (index in existing.length() - 1 downTo 0) {
            val item = existing.getJSONObject(index)
            if (item.optString("phoneNumber") == phoneNumber) {
                item.put("userAction", userAction)
                // Null arguments leave any handoff value already on the event untouched rather
                // than clearing it.
                if (handoffId != null) item.put("handoffId", handoffId)
                if (handoffStatus != null) item.put("handoffStatus", handoffStatus)
                if (telephonyTargetNumber != null) item.put("telephonyTargetNumber", telephonyTargetNumber)
                // The matched event keeps its place and timestamp, and only its fields change.
                saveTrimmed(existing)
                return
            }
        }
        // No stored event has this number, so a placeholder event with decision UNKNOWN and score
        // 0 carries the action instead.
        append(
            CallEvent(
                timestampMillis = System.currentTimeMillis(),
                phoneNumber = phoneNumber,
                contactName = null,
                label = "User action",
                decision = "UNKNOWN",
                score = 0,
                reasons = listOf("User action recorded after call-screening event."),
                aiAssistSuggested = false,
                userAction = userAction,
                handoffId = handoffId,
                handoffStatus = handoffStatus,
                telephonyTargetNumber = telephonyTargetNumber,
            ),
        )
    }

    /**
     * Returns the current flow value, newest first.
     */
    fun list(): List<CallEvent> = _events.value

    // Events are stored oldest first and exposed newest first.
    private fun loadEvents(): List<CallEvent> {
        val array = JSONArray(prefs.getString(KEY_EVENTS, "[]") ?: "[]")
        return (array.length() - 1 downTo 0).map { index -> array.getJSONObject(index).toCallEvent() }
    }

    private fun saveTrimmed(array: JSONArray) {
        val output = JSONArray()
        // Keeps only the last MAX_EVENTS entries and drops the oldest; with 53 stored, start is 3
        // and indices 0 to 2 are discarded.
        val start = (array.length() - MAX_EVENTS).coerceAtLeast(0)
        for (index in start until array.length()) {
            output.put(array.getJSONObject(index))
        }
        // apply writes in the background, while the flow below is updated at once on the calling
        // thread.
        prefs.edit().putString(KEY_EVENTS, output.toString()).apply()
        _events.value = output.toCallEventList()
    }

    private fun JSONArray.toCallEventList(): List<CallEvent> =
        (length() - 1 downTo 0).map { index -> getJSONObject(index).toCallEvent() }

    private fun CallEvent.toJson(): JSONObject = JSONObject().apply {
        put("timestampMillis", timestampMillis)
        put("phoneNumber", phoneNumber)
        // Null optional fields are written without a usable value and are read back as null
        // through the blank checks in toCallEvent.
        put("contactName", contactName)
        put("label", label)
        put("decision", decision)
        put("score", score)
        put("aiAssistSuggested", aiAssistSuggested)
        put("userAction", userAction)
        put("handoffId", handoffId)
        put("handoffStatus", handoffStatus)
        put("telephonyTargetNumber", telephonyTargetNumber)
        put("reasons", JSONArray(reasons))
    }

    private fun JSONObject.toCallEvent(): CallEvent {
        // Missing fields fall back to the opt defaults of 0, false or an empty string, and a blank
        // optional string becomes null.
        val reasonsJson = optJSONArray("reasons") ?: JSONArray()
        return CallEvent(
            timestampMillis = optLong("timestampMillis"),
            phoneNumber = optString("phoneNumber"),
            contactName = optString("contactName").takeIf { it.isNotBlank() },
            label = optString("label"),
            decision = optString("decision"),
            score = optInt("score"),
            reasons = (0 until reasonsJson.length()).map { reasonsJson.optString(it) },
            aiAssistSuggested = optBoolean("aiAssistSuggested"),
            userAction = optString("userAction").takeIf { it.isNotBlank() },
            handoffId = optString("handoffId").takeIf { it.isNotBlank() },
            handoffStatus = optString("handoffStatus").takeIf { it.isNotBlank() },
            telephonyTargetNumber = optString("telephonyTargetNumber").takeIf { it.isNotBlank() },
        )
    }

    private companion object {
        const val PREFS_NAME = "screening_events"
        const val KEY_EVENTS = "events"
        /**
         * Upper bound on stored events, enforced on every save by saveTrimmed.
         */
        const val MAX_EVENTS = 50
    }
}
