/*
 * Talks to the CallGuard backend in two ways: it trades a Google ID token for a session, and it
 * reads account status using a bearer token. Both calls build a connection with openConnection
 * from the base URL in appPreferences. readBody then reads the success or error stream, depending
 * on the status, and the text is parsed as JSON. A non-2xx status becomes a CallGuardApiException
 * with the server's message. A success body goes through parseAccountSnapshot, which throws
 * IllegalStateException when a required field is missing. Both calls block on network I/O with
 * 8-second timeouts, so they belong off the main thread.
 */
package com.talvinix.callguard.data.auth

import android.util.Log
import com.talvinix.callguard.BuildConfig
import com.talvinix.callguard.data.prefs.AppPreferences
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class CallGuardAccountRepository(
    private val appPreferences: AppPreferences
) {
    /**
     * On success it returns a session built from sessionToken and expiresAt, plus the parsed
     * snapshot. It throws if the status is non-2xx, if the token is missing, or if a required user
     * field is missing.
     */
    fun exchangeGoogleIdToken(googleIdToken: String): CallGuardAuthExchange {
        val connection = openConnection("/v1/auth/google", method = "POST")
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        val request = JSONObject().apply {
            put("googleIdToken", googleIdToken)
            put(
                "device",
                JSONObject().apply {
                    put("platform", "android")
                    put("appVersion", BuildConfig.VERSION_NAME)
                    put("packageName", BuildConfig.APPLICATION_ID)
                }
            )
        }
        // The body must be written before responseCode is read, because reading the status
        // completes the request.
        connection.outputStream.use { stream ->
            stream.write(request.toString().toByteArray(Charsets.UTF_8))
        }
        val responseCode = connection.responseCode
        // A blank body becomes "{}", and an unparseable one becomes an empty object, so an error
        // status still yields a fallback message rather than a parse failure.
        val responseBody = readBody(connection, useInputStream = responseCode in 200..299).ifBlank { "{}" }
        val body = runCatching { JSONObject(responseBody) }.getOrElse { JSONObject() }
        if (responseCode !in 200..299) {
            throw CallGuardApiException(
                statusCode = responseCode,
                message = extractErrorMessage(body, "Unable to complete Google sign-in right now.")
            )
        }
        // The token is checked before the snapshot is parsed, so a response with no token fails
        // here even if its user data is valid.
        val sessionToken = body.optNonBlankString("sessionToken")
            ?: throw IllegalStateException("CallGuard did not return a session token.")
        val snapshot = parseAccountSnapshot(body)
        Log.i(TAG, "exchangeGoogleIdToken success user=${snapshot.user.email} credits=${snapshot.creditBalance}")
        return CallGuardAuthExchange(
            session = CallGuardSession(
                sessionToken = sessionToken,
                expiresAt = body.optNonBlankString("expiresAt"),
                user = snapshot.user
            ),
            snapshot = snapshot
        )
    }

    /**
     * Unlike the sign-in exchange, this call needs no token in the response; only the snapshot
     * fields are read.
     */
    fun fetchAccountStatus(sessionToken: String): CallGuardAccountSnapshot {
        val connection = openConnection("/v1/account/status", method = "GET")
        connection.setRequestProperty("Authorization", "Bearer $sessionToken")
        val responseCode = connection.responseCode
        val responseBody = readBody(connection, useInputStream = responseCode in 200..299).ifBlank { "{}" }
        val body = runCatching { JSONObject(responseBody) }.getOrElse { JSONObject() }
        if (responseCode !in 200..299) {
            throw CallGuardApiException(
                statusCode = responseCode,
                message = extractErrorMessage(body, "Unable to refresh CallGuard account status.")
            )
        }
        val snapshot = parseAccountSnapshot(body)
        Log.i(TAG, "fetchAccountStatus success user=${snapshot.user.email} credits=${snapshot.creditBalance}")
        return snapshot
    }

    /**
     * Trimming trailing slashes prevents a double slash: a base ending in "/" plus
     * "/v1/auth/google" joins as a single path. The connection is not yet opened, so callers can
     * still add headers.
     */
    private fun openConnection(path: String, method: String): HttpURLConnection {
        val url = URL(appPreferences.backendBaseUrl.trimEnd('/') + path)
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
        }
    }

    /**
     * A missing section becomes an empty object, so its fields take their defaults: balance 0,
     * canUseAi false, minimumCreditsToStart 1, creditsPerMinute 1, chargeOnlyWhenAiModeEnabled
     * true. userId and email are the only fields that must be present.
     */
    private fun parseAccountSnapshot(json: JSONObject): CallGuardAccountSnapshot {
        val userJson = json.optJSONObject("user") ?: JSONObject()
        val creditsJson = json.optJSONObject("credits") ?: JSONObject()
        val aiJson = json.optJSONObject("ai") ?: JSONObject()
        val voicemailRoutingJson = json.optJSONObject("voicemailRouting") ?: JSONObject()
        val incomingCallBackgroundJson = json.optJSONObject("incomingCallBackground") ?: JSONObject()
        val linksJson = json.optJSONObject("links") ?: JSONObject()

        val user = CallGuardUser(
            userId = userJson.optNonBlankString("userId")
                ?: throw IllegalStateException("CallGuard account response is missing a user id."),
            email = userJson.optNonBlankString("email")
                ?: throw IllegalStateException("CallGuard account response is missing an email."),
            displayName = userJson.optNonBlankString("displayName") ?: "CallGuard user",
            photoUrl = userJson.optNonBlankString("photoUrl"),
            accountStatus = userJson.optNonBlankString("accountStatus") ?: "active",
            isAdmin = userJson.optBoolean("isAdmin", false)
        )

        return CallGuardAccountSnapshot(
            user = user,
            creditBalance = creditsJson.optInt("balance", 0),
            creditCurrency = creditsJson.optNonBlankString("currency") ?: "credits",
            canUseAi = aiJson.optBoolean("canUseAi", false),
            minimumCreditsToStart = aiJson.optInt("minimumCreditsToStart", 1),
            creditsPerMinute = aiJson.optInt("creditsPerMinute", 1),
            chargeOnlyWhenAiModeEnabled = aiJson.optBoolean("chargeOnlyWhenAiModeEnabled", true),
            voicemailRouting = if (voicemailRoutingJson.length() == 0) {
                // If the routing object is absent or empty, the result is null. If it has any key,
                // a routing is built, and a missing mode falls back to "selective_ai_voicemail".
                null
            } else {
                CallGuardVoicemailRouting(
                    mode = voicemailRoutingJson.optNonBlankString("mode") ?: "selective_ai_voicemail",
                    targetNumber = voicemailRoutingJson.optNonBlankString("targetNumber"),
                    supportedCarriers = voicemailRoutingJson.optJSONArray("supportedCarriers").toStringList(),
                    fallbackMode = voicemailRoutingJson.optNonBlankString("fallbackMode")
                )
            },
            incomingCallBackground = if (incomingCallBackgroundJson.length() == 0) {
                null
            } else {
                // An empty object gives null, but a non-empty object without a prompt throws,
                // which fails the whole snapshot.
                CallGuardIncomingCallBackground(
                    prompt = incomingCallBackgroundJson.optNonBlankString("prompt")
                        ?: throw IllegalStateException("CallGuard incoming-call background is missing a prompt."),
                    model = incomingCallBackgroundJson.optNonBlankString("model") ?: "gpt-image-2",
                    quality = incomingCallBackgroundJson.optNonBlankString("quality") ?: "medium",
                    size = incomingCallBackgroundJson.optNonBlankString("size") ?: "1024x1792",
                    outputFormat = incomingCallBackgroundJson.optNonBlankString("outputFormat") ?: "webp",
                    updatedAt = incomingCallBackgroundJson.optNonBlankString("updatedAt").orEmpty()
                )
            },
            links = CallGuardAccountLinks(
                accountSetupUrl = linksJson.optNonBlankString("accountSetupUrl"),
                topUpUrl = linksJson.optNonBlankString("topUpUrl"),
                accountUrl = linksJson.optNonBlankString("accountUrl"),
                adminUrl = linksJson.optNonBlankString("adminUrl")
            )
        )
    }

    /**
     * A null array yields an empty list. Blank entries are dropped and the others are kept
     * untrimmed, so ["a", " ", ""] becomes ["a"].
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                optString(index)
                    .takeIf { it.isNotBlank() }
                    ?.let(::add)
            }
        }
    }

    /**
     * "message" is preferred over "error", and blank values count as missing.
     */
    private fun extractErrorMessage(json: JSONObject, fallback: String): String {
        return json.optNonBlankString("message")
            ?: json.optNonBlankString("error")
            ?: fallback
    }

    /**
     * For error statuses, inputStream throws, so those use errorStream instead. errorStream can be
     * null when there is no body, which gives an empty string here.
     */
    private fun readBody(connection: HttpURLConnection, useInputStream: Boolean): String {
        val stream = if (useInputStream) connection.inputStream else connection.errorStream
        return stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
    }

    /**
     * isNull covers both a missing key and JSON null. Any other value is stringified and trimmed,
     * so 42 becomes "42" and "  " becomes null.
     */
    private fun JSONObject.optNonBlankString(key: String): String? {
        if (isNull(key)) return null
        val value = optString(key).trim()
        return value.ifEmpty { null }
    }

    private companion object {
        const val TAG = "CallGuardAuth"
    }
}
