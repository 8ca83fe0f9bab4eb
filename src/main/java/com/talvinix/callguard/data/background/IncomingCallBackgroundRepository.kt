/*
 * Generates and clears an incoming call background through one authenticated JSON endpoint on the
 * configured backend, and keeps a copy of the image in app storage. generate posts the prompt,
 * decodes the returned Base64 image, writes it under filesDir, then records prompt, timestamp and
 * path in AppPreferences. clear sends DELETE when a session token exists, then wipes the local
 * files and those preferences. In both, a non-JSON body or non-2xx status throws before any local
 * state changes, and all calls do blocking network and file I/O.
 */
package com.talvinix.callguard.data.background

import android.content.Context
import android.util.Base64
import android.util.Log
import com.talvinix.callguard.data.auth.AuthRepository
import com.talvinix.callguard.data.auth.CallGuardApiException
import com.talvinix.callguard.data.auth.CallGuardIncomingCallBackground
import com.talvinix.callguard.data.prefs.AppPreferences
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class IncomingCallBackgroundRepository(
    context: Context,
    private val appPreferences: AppPreferences,
    private val authRepository: AuthRepository
) {
    /**
     * Kept as the application context so the repository holds no shorter-lived Context.
     */
    private val applicationContext = context.applicationContext

    fun generate(prompt: String): IncomingCallBackgroundGenerateResult {
        // Trimmed so a whitespace-only prompt is rejected and the cleaned text is what is sent and
        // used as fallback.
        val cleanPrompt = prompt.trim()
        if (cleanPrompt.isBlank()) {
            throw IllegalStateException("Describe the incoming call background first.")
        }

        val connection = openConnection(
            method = "POST",
            payload = JSONObject().apply {
                put("prompt", cleanPrompt)
            }
        )

        // Reading responseCode sends the request and waits for the status, which decides whether
        // readBody reads the normal or the error stream.
        val statusCode = connection.responseCode
        val responseBody = readBody(connection, useInputStream = statusCode in 200..299)
        // A body such as an HTML page fails this check and gets its own message instead of a
        // JSONException from the parse below.
        if (responseBody.isNotBlank() && !looksLikeJson(responseBody)) {
            throw IllegalStateException("CallGuard's background service returned a non-JSON response. The server may not be updated yet.")
        }
        // An empty body parses as an empty object, so every optString below yields empty and the
        // fallbacks apply.
        val responseJson = JSONObject(responseBody.ifBlank { "{}" })

        // Status is checked after parsing so the server's message or error field can become the
        // exception text.
        if (statusCode !in 200..299) {
            throw CallGuardApiException(statusCode, extractErrorMessage(responseJson, "Unable to generate that incoming call background right now."))
        }

        val imageBase64 = responseJson.optString("imageBase64").trim()
        if (imageBase64.isBlank()) {
            throw IllegalStateException("CallGuard didn't receive a usable image from the server.")
        }

        // Missing metadata, or any blank field in it, falls back to the cleaned prompt or fixed
        // defaults, and updatedAt stays empty.
        val metadataJson = responseJson.optJSONObject("incomingCallBackground") ?: JSONObject()
        val metadata = CallGuardIncomingCallBackground(
            prompt = metadataJson.optString("prompt").ifBlank { cleanPrompt },
            model = metadataJson.optString("model").ifBlank { "gpt-image-2" },
            quality = metadataJson.optString("quality").ifBlank { "medium" },
            size = metadataJson.optString("size").ifBlank { "1024x1792" },
            outputFormat = metadataJson.optString("outputFormat").ifBlank { "webp" },
            updatedAt = metadataJson.optString("updatedAt").ifBlank { "" }
        )

        // Base64.decode throws IllegalArgumentException on malformed input, before anything is
        // written to disk or preferences.
        val imageBytes = Base64.decode(imageBase64, Base64.DEFAULT)
        val savedFile = saveImageBytes(imageBytes, metadata.outputFormat)

        // Preferences change only after the file write succeeds, so a failed save leaves the
        // previous values in place.
        appPreferences.incomingCallBackgroundPrompt = metadata.prompt
        appPreferences.incomingCallBackgroundUpdatedAt = metadata.updatedAt
        appPreferences.incomingCallBackgroundImagePath = savedFile.absolutePath
        Log.i(TAG, "generate success path=${savedFile.absolutePath} prompt=${metadata.prompt}")

        return IncomingCallBackgroundGenerateResult(
            metadata = metadata,
            imagePath = savedFile.absolutePath,
            message = responseJson.optString("message").ifBlank { "Incoming call background generated." }
        )
    }

    /**
     * The server is cleared first and a failure throws before local data changes; with no token
     * only local data is removed.
     */
    fun clear() {
        val sessionToken = authRepository.getSessionToken()
        if (!sessionToken.isNullOrBlank()) {
            val connection = openConnection(method = "DELETE", payload = null)
            val statusCode = connection.responseCode
            val responseBody = readBody(connection, useInputStream = statusCode in 200..299)
            if (responseBody.isNotBlank() && !looksLikeJson(responseBody)) {
                throw IllegalStateException("CallGuard's background service returned a non-JSON response. The server may not be updated yet.")
            }
            val responseJson = JSONObject(responseBody.ifBlank { "{}" })

            if (statusCode !in 200..299) {
                throw CallGuardApiException(statusCode, extractErrorMessage(responseJson, "Unable to clear the incoming call background right now."))
            }
        }

        // Must run before the path preference is reset, because deleteLocalImage reads that path.
        deleteLocalImage()
        appPreferences.incomingCallBackgroundPrompt = ""
        appPreferences.incomingCallBackgroundUpdatedAt = ""
        appPreferences.incomingCallBackgroundImagePath = ""
        Log.i(TAG, "clear success")
    }

    /**
     * Throws without a non-blank session token; a payload is written here, so the body is already
     * sent when the caller reads the response.
     */
    private fun openConnection(method: String, payload: JSONObject?): HttpURLConnection {
        val sessionToken = authRepository.getSessionToken()?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Sign in before generating an incoming call background.")
        // Trailing slashes are stripped so joining with the slash-led endpoint path gives no
        // double slash.
        val baseUrl = appPreferences.backendBaseUrl.trimEnd('/')
        val url = URL("$baseUrl$ENDPOINT_PATH")
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Milliseconds: 12 s to connect, 180 s to wait for data.
            connectTimeout = 12000
            readTimeout = 180000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $sessionToken")
            if (payload != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { stream ->
                    stream.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
            }
        }
    }

    private fun saveImageBytes(bytes: ByteArray, outputFormat: String): File {
        val directory = File(applicationContext.filesDir, "incoming-call-backgrounds")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        // For example "JPEG" lowercases to "jpeg" and gives jpg, while an unknown format such as
        // "gif" is saved as webp.
        val extension = when (outputFormat.lowercase()) {
            "png" -> "png"
            "jpeg" -> "jpg"
            else -> "webp"
        }
        // A new image with the same extension overwrites the old file; one with another extension
        // sits beside it until deleteLocalImage empties the directory.
        val target = File(directory, "incoming-call-background.$extension")
        FileOutputStream(target).use { stream ->
            stream.write(bytes)
        }
        return target
    }

    private fun deleteLocalImage() {
        val currentPath = appPreferences.incomingCallBackgroundImagePath.trim()
        if (currentPath.isNotEmpty()) {
            // Deletes the recorded path first, then every file in the directory; results and
            // exceptions are ignored, so local clearing does not throw.
            runCatching { File(currentPath).delete() }
        }
        val directory = File(applicationContext.filesDir, "incoming-call-backgrounds")
        if (directory.exists()) {
            directory.listFiles()?.forEach { file ->
                runCatching { file.delete() }
            }
        }
    }

    /**
     * Prefers message, then error, then fallback: {"message":" ","error":"Quota reached"} returns
     * "Quota reached".
     */
    private fun extractErrorMessage(json: JSONObject, fallback: String): String {
        return json.optString("message").trim().ifBlank {
            json.optString("error").trim().ifBlank { fallback }
        }
    }

    private fun readBody(connection: HttpURLConnection, useInputStream: Boolean): String {
        // The error stream can be null when there is no body; that case reads as an empty string.
        val stream = if (useInputStream) {
            connection.inputStream
        } else {
            connection.errorStream
        } ?: return ""

        return BufferedReader(InputStreamReader(stream)).use { reader ->
            reader.readText()
        }
    }

    /**
     * Checks only the first non-whitespace character: "  [1]" passes, "<html>" does not, and the
     * full parse may still fail.
     */
    private fun looksLikeJson(body: String): Boolean {
        val trimmed = body.trimStart()
        return trimmed.startsWith("{") || trimmed.startsWith("[")
    }

    private companion object {
        const val ENDPOINT_PATH = "/v1/account/incoming-call-background"
        const val TAG = "CallGuardBackground"
    }
}
