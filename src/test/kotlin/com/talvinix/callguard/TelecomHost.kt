/*
 * Drives the app's in-call service the way the system telecom framework would, by calling its
 * hidden binder directly under Robolectric. The constructor binds the service and gives it a
 * reflective adapter that logs every request into requests. Each push then drains the main Looper,
 * so the service has reacted before the method returns. A push is an added or updated call, an
 * audio state or a can-add state.
 */
package com.talvinix.callguard

import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.talvinix.callguard.telecom.CallGuardInCallService
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays Telecom's part for the tests: binds CallGuardInCallService as Telecom does, adds and
 * updates calls through its binder, and records what the app asks of Telecom through the
 * in-call adapter ("answerCall id", "disconnectCall id", "playDtmfTone id 5", "mute true" ...).
 */
class TelecomHost {
    val requests = mutableListOf<String>()
    val service: CallGuardInCallService
    private val binder: IInCallService

    init {
        val intent = Intent(InCallService.SERVICE_INTERFACE)
        service = Robolectric.buildService(CallGuardInCallService::class.java, intent).create().get()
        binder = service.onBind(intent) as IInCallService
        // asBinder gets a fresh Binder and is not logged. Any other method is logged as its name
        // and each argument's toString, joined by spaces, and returns null. Proxy passes null args
        // for a method with no arguments, so such a method is logged as the bare name.
        val adapter = Proxy.newProxyInstance(
            IInCallAdapter::class.java.classLoader,
            arrayOf(IInCallAdapter::class.java),
        ) { _, method, args ->
            if (method.name == "asBinder") {
                Binder()
            } else {
                synchronized(requests) { requests += (listOf(method.name) + args.orEmpty().map { "$it" }).joinToString(" ") }
                null
            }
        } as IInCallAdapter
        // The binder methods only post to the service's main-thread handler, so nothing takes
        // effect until idle() runs.
        binder.setInCallAdapter(adapter)
        idle()
    }

    /**
     * A name that is only the start of a longer method name matches nothing; the result is a copy
     * taken under the lock.
     */
    fun requestsNamed(name: String): List<String> = synchronized(requests) { requests.filter { it.startsWith("$name ") || it == name } }

    fun addCall(
        id: String,
        number: String,
        state: Int = Call.STATE_RINGING,
        direction: Int = Call.Details.DIRECTION_INCOMING,
        capabilities: Int = Call.Details.CAPABILITY_HOLD or Call.Details.CAPABILITY_SUPPORT_HOLD or Call.Details.CAPABILITY_MUTE,
        conferenceableIds: List<String> = emptyList(),
        verification: Int = Connection.VERIFICATION_STATUS_NOT_VERIFIED,
    ) {
        binder.addCall(parcelableCall(id, number, state, direction, capabilities, conferenceableIds, verification))
        idle()
    }

    fun updateCall(
        id: String,
        number: String,
        state: Int,
        direction: Int = Call.Details.DIRECTION_INCOMING,
        capabilities: Int = Call.Details.CAPABILITY_HOLD or Call.Details.CAPABILITY_SUPPORT_HOLD or Call.Details.CAPABILITY_MUTE,
        conferenceableIds: List<String> = emptyList(),
    ) {
        // Each update is a whole new snapshot: capabilities or conferenceable ids set earlier fall
        // back to this method's defaults unless passed again, and verification is always
        // NOT_VERIFIED.
        binder.updateCall(parcelableCall(id, number, state, direction, capabilities, conferenceableIds, Connection.VERIFICATION_STATUS_NOT_VERIFIED))
        idle()
    }

    fun audioState(muted: Boolean, route: Int, supportedRouteMask: Int = CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER) {
        binder.onCallAudioStateChanged(CallAudioState(muted, route, supportedRouteMask))
        idle()
    }

    fun canAddCall(canAdd: Boolean) {
        // Robolectric's InCallService shadow answers canAddCall() from its own flag.
        shadowOf(service).setCanAddCall(canAdd)
        // The shadow flag is set first, so code that reacts to the change and reads canAddCall()
        // sees the new value.
        binder.onCanAddCallChanged(canAdd)
        idle()
    }

    companion object {
        /**
         * Runs only tasks already due; work posted with a delay needs waitUntil or idleFor.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Capabilities default to 0 here, unlike addCall. The handle is a tel: Uri of the number
         * as given, and the lists and bundles are empty rather than unset.
         */
        fun parcelableCall(
            id: String,
            number: String,
            state: Int,
            direction: Int = Call.Details.DIRECTION_INCOMING,
            capabilities: Int = 0,
            conferenceableIds: List<String> = emptyList(),
            verification: Int = Connection.VERIFICATION_STATUS_NOT_VERIFIED,
        ): ParcelableCall =
            ParcelableCall.ParcelableCallBuilder()
                .setId(id)
                .setState(state)
                .setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(direction)
                .setCallerNumberVerificationStatus(verification)
                .setCapabilities(capabilities)
                .setDisconnectCause(DisconnectCause(DisconnectCause.UNKNOWN))
                .setCannedSmsResponses(emptyList())
                .setChildCallIds(emptyList())
                .setConferenceableCallIds(conferenceableIds)
                .setIntentExtras(Bundle())
                .setExtras(Bundle())
                .createParcelableCall()

        fun incomingDetails(number: String, verification: Int = Connection.VERIFICATION_STATUS_NOT_VERIFIED): Call.Details =
            Call.Details.createFromParcelableCall(parcelableCall("screened", number, Call.STATE_RINGING, verification = verification))
    }
}

/** Waits in real time for the backend and other threads, and in the main Looper's clock for the app's coroutines. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    // A condition that is already true returns at once, without moving the Looper clock. With the
    // default 20 000 ms and 10 ms sleeps, the loop runs at most about 2 000 rounds, each adding 50
    // ms of Looper time.
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in ${timeoutMs}ms" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
