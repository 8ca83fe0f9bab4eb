/*
 * Talks to the remote CallGuard backend over HTTP with JSON bodies. It creates AI call handoffs,
 * reports usage for billing, updates handoff and command status, polls pending commands, lists
 * callback candidates and summaries, and starts AI callbacks. Every public method builds its URL
 * from the configured base URL and opens a blocking HttpURLConnection with 8-second connect and
 * read timeouts. It adds a bearer token when a session exists, writes a JSON body where the call
 * needs one, and then checks the status code. Non-2xx codes become an IllegalStateException
 * carrying the server's message or a fallback, and 2xx bodies are mapped into record types with
 * defaults for missing fields.
 */
package com.talvinix.callguard.data.handoff

import android.util.Log
import com.talvinix.callguard.data.auth.AuthRepository
import com.talvinix.callguard.data.prefs.AppPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * Holds no state of its own beyond the injected preferences, read for the base URL on every call,
 * and the auth repository, read for the token on every call, so a changed base URL or a new
 * session applies to the next request. All methods do network I/O on the calling thread and must
 * not run on the Android main thread.
 */
class AiHandoffRepository(
    private val appPreferences: AppPreferences,
    private val authRepository: AuthRepository,
) {
    /**
     * Creates a handoff on the backend and returns its id, status, credits and optional telephony
     * details. It throws IllegalStateException on any non-2xx code, and a JSONException if the
     * body is not a JSON object.
     */
    fun requestHandoff(request: AiHandoffRequest): AiHandoffResponse {
        // trimEnd keeps the path from getting a double slash when the stored base URL ends in "/".
        val endpoint = URL("${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs")
        Log.i(TAG, "requestHandoff -> $endpoint phone=${request.phoneNumber}")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            // Headers must be set here, before the output stream is opened. Opening it connects,
            // and after that setRequestProperty no longer works.
            applyAuthorizationHeader()
        }

        // Opening and closing the output stream sends the request body; use closes it even if a
        // write fails.
        connection.outputStream.use { stream ->
            JSONObject().apply {
                // A null or blank userId is left out of the body entirely rather than sent as an
                // empty string; aiCharacterId below follows the same rule.
                request.userId?.takeIf { it.isNotBlank() }?.let { put("userId", it) }
                put("phoneNumber", request.phoneNumber)
                put("contactName", request.contactName)
                put("spamLabel", request.spamLabel)
                put("spamScore", request.spamScore)
                put("suggestedDecision", request.suggestedDecision)
                request.aiCharacterId?.takeIf { it.isNotBlank() }?.let { put("aiCharacterId", it) }
                put("handoffMode", request.handoffMode)
                put("billingMode", request.billingMode)
                put("aiStartCreditCost", request.aiStartCreditCost)
                put("aiCreditsPerMinute", request.aiCreditsPerMinute)
                put("chargeOnlyWhenAiModeEnabled", request.chargeOnlyWhenAiModeEnabled)
            }.let { body ->
                stream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
        }

        // Reading responseCode blocks until the server answers and gives the code that selects
        // which stream readBody reads.
        val status = connection.responseCode
        // 2xx codes read the input stream and others the error stream; an empty body becomes "{}"
        // so the JSONObject constructor does not throw on it.
        val responseText = readBody(connection, status in 200..299).ifBlank { "{}" }
        val response = JSONObject(responseText)

        if (status !in 200..299) {
            // The error text prefers the body's "message", then its "error", then a generic text
            // with the code. For example, a 402 with {"error":"no credits"} throws "no credits".
            val error = response.optString("message").ifBlank {
                response.optString("error").ifBlank { "AI handoff request failed with HTTP $status" }
            }
            Log.e(TAG, "requestHandoff failed http=$status message=$error")
            throw IllegalStateException(error)
        }

        Log.i(TAG, "requestHandoff success http=$status handoffId=${response.optString("handoffId")}")

        // The billing object is optional; without it, or without a non-blank meteringSessionId
        // inside it, meteringSessionId is null.
        val billing = response.optJSONObject("billing")
        // Missing fields get fixed defaults: handoffId "unknown-handoff", status "queued", message
        // "AI handoff created." and remainingCredits 0. The optional strings become null when
        // absent or blank.
        return AiHandoffResponse(
            handoffId = response.optString("handoffId").ifBlank { "unknown-handoff" },
            status = response.optString("status").ifBlank { "queued" },
            statusDetail = response.optString("statusDetail").takeIf { it.isNotBlank() },
            message = response.optString("message").ifBlank { "AI handoff created." },
            remainingCredits = response.optInt("remainingCredits", 0),
            meteringSessionId = billing?.optString("meteringSessionId")?.takeIf { it.isNotBlank() },
            telephonyTargetNumber = response.optString("telephonyTargetNumber").takeIf { it.isNotBlank() },
            provider = response.optString("provider").takeIf { it.isNotBlank() },
            aiCharacterId = response.optString("aiCharacterId").takeIf { it.isNotBlank() },
            aiCharacterName = response.optString("aiCharacterName").takeIf { it.isNotBlank() },
            handoffMode = response.optString("handoffMode").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Posts one usage event for a metering session and returns the backend's running billing
     * totals; it throws IllegalStateException on a non-2xx code.
     */
    fun reportUsageEvent(
        handoffId: String,
        meteringSessionId: String,
        eventType: String,
        aiModeElapsedSeconds: Int,
        reason: String? = null,
    ): AiUsageBillingResponse {
        val endpoint = URL("${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId/usage-events")
        Log.i(
            TAG,
            "reportUsageEvent -> $endpoint type=$eventType meteringSessionId=$meteringSessionId elapsed=$aiModeElapsedSeconds"
        )
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader()
        }

        connection.outputStream.use { stream ->
            JSONObject().apply {
                put("eventType", eventType)
                put("meteringSessionId", meteringSessionId)
                // Each call gets a fresh id of the event type, an underscore and a random UUID, so
                // calling again for the same event sends a different clientEventId.
                put("clientEventId", "${eventType}_${UUID.randomUUID()}")
                // The timestamp is the device clock at send time, written by Instant.toString in
                // ISO-8601 UTC form.
                put("occurredAt", Instant.now().toString())
                // Negative elapsed values are clamped, so -5 is sent as 0.
                put("aiModeElapsedSeconds", aiModeElapsedSeconds.coerceAtLeast(0))
                reason?.takeIf(String::isNotBlank)?.let { put("reason", it) }
            }.let { body ->
                stream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
        }

        val status = connection.responseCode
        val responseText = readBody(connection, status in 200..299).ifBlank { "{}" }
        val response = JSONObject(responseText)

        if (status !in 200..299) {
            val error = response.optString("message").ifBlank {
                response.optString("error").ifBlank { "AI usage event failed with HTTP $status" }
            }
            Log.e(TAG, "reportUsageEvent failed handoffId=$handoffId http=$status message=$error")
            throw IllegalStateException(error)
        }

        // A response without a billing object is treated as an empty one, so every field below
        // takes its default.
        val billing = response.optJSONObject("billing") ?: JSONObject()
        // When the server omits aiModeElapsedSeconds, the clamped value this call sent is returned
        // instead. A missing creditsPerMinute defaults to 1, while charged and remaining credits
        // default to 0.
        return AiUsageBillingResponse(
            chargedCreditsTotal = billing.optInt("chargedCreditsTotal", 0),
            remainingCredits = billing.optInt("remainingCredits", 0),
            aiModeElapsedSeconds = billing.optInt("aiModeElapsedSeconds", aiModeElapsedSeconds.coerceAtLeast(0)),
            creditsPerMinute = billing.optInt("creditsPerMinute", 1),
        )
    }

    /**
     * Patches a handoff's status and optional detail; it returns nothing on success and throws
     * IllegalStateException on a non-2xx code.
     */
    fun updateHandoffStatus(
        handoffId: String,
        status: String,
        statusDetail: String? = null,
    ) {
        val endpoint = URL("${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId")
        Log.i(TAG, "updateHandoffStatus -> $endpoint status=$status detail=$statusDetail")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "PATCH"
            connectTimeout = 8_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader()
        }

        connection.outputStream.use { stream ->
            JSONObject().apply {
                put("status", status)
                // Null or blank detail is omitted, so the server receives only the status.
                statusDetail?.takeIf(String::isNotBlank)?.let { put("statusDetail", it) }
            }.let { body ->
                stream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
        }

        val responseCode = connection.responseCode
        if (responseCode !in 200..299) {
            // Only a failing response is parsed here, from the error stream, and only its
            // "message" field is consulted for the exception text.
            val responseText = readBody(connection, useInputStream = false).ifBlank { "{}" }
            val response = JSONObject(responseText)
            val error = response.optString("message").ifBlank {
                "AI handoff update failed with HTTP $responseCode"
            }
            Log.e(TAG, "updateHandoffStatus failed handoffId=$handoffId http=$responseCode message=$error")
            throw IllegalStateException(error)
        }
        // The success body is read and discarded, which drains the response stream.
        readBody(connection)
        Log.i(TAG, "updateHandoffStatus success handoffId=$handoffId http=$responseCode status=$status")
    }

    /**
     * Fetches commands the backend reports as pending for a handoff and maps each one to a record.
     */
    fun fetchPendingCommands(handoffId: String): List<AiHandoffCommandRecord> {
        // The pending filter is applied by the server through the query string; the returned list
        // is not filtered again here.
        val endpoint = URL("${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId/commands?status=pending")
        Log.d(TAG, "fetchPendingCommands -> $endpoint")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader()
        }

        val responseCode = connection.responseCode
        val responseText = readBody(connection, responseCode in 200..299).ifBlank { "{}" }
        val response = JSONObject(responseText)

        if (responseCode !in 200..299) {
            val error = response.optString("message").ifBlank {
                "Fetch commands failed with HTTP $responseCode"
            }
            Log.e(TAG, "fetchPendingCommands failed handoffId=$handoffId http=$responseCode message=$error")
            throw IllegalStateException(error)
        }

        // A response without a "commands" array yields an empty list rather than an error.
        val arr = response.optJSONArray("commands") ?: return emptyList()
        Log.d(TAG, "fetchPendingCommands success handoffId=$handoffId http=$responseCode count=${arr.length()}")
        // getJSONObject throws a JSONException if any array element is not an object, which fails
        // the whole fetch.
        return (0 until arr.length()).map { i ->
            val cmd = arr.getJSONObject(i)
            // Missing string fields become "". The payload is null when absent or JSON null, and
            // otherwise a one-level map whose nested objects and arrays stay as JSON types.
            AiHandoffCommandRecord(
                commandId = cmd.optString("commandId", ""),
                handoffId = cmd.optString("handoffId", ""),
                type = cmd.optString("type", ""),
                status = cmd.optString("status", ""),
                payload = if (cmd.has("payload") && !cmd.isNull("payload")) jsonObjectToMap(cmd.getJSONObject("payload")) else null,
                requestedBy = cmd.takeOptionalString("requestedBy"),
                resultDetail = cmd.takeOptionalString("resultDetail"),
                createdAt = cmd.optString("createdAt", ""),
                updatedAt = cmd.optString("updatedAt", ""),
            )
        }
    }

    /**
     * Patches one command's status and result detail; it throws IllegalStateException on a non-2xx
     * code.
     */
    fun updateCommandStatus(
        handoffId: String,
        commandId: String,
        status: String,
        resultDetail: String? = null,
    ) {
        val endpoint = URL("${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId/commands/$commandId")
        Log.i(TAG, "updateCommandStatus -> handoffId=$handoffId commandId=$commandId status=$status detail=$resultDetail")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "PATCH"
            connectTimeout = 8_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader()
        }

        connection.outputStream.use { stream ->
            JSONObject().apply {
                put("status", status)
                // Any non-null resultDetail is sent, including a blank one, unlike the blank check
                // in updateHandoffStatus.
                resultDetail?.let { put("resultDetail", it) }
            }.let { body ->
                stream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
        }

        val responseCode = connection.responseCode
        if (responseCode !in 200..299) {
            // Error text comes from the error body's "message", falling back to a text with the
            // code.
            val responseText = readBody(connection, useInputStream = false).ifBlank { "{}" }
            val response = JSONObject(responseText)
            val error = response.optString("message").ifBlank {
                "Update command failed with HTTP $responseCode"
            }
            Log.e(TAG, "updateCommandStatus failed handoffId=$handoffId commandId=$commandId http=$responseCode message=$error")
            throw IllegalStateException(error)
        }
        // The success body is read and discarded.
        readBody(connection)
        Log.i(TAG, "updateCommandStatus success handoffId=$handoffId commandId=$commandId status=$status")
    }

    /**
     * Lists handoffs the backend offers as callback candidates, up to the given limit.
     */
    fun fetchPendingCallbackCandidates(limit: Int = 10): List<CallbackCandidateRecord> {
        val endpoint = URL(
            "${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/callback-candidates?limit=${limit.coerceAtLeast(1)}"
        )
        Log.d(TAG, "fetchPendingCallbackCandidates -> $endpoint")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader()
        }

        val responseCode = connection.responseCode
        val responseText = readBody(connection, responseCode in 200..299).ifBlank { "{}" }
        val response = JSONObject(responseText)

        if (responseCode !in 200..299) {
            val error = response.optString("message").ifBlank {
                "Fetch callback candidates failed with HTTP $responseCode"
            }
            Log.e(TAG, "fetchPendingCallbackCandidates failed http=$responseCode message=$error")
            throw IllegalStateException(error)
        }

        // A missing "candidates" array gives an empty list.
        val arr = response.optJSONArray("candidates") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val json = arr.getJSONObject(i)
            // Required strings use optString without a default and become "" when missing; the
            // takeOptionalString fields become null instead.
            CallbackCandidateRecord(
                handoffId = json.optString("handoffId"),
                callbackNumber = json.optString("callbackNumber"),
                contactName = json.takeOptionalString("contactName"),
                originalPhoneNumber = json.optString("originalPhoneNumber"),
                spamLabel = json.optString("spamLabel"),
                transcriptSummary = json.takeOptionalString("transcriptSummary"),
                callbackCandidateDetectedAt = json.takeOptionalString("callbackCandidateDetectedAt"),
                updatedAt = json.optString("updatedAt"),
            )
        }
    }

    /**
     * Lists recent AI call summaries, up to the given limit.
     */
    fun fetchRecentSummaries(limit: Int = 20): List<AiCallSummaryRecord> {
        val endpoint = URL(
            "${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/summaries?limit=${limit.coerceAtLeast(1)}"
        )
        Log.d(TAG, "fetchRecentSummaries -> $endpoint")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader()
        }

        val responseCode = connection.responseCode
        val responseText = readBody(connection, responseCode in 200..299).ifBlank { "{}" }
        val response = JSONObject(responseText)

        if (responseCode !in 200..299) {
            val error = response.optString("message").ifBlank {
                "Fetch summaries failed with HTTP $responseCode"
            }
            Log.e(TAG, "fetchRecentSummaries failed http=$responseCode message=$error")
            throw IllegalStateException(error)
        }

        // A missing "summaries" array gives an empty list.
        val arr = response.optJSONArray("summaries") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val json = arr.getJSONObject(i)
            // Required strings fall back to "" and optional ones to null, so callers can tell
            // absent transcripts and callback fields apart from present ones.
            AiCallSummaryRecord(
                handoffId = json.optString("handoffId"),
                phoneNumber = json.optString("phoneNumber"),
                contactName = json.takeOptionalString("contactName"),
                spamLabel = json.optString("spamLabel"),
                status = json.optString("status"),
                transcriptSummary = json.takeOptionalString("transcriptSummary"),
                transcriptText = json.takeOptionalString("transcriptText"),
                callbackCandidateNumber = json.takeOptionalString("callbackCandidateNumber"),
                callbackCandidateStatus = json.takeOptionalString("callbackCandidateStatus"),
                callbackCandidateDetectedAt = json.takeOptionalString("callbackCandidateDetectedAt"),
                updatedAt = json.optString("updatedAt"),
            )
        }
    }

    /**
     * Marks a handoff's callback candidate as ignored with a PATCH action; it throws
     * IllegalStateException on a non-2xx code.
     */
    fun ignoreCallbackCandidate(handoffId: String) {
        val endpoint = URL("${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId/callback-candidate")
        Log.i(TAG, "ignoreCallbackCandidate -> $endpoint")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "PATCH"
            connectTimeout = 8_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader()
        }
        connection.outputStream.use { stream ->
            JSONObject().apply {
                put("action", "ignore")
            }.let { body ->
                stream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
        }

        val responseCode = connection.responseCode
        if (responseCode !in 200..299) {
            val responseText = readBody(connection, useInputStream = false).ifBlank { "{}" }
            val response = JSONObject(responseText)
            val error = response.optString("message").ifBlank {
                "Ignore callback candidate failed with HTTP $responseCode"
            }
            Log.e(TAG, "ignoreCallbackCandidate failed handoffId=$handoffId http=$responseCode message=$error")
            throw IllegalStateException(error)
        }
        // The success body is drained and ignored; unlike the other updates, no success line is
        // logged.
        readBody(connection)
    }

    /**
     * Asks the backend to start an AI callback for an existing handoff and returns the ids and
     * status it reports.
     */
    fun startAiCallback(
        handoffId: String,
        aiCharacterId: String? = null,
    ): AiCallbackStartResponse {
        val endpoint = URL("${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId/callback")
        Log.i(TAG, "startAiCallback -> $endpoint")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader()
        }
        connection.outputStream.use { stream ->
            JSONObject().apply {
                // With no usable character id the body is an empty JSON object, and the server
                // chooses the character.
                aiCharacterId?.takeIf { it.isNotBlank() }?.let { put("aiCharacterId", it) }
            }.let { body ->
                stream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
        }

        val status = connection.responseCode
        val responseText = readBody(connection, status in 200..299).ifBlank { "{}" }
        val response = JSONObject(responseText)
        // Error text follows the same message, then error, then fallback order as requestHandoff.
        if (status !in 200..299) {
            val error = response.optString("message").ifBlank {
                response.optString("error").ifBlank { "AI callback failed with HTTP $status" }
            }
            Log.e(TAG, "startAiCallback failed handoffId=$handoffId http=$status message=$error")
            throw IllegalStateException(error)
        }

        // Both ids fall back to the handoffId passed in, so a response without them still gives
        // non-blank ids. Status defaults to "queued_for_telephony" and credits to 0.
        return AiCallbackStartResponse(
            sourceHandoffId = response.optString("sourceHandoffId").ifBlank { handoffId },
            callbackHandoffId = response.optString("callbackHandoffId").ifBlank { handoffId },
            status = response.optString("status").ifBlank { "queued_for_telephony" },
            statusDetail = response.takeOptionalString("statusDetail"),
            message = response.optString("message").ifBlank { "AI callback started." },
            remainingCredits = response.optInt("remainingCredits", 0),
        )
    }

    /**
     * Copies only the top level of the object. JSONObject.NULL values become Kotlin null, while
     * nested JSONObject and JSONArray values are stored as they are. A null argument returns null.
     */
    private fun jsonObjectToMap(obj: JSONObject?): Map<String, Any?>? {
        if (obj == null) return null
        val map = mutableMapOf<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = obj.get(key)
            map[key] = if (value == JSONObject.NULL) null else value
        }
        return map
    }

    /**
     * Reads the whole input or error stream as text. The error stream can be null, for example
     * when the server sent no body, and orEmpty turns that into "".
     */
    private fun readBody(connection: HttpURLConnection, useInputStream: Boolean = true): String {
        return (if (useInputStream) connection.inputStream else connection.errorStream)
            ?.let { BufferedReader(InputStreamReader(it)) }
            ?.use(BufferedReader::readText)
            .orEmpty()
    }

    /**
     * Returns null when the key is missing or JSON null, and for blank text. The isNull check
     * comes first because optString on JSON null returns the text "null" instead of an empty
     * string.
     */
    private fun JSONObject.takeOptionalString(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    /**
     * Adds the bearer header only when the auth repository has a non-blank session token;
     * otherwise the request goes out without authorization.
     */
    private fun HttpURLConnection.applyAuthorizationHeader() {
        authRepository.getSessionToken()
            ?.takeIf { it.isNotBlank() }
            ?.let { token ->
                setRequestProperty("Authorization", "Bearer $token")
            }
    }

    companion object {
        /**
         * One log tag is shared by every request and failure line this repository writes.
         */
        private const val TAG = "CallGuardRemote"
    }
}
