/*
 * A stand-in for the CallGuard backend, used by the tests and the start runner.
 *
 * It keeps everything in memory and serves only the endpoints the app calls (those of the app's
 * CallGuardAccountRepository, AiHandoffRepository and IncomingCallBackgroundRepository). It binds to 127.0.0.1 on an ephemeral port; point the app's
 * `backend_base_url` setting at [CallGuardBackendStub.baseUrl].
 *
 * The AI phone agent itself is not rebuilt: tests and the runner play its part through the
 * agent* methods (send a command, report a callback number heard, finish the call).
 *
 * Billing: creating a handoff takes the start fee (at least 1 credit). Usage events then charge
 * per started minute of AI mode: the handoff's total charge is brought up to
 * ceil(elapsedSeconds / 60) * creditsPerMinute, the start fee counting towards it, and the
 * balance never goes below 0. Nothing here adds credits; tests set `accounts[id]!!.credits`.
 *
 * Only JDK classes and org.json are used.
 */
package com.talvinix.callguard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CallGuardBackendStub(
    val aiLineNumber: String = "+15550100200",
    val voicemailNumber: String? = "+15550100300",
    val supportedCarriers: List<String> = listOf("att", "tmobile", "verizon"),
    val accountBaseUrl: String? = null,
) {
    class Account(val userId: String, val email: String, var displayName: String) {
        var credits: Int = 0
        var creditsPerMinute = 1
        var background: Background? = null
    }

    class Background(val prompt: String, val updatedAt: String)

    class Command(
        val commandId: String,
        val handoffId: String,
        val type: String,
        val payload: Map<String, String>,
        var status: String = "pending",
        var resultDetail: String? = null,
        val createdAt: String,
        var updatedAt: String,
    )

    class Handoff(
        val handoffId: String,
        val userId: String,
        val phoneNumber: String,
        val contactName: String?,
        val spamLabel: String,
        val mode: String,
        val aiCharacterId: String?,
        val meteringSessionId: String,
        val creditsPerMinute: Int,
        val createdAt: String,
        val sourceHandoffId: String? = null,
    ) {
        var status: String = "queued"
        var statusDetail: String? = null
        var transcriptSummary: String? = null
        var transcriptText: String? = null
        var callbackNumber: String? = null
        var callbackStatus: String? = null // "pending", "ignored" or "callback_started"
        var callbackDetectedAt: String? = null
        var updatedAt: String = createdAt
        val commands = mutableListOf<Command>()
        var chargedCredits: Int = 0 // start fee + usage charges actually taken
        var aiModeElapsedSeconds: Int = 0
        var aiModeStartedAt: String? = null
        var aiModeEndedAt: String? = null
        var aiModeEndReason: String? = null
        val seenClientEventIds = mutableSetOf<String>()
    }

    /** One request as received; [status] is the HTTP status it was answered with. */
    data class RecordedRequest(val method: String, val path: String, val query: String?, val body: String, val status: Int) {
        override fun toString() = "$method $path${query?.let { "?$it" }.orEmpty()} $body".trimEnd()
    }

    private class ApiError(val status: Int, override val message: String) : RuntimeException(message)

    private class Session(val userId: String, val expiresAt: Instant)

    private class Route(val method: String, val pattern: List<String>, val handler: (Call) -> JSONObject) {
        val literals = pattern.count { !it.startsWith("{") }

        fun match(segments: List<String>): Map<String, String>? {
            if (segments.size != pattern.size) return null
            val params = mutableMapOf<String, String>()
            for ((part, segment) in pattern.zip(segments)) {
                if (part.startsWith("{")) params[part.trim('{', '}')] = segment else if (part != segment) return null
            }
            return params
        }
    }

    private class Call(val params: Map<String, String>, val query: Map<String, String>, val body: JSONObject, val authorization: String?)

    val accounts: MutableMap<String, Account> = linkedMapOf()
    val handoffs: MutableMap<String, Handoff> = linkedMapOf()
    private val sessions = mutableMapOf<String, Session>()
    private val recorded = mutableListOf<RecordedRequest>()
    private val random = SecureRandom()
    private var nextHandoff = 1
    private var nextCommand = 1
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val requests: List<RecordedRequest>
        get() = synchronized(this) { recorded.toList() }

    val baseUrl: String
        get() {
            val address = server?.address ?: throw IllegalStateException("CallGuardBackendStub is not started.")
            return "http://${address.address.hostAddress}:${address.port}"
        }

    private val routes = listOf(
        Route("POST", path("auth/google")) { signIn(it) },
        Route("GET", path("account/status")) { snapshot(account(it)) },
        Route("POST", path("account/incoming-call-background")) { generateBackground(it) },
        Route("DELETE", path("account/incoming-call-background")) { account(it).background = null; JSONObject() },
        Route("POST", path("ai-handoffs")) { createHandoff(it) },
        Route("GET", path("ai-handoffs/summaries")) { summaries(it) },
        Route("GET", path("ai-handoffs/callback-candidates")) { callbackCandidates(it) },
        Route("PATCH", path("ai-handoffs/{id}")) { updateHandoff(it) },
        Route("POST", path("ai-handoffs/{id}/usage-events")) { usageEvent(it) },
        Route("GET", path("ai-handoffs/{id}/commands")) { listCommands(it) },
        Route("PATCH", path("ai-handoffs/{id}/commands/{commandId}")) { updateCommand(it) },
        Route("PATCH", path("ai-handoffs/{id}/callback-candidate")) { updateCallbackCandidate(it) },
        Route("POST", path("ai-handoffs/{id}/callback")) { startCallback(it) },
    )

    fun start(): CallGuardBackendStub = apply {
        synchronized(this) {
            check(server == null) { "CallGuardBackendStub is already started." }
            val pool = Executors.newCachedThreadPool { runnable ->
                Thread(runnable, "callguard-backend-stub").apply { isDaemon = true }
            }
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            http.createContext("/") { exchange -> exchange.use { serve(it) } }
            http.executor = pool
            http.start()
            server = http
            executor = pool
        }
    }

    fun stop() {
        val http: HttpServer?
        val pool: ExecutorService?
        synchronized(this) {
            http = server
            pool = executor
            server = null
            executor = null
        }
        http?.stop(0)
        pool?.shutdownNow()
    }

    // ---- The AI agent's part ----

    /** Queues a command for the app (e.g. "send_dtmf" with payload {"digits": "1"}, "hang_up_call"). */
    @Synchronized
    fun agentSendCommand(handoffId: String, type: String, payload: Map<String, String> = emptyMap()): String {
        val handoff = requireHandoff(handoffId)
        val now = now()
        val command = Command(
            commandId = "command-${nextCommand++}",
            handoffId = handoffId,
            type = type,
            payload = payload.toMap(),
            createdAt = now,
            updatedAt = now,
        )
        handoff.commands += command
        return command.commandId
    }

    /** The caller left a number to call back: makes the handoff a pending callback candidate. */
    @Synchronized
    fun agentHeardCallback(
        handoffId: String,
        callbackNumber: String,
        transcriptSummary: String? = null,
        transcriptText: String? = null,
    ) {
        val handoff = requireHandoff(handoffId)
        require(callbackNumber.isNotBlank()) { "callbackNumber must not be blank" }
        val now = now()
        handoff.callbackNumber = callbackNumber
        handoff.callbackStatus = "pending"
        handoff.callbackDetectedAt = now
        transcriptSummary?.let { handoff.transcriptSummary = it }
        transcriptText?.let { handoff.transcriptText = it }
        handoff.updatedAt = now
    }

    /** The AI call ended: status "completed" with the transcript. */
    @Synchronized
    fun agentFinished(handoffId: String, transcriptSummary: String?, transcriptText: String?) {
        val handoff = requireHandoff(handoffId)
        handoff.status = "completed"
        handoff.statusDetail = "The AI finished the call."
        handoff.transcriptSummary = transcriptSummary
        handoff.transcriptText = transcriptText
        handoff.updatedAt = now()
    }

    /** Signs [userId] in without HTTP (creating the account, at 0 credits, if needed); returns a session token. */
    @Synchronized
    fun createSession(userId: String, email: String, displayName: String? = null): String =
        openSession(userId, email, displayName).first

    private fun requireHandoff(handoffId: String) =
        handoffs[handoffId] ?: throw IllegalArgumentException("No handoff $handoffId")

    // ---- HTTP plumbing ----

    private fun serve(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.rawPath
        val rawQuery = exchange.requestURI.rawQuery
        val bodyText = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, response) = synchronized(this) {
            val result = try {
                200 to dispatch(method, path, rawQuery, bodyText, exchange.requestHeaders.getFirst("Authorization"))
            } catch (error: ApiError) {
                error.status to JSONObject().put("message", error.message)
            } catch (error: Exception) {
                500 to JSONObject().put("message", "Stub error: ${error.message ?: error.javaClass.simpleName}")
            }
            recorded += RecordedRequest(method, path, rawQuery, bodyText, result.first)
            result
        }
        val bytes = response.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        if (status == 405) exchange.responseHeaders.set("Allow", allowedMethods(path).joinToString(", "))
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(method: String, path: String, rawQuery: String?, bodyText: String, authorization: String?): JSONObject {
        val matches = matching(path)
        if (matches.isEmpty()) throw ApiError(404, "No such endpoint: $path")
        val (route, params) = matches.firstOrNull { it.first.method == method }
            ?: throw ApiError(405, "Method $method is not allowed on $path")
        val body = try {
            if (bodyText.isBlank()) JSONObject() else JSONObject(bodyText)
        } catch (error: JSONException) {
            throw ApiError(400, "The request body must be a JSON object.")
        }
        return route.handler(Call(params, parseQuery(rawQuery), body, authorization))
    }

    private fun matching(path: String): List<Pair<Route, Map<String, String>>> {
        val segments = path.trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        if (segments.firstOrNull() != "v1") return emptyList()
        val found = routes.mapNotNull { route -> route.match(segments.drop(1))?.let { route to it } }
        val best = found.maxOfOrNull { it.first.literals } ?: return emptyList()
        return found.filter { it.first.literals == best }
    }

    private fun allowedMethods(path: String) = matching(path).map { it.first.method }.distinct()

    private fun parseQuery(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
        }

    private fun path(route: String) = route.split('/')

    private fun now() = Instant.now().toString()

    private fun randomToken(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    /** A JSON object of [pairs], leaving out the null ones. */
    private fun json(vararg pairs: Pair<String, Any?>) =
        JSONObject().apply { pairs.forEach { (key, value) -> if (value != null) put(key, value) } }

    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).trim().ifEmpty { null }

    private fun Call.limit(default: Int) =
        (query["limit"]?.toIntOrNull() ?: default).coerceIn(1, 100)

    // ---- Auth and account ----

    private fun account(call: Call): Account {
        val token = call.authorization?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()
            ?.ifEmpty { null }
            ?: throw ApiError(401, "Sign in to CallGuard first.")
        val session = sessions[token]
        if (session == null || session.expiresAt.isBefore(Instant.now())) {
            throw ApiError(401, "Your CallGuard session has expired. Sign in again.")
        }
        return accounts[session.userId] ?: throw ApiError(401, "This CallGuard account no longer exists.")
    }

    private fun signIn(call: Call): JSONObject {
        val claims = decodeIdToken(call.body.text("googleIdToken"))
        val userId = claims.text("sub") ?: throw ApiError(401, "The Google ID token has no subject.")
        val email = claims.text("email") ?: throw ApiError(401, "The Google ID token has no email.")
        val (token, expiresAt) = openSession(userId, email, claims.text("name"))
        return snapshot(accounts.getValue(userId))
            .put("sessionToken", token)
            .put("expiresAt", expiresAt.toString())
    }

    private fun openSession(userId: String, email: String, name: String?): Pair<String, Instant> {
        val account = accounts.getOrPut(userId) { Account(userId, email, name ?: email.substringBefore('@')) }
        if (name != null) account.displayName = name
        val token = "cg_session_" + randomToken(24)
        val expiresAt = Instant.now().plus(SESSION_LIFETIME)
        sessions[token] = Session(userId, expiresAt)
        return token to expiresAt
    }

    /** A Google ID token stand-in: a JWT whose signature is not checked; `exp`, when present, is. */
    private fun decodeIdToken(token: String?): JSONObject {
        if (token == null) throw ApiError(401, "A Google ID token is required.")
        val parts = token.split('.')
        if (parts.size != 3) throw ApiError(401, "The Google ID token is malformed.")
        val claims = try {
            JSONObject(String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8)) // header must be JSON too
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        } catch (error: IllegalArgumentException) {
            throw ApiError(401, "The Google ID token is malformed.")
        } catch (error: JSONException) {
            throw ApiError(401, "The Google ID token is malformed.")
        }
        if (claims.has("exp") && claims.optLong("exp", Long.MAX_VALUE) < Instant.now().epochSecond) {
            throw ApiError(401, "The Google ID token has expired.")
        }
        return claims
    }

    private fun snapshot(account: Account): JSONObject = json(
        "user" to json(
            "userId" to account.userId,
            "email" to account.email,
            "displayName" to account.displayName,
            "accountStatus" to "active",
            "isAdmin" to false,
        ),
        "credits" to json("balance" to account.credits, "currency" to "credits"),
        "ai" to json(
            "canUseAi" to (account.credits >= MINIMUM_CREDITS_TO_START),
            "minimumCreditsToStart" to MINIMUM_CREDITS_TO_START,
            "creditsPerMinute" to account.creditsPerMinute,
            "chargeOnlyWhenAiModeEnabled" to true,
        ),
        "voicemailRouting" to json(
            "mode" to "selective_ai_voicemail",
            "targetNumber" to voicemailNumber,
            "supportedCarriers" to JSONArray(supportedCarriers),
        ),
        "incomingCallBackground" to account.background?.let(::backgroundJson),
        "links" to accountBaseUrl?.trimEnd('/')?.let { json("accountUrl" to "$it/account", "topUpUrl" to "$it/top-up") },
    )

    // ---- Incoming-call background ----

    private fun generateBackground(call: Call): JSONObject {
        val account = account(call)
        val prompt = call.body.text("prompt") ?: throw ApiError(400, "Describe the incoming call background first.")
        val background = Background(prompt, now())
        account.background = background
        return json(
            "imageBase64" to Base64.getEncoder().encodeToString(solidPng(prompt.hashCode())),
            "incomingCallBackground" to backgroundJson(background),
            "message" to "Incoming call background generated.",
        )
    }

    private fun backgroundJson(background: Background) = json(
        "prompt" to background.prompt,
        "model" to "placeholder",
        "quality" to "low",
        "size" to "${PNG_WIDTH}x$PNG_HEIGHT",
        "outputFormat" to "png",
        "updatedAt" to background.updatedAt,
    )

    /** A PNG_WIDTH x PNG_HEIGHT RGB PNG in one colour taken from [seed]. */
    private fun solidPng(seed: Int): ByteArray {
        val rgb = byteArrayOf((seed shr 16).toByte(), (seed shr 8).toByte(), seed.toByte())
        val raw = ByteArrayOutputStream()
        repeat(PNG_HEIGHT) {
            raw.write(0) // filter: none
            repeat(PNG_WIDTH) { raw.write(rgb) }
        }
        val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw.toByteArray()) } }
        val header = ByteBuffer.allocate(13).putInt(PNG_WIDTH).putInt(PNG_HEIGHT)
            .put(8).put(2).put(0).put(0).put(0) // 8 bits, truecolour, deflate, no filter, no interlace
            .array()
        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        for ((type, data) in listOf("IHDR" to header, "IDAT" to pixels.toByteArray(), "IEND" to ByteArray(0))) {
            val typeBytes = type.toByteArray(Charsets.US_ASCII)
            val crc = CRC32().apply { update(typeBytes); update(data) }
            png.write(ByteBuffer.allocate(4).putInt(data.size).array())
            png.write(typeBytes)
            png.write(data)
            png.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        return png.toByteArray()
    }

    // ---- AI handoffs ----

    private fun handoff(call: Call, account: Account): Handoff {
        val handoff = handoffs[call.params["id"]]
        if (handoff == null || handoff.userId != account.userId) throw ApiError(404, "AI handoff not found.")
        return handoff
    }

    private fun newHandoff(
        account: Account,
        phoneNumber: String,
        contactName: String?,
        spamLabel: String,
        mode: String,
        aiCharacterId: String?,
        creditsPerMinute: Int,
        fee: Int,
        sourceHandoffId: String? = null,
    ): Handoff {
        val handoff = Handoff(
            handoffId = "handoff-${nextHandoff++}",
            userId = account.userId,
            phoneNumber = phoneNumber,
            contactName = contactName,
            spamLabel = spamLabel,
            mode = mode,
            aiCharacterId = aiCharacterId,
            meteringSessionId = "meter_" + randomToken(12),
            creditsPerMinute = creditsPerMinute,
            createdAt = now(),
            sourceHandoffId = sourceHandoffId,
        )
        handoffs[handoff.handoffId] = handoff
        account.credits -= fee // the callers have checked the balance
        handoff.chargedCredits = fee
        return handoff
    }

    private fun createHandoff(call: Call): JSONObject {
        val account = account(call)
        val body = call.body
        val phoneNumber = body.text("phoneNumber") ?: throw ApiError(400, "phoneNumber is required.")
        val mode = body.text("handoffMode") ?: "conference_live"
        if (mode != "conference_live" && mode != "ai_voicemail") throw ApiError(400, "Unknown handoffMode: $mode")
        // A client can neither start for free nor be paid: the start fee and the rate are at least 1.
        val cost = body.optInt("aiStartCreditCost", MINIMUM_CREDITS_TO_START).coerceAtLeast(MINIMUM_CREDITS_TO_START)
        if (account.credits < cost) throw ApiError(402, "Not enough credits to start AI mode. Top up your CallGuard credits.")
        val handoff = newHandoff(
            account = account,
            phoneNumber = phoneNumber,
            contactName = body.text("contactName"),
            spamLabel = body.text("spamLabel") ?: "unknown",
            mode = mode,
            aiCharacterId = body.text("aiCharacterId"),
            creditsPerMinute = body.optInt("aiCreditsPerMinute", account.creditsPerMinute).coerceAtLeast(1),
            fee = cost,
        )
        val live = mode == "conference_live"
        handoff.statusDetail = if (live) "Dial the AI line and merge the call." else "Forward the caller to the AI voicemail line."
        return json(
            "handoffId" to handoff.handoffId,
            "status" to handoff.status,
            "statusDetail" to handoff.statusDetail,
            "message" to "AI handoff created.",
            "remainingCredits" to account.credits,
            "billing" to json("meteringSessionId" to handoff.meteringSessionId),
            "telephonyTargetNumber" to if (live) aiLineNumber else voicemailNumber,
            "provider" to "stub",
            "aiCharacterId" to handoff.aiCharacterId,
            "aiCharacterName" to handoff.aiCharacterId?.let(::characterName),
            "handoffMode" to mode,
        )
    }

    private fun characterName(id: String) =
        id.split('_', '-', ' ').filter { it.isNotEmpty() }.joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }

    private fun usageEvent(call: Call): JSONObject {
        val account = account(call)
        val handoff = handoff(call, account)
        val body = call.body
        if (body.text("meteringSessionId") != handoff.meteringSessionId) {
            throw ApiError(409, "meteringSessionId does not match this AI handoff.")
        }
        val eventType = body.text("eventType")
        if (eventType !in USAGE_EVENTS) throw ApiError(400, "Unknown eventType: $eventType")
        val clientEventId = body.text("clientEventId") ?: throw ApiError(400, "clientEventId is required.")
        // A repeated clientEventId, or any event after ai_mode_ended, changes nothing.
        if (handoff.seenClientEventIds.add(clientEventId) && handoff.aiModeEndedAt == null) {
            val occurredAt = body.text("occurredAt") ?: now()
            handoff.aiModeElapsedSeconds = maxOf(handoff.aiModeElapsedSeconds, body.optInt("aiModeElapsedSeconds", 0))
            if (handoff.aiModeStartedAt == null) handoff.aiModeStartedAt = occurredAt
            if (eventType == "ai_mode_ended") {
                handoff.aiModeEndedAt = occurredAt
                handoff.aiModeEndReason = body.text("reason")
            }
            val startedMinutes = (handoff.aiModeElapsedSeconds + 59) / 60
            val due = startedMinutes * handoff.creditsPerMinute - handoff.chargedCredits
            val taken = due.coerceIn(0, account.credits)
            account.credits -= taken
            handoff.chargedCredits += taken
            handoff.updatedAt = now()
        }
        return json(
            "billing" to json(
                "chargedCreditsTotal" to handoff.chargedCredits,
                "remainingCredits" to account.credits,
                "aiModeElapsedSeconds" to handoff.aiModeElapsedSeconds,
                "creditsPerMinute" to handoff.creditsPerMinute,
            ),
        )
    }

    private fun updateHandoff(call: Call): JSONObject {
        val handoff = handoff(call, account(call))
        handoff.status = call.body.text("status") ?: throw ApiError(400, "status is required.")
        handoff.statusDetail = call.body.text("statusDetail")
        handoff.updatedAt = now()
        return json("handoffId" to handoff.handoffId, "status" to handoff.status, "statusDetail" to handoff.statusDetail)
    }

    private fun listCommands(call: Call): JSONObject {
        val handoff = handoff(call, account(call))
        val filter = call.query["status"]?.ifBlank { null }
        val commands = handoff.commands.filter { filter == null || it.status == filter }.map { command ->
            json(
                "commandId" to command.commandId,
                "handoffId" to command.handoffId,
                "type" to command.type,
                "status" to command.status,
                "payload" to json(*command.payload.toList().toTypedArray()),
                "requestedBy" to "ai_agent",
                "resultDetail" to command.resultDetail,
                "createdAt" to command.createdAt,
                "updatedAt" to command.updatedAt,
            )
        }
        return json("commands" to JSONArray(commands))
    }

    private fun updateCommand(call: Call): JSONObject {
        val handoff = handoff(call, account(call))
        val command = handoff.commands.firstOrNull { it.commandId == call.params["commandId"] }
            ?: throw ApiError(404, "Command not found.")
        val status = call.body.text("status")?.takeIf { it in COMMAND_STATUSES }
            ?: throw ApiError(400, "Command status must be processing, completed or failed.")
        if (command.status == "completed" || command.status == "failed") {
            throw ApiError(409, "Command ${command.commandId} is already ${command.status}.")
        }
        command.status = status
        call.body.text("resultDetail")?.let { command.resultDetail = it }
        command.updatedAt = now()
        return json("commandId" to command.commandId, "status" to command.status, "resultDetail" to command.resultDetail)
    }

    /** The account's handoffs, newest (last created) first. */
    private fun newestFirst(account: Account) = handoffs.values.filter { it.userId == account.userId }.reversed()

    private fun summaries(call: Call): JSONObject {
        val summaries = newestFirst(account(call)).take(call.limit(20)).map { handoff ->
            json(
                "handoffId" to handoff.handoffId,
                "phoneNumber" to handoff.phoneNumber,
                "contactName" to handoff.contactName,
                "spamLabel" to handoff.spamLabel,
                "status" to handoff.status,
                "transcriptSummary" to handoff.transcriptSummary,
                "transcriptText" to handoff.transcriptText,
                "callbackCandidateNumber" to handoff.callbackNumber,
                "callbackCandidateStatus" to handoff.callbackStatus,
                "callbackCandidateDetectedAt" to handoff.callbackDetectedAt,
                "updatedAt" to handoff.updatedAt,
            )
        }
        return json("summaries" to JSONArray(summaries))
    }

    private fun callbackCandidates(call: Call): JSONObject {
        val pending = newestFirst(account(call)).filter { it.callbackNumber != null && it.callbackStatus == "pending" }
        val candidates = pending.take(call.limit(10)).map { handoff ->
            json(
                "handoffId" to handoff.handoffId,
                "callbackNumber" to handoff.callbackNumber,
                "contactName" to handoff.contactName,
                "originalPhoneNumber" to handoff.phoneNumber,
                "spamLabel" to handoff.spamLabel,
                "transcriptSummary" to handoff.transcriptSummary,
                "callbackCandidateDetectedAt" to handoff.callbackDetectedAt,
                "updatedAt" to handoff.updatedAt,
            )
        }
        return json("candidates" to JSONArray(candidates))
    }

    private fun updateCallbackCandidate(call: Call): JSONObject {
        val handoff = handoff(call, account(call))
        val action = call.body.text("action")
        if (action != "ignore") throw ApiError(400, "Unknown callback-candidate action: $action")
        if (handoff.callbackNumber == null) throw ApiError(409, "This AI handoff has no callback candidate.")
        if (handoff.callbackStatus == "callback_started") throw ApiError(409, "This caller was already called back.")
        handoff.callbackStatus = "ignored"
        handoff.updatedAt = now()
        return json("handoffId" to handoff.handoffId, "callbackCandidateStatus" to handoff.callbackStatus)
    }

    private fun startCallback(call: Call): JSONObject {
        val account = account(call)
        val source = handoff(call, account)
        val number = source.callbackNumber
        if (number == null || source.callbackStatus != "pending") {
            throw ApiError(409, "This AI handoff has no pending callback candidate.")
        }
        if (account.credits < CALLBACK_CREDIT_COST) {
            throw ApiError(402, "Not enough credits to start an AI callback. Top up your CallGuard credits.")
        }
        val callback = newHandoff(
            account = account,
            phoneNumber = number,
            contactName = source.contactName,
            spamLabel = source.spamLabel,
            mode = "ai_callback",
            aiCharacterId = call.body.text("aiCharacterId") ?: source.aiCharacterId,
            creditsPerMinute = source.creditsPerMinute,
            fee = CALLBACK_CREDIT_COST,
            sourceHandoffId = source.handoffId,
        )
        callback.status = "queued_for_telephony"
        callback.statusDetail = "The AI will call $number back."
        source.callbackStatus = "callback_started"
        source.updatedAt = now()
        return json(
            "sourceHandoffId" to source.handoffId,
            "callbackHandoffId" to callback.handoffId,
            "status" to callback.status,
            "statusDetail" to callback.statusDetail,
            "message" to "AI callback started.",
            "remainingCredits" to account.credits,
        )
    }

    companion object {
        const val MINIMUM_CREDITS_TO_START = 1
        const val CALLBACK_CREDIT_COST = 1
        const val PNG_WIDTH = 64
        const val PNG_HEIGHT = 112
        private val SESSION_LIFETIME: Duration = Duration.ofDays(30)
        private val USAGE_EVENTS = setOf("ai_mode_started", "ai_mode_heartbeat", "ai_mode_ended")
        private val COMMAND_STATUSES = setOf("processing", "completed", "failed")

        /** A token the stub accepts as a Google ID token: `header.payload.signature`, base64url JSON, unsigned. */
        fun fakeGoogleIdToken(sub: String, email: String, name: String? = null): String {
            // Unlike a token from Google's sign-in, this one carries no iss, aud or exp claims.
            // Its third part is plain text rather than an RS256 signature, even though the header
            // names RS256.
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val header = JSONObject().put("alg", "RS256").put("typ", "JWT")
            val claims = JSONObject().put("sub", sub).put("email", email).putOpt("name", name)
            return listOf(header.toString(), claims.toString(), "stub-signature")
                .joinToString(".") { encoder.encodeToString(it.toByteArray(Charsets.UTF_8)) }
        }
    }
}
