/*
 * Silences the voice-call audio stream for as long as a silent mode is active and puts back the
 * user's earlier audio settings when it ends. On the first enable, the voice-call volume, mute
 * state and speakerphone state are saved in fields shared by the whole singleton, and then
 * enforceSilence mutes the stream. enforceSilence can be called again at any time while the mode
 * is active. disable reads the saved values, clears them and restores them, so it only restores
 * anything if enable ran first.
 */
package com.talvinix.callguard.telecom

import android.content.Context
import android.media.AudioManager

object SilentAiCallAudioController {
    private var previousVoiceCallVolume: Int? = null
    private var previousVoiceCallMuteState: Boolean? = null
    private var previousSpeakerphoneState: Boolean? = null
    private var active: Boolean = false

    val isActive: Boolean
        get() = active

    @Suppress("DEPRECATION")
    fun enable(context: Context): Boolean {
        val audioManager = context.applicationContext.getSystemService(AudioManager::class.java)
            ?: return false

        // Values are saved only when the mode is not yet active, so a second enable does not
        // overwrite the saved settings with the already silenced ones.
        if (!active) {
            previousVoiceCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            // A null here means the mute state could not be read; disable then treats the stream
            // as having been unmuted.
            previousVoiceCallMuteState = runCatching {
                audioManager.isStreamMute(AudioManager.STREAM_VOICE_CALL)
            }.getOrNull()
            previousSpeakerphoneState = runCatching { audioManager.isSpeakerphoneOn }.getOrNull()
        }

        active = true
        return enforceSilence(context)
    }

    @Suppress("DEPRECATION")
    fun enforceSilence(context: Context): Boolean {
        val audioManager = context.applicationContext.getSystemService(AudioManager::class.java)
            ?: return false

        // The result is false only if the mute or volume call throws. A failure to switch off the
        // speakerphone is caught by its own runCatching and does not change the result.
        return runCatching {
            runCatching { audioManager.isSpeakerphoneOn = false }
            // The stream is muted first and then its volume is set to 0. A flags value of 0 shows
            // no volume UI and plays no sound.
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.ADJUST_MUTE,
                0,
            )
            audioManager.setStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                0,
                0,
            )
        }.isSuccess
    }

    @Suppress("DEPRECATION")
    fun disable(context: Context): Boolean {
        val audioManager = context.applicationContext.getSystemService(AudioManager::class.java)
            ?: return false

        val previousVolume = previousVoiceCallVolume
        val previousMute = previousVoiceCallMuteState
        val previousSpeakerphone = previousSpeakerphoneState

        // The saved state is cleared before the restore calls, so the controller ends up inactive
        // even if one of those calls throws.
        active = false
        previousVoiceCallVolume = null
        previousVoiceCallMuteState = null
        previousSpeakerphoneState = null

        return runCatching {
            // The stream is unmuted when it was unmuted before, or when its state is unknown
            // (null), so that the saved volume can take effect.
            if (previousMute != true) {
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.ADJUST_UNMUTE,
                    0,
                )
            }
            if (previousVolume != null) {
                audioManager.setStreamVolume(
                    AudioManager.STREAM_VOICE_CALL,
                    previousVolume,
                    0,
                )
            }
            // A stream that was muted before is muted again after its volume comes back, so it
            // keeps both its old level and its muted state.
            if (previousMute == true) {
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.ADJUST_MUTE,
                    0,
                )
            }
            // The speakerphone is touched only if its earlier state was read successfully.
            previousSpeakerphone?.let { wasSpeakerphoneOn ->
                runCatching { audioManager.isSpeakerphoneOn = wasSpeakerphoneOn }
            }
        }.isSuccess
    }
}
