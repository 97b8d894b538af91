package app.notify

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri

/**
 * Plays raw sound resources directly through a MediaPlayer. Every sound except
 * "ringtone" is played as voice-communication signalling, with the audio mode
 * switched to in-communication until [stop] restores it.
 */
object SoundPlayer {
    private var player: MediaPlayer? = null
    private var speakerphoneActive = false

    /**
     * `looping` keeps the sound on repeat until stopped; `speakerphone` turns
     * the speakerphone on while a non-ringtone sound plays.
     * Returns false when the raw resource doesn't exist or playback fails.
     */
    fun play(context: Context, name: String, looping: Boolean, speakerphone: Boolean): Boolean {
        // Releases any earlier player and restores the audio mode first, so at most one sound
        // plays at a time.
        stop(context)
        val id = context.resources.getIdentifier(name, "raw", context.packageName)
        // getIdentifier returns 0 when no raw resource has this name.
        if (id == 0) return false
        val isRingtone = name == "ringtone"
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val attrs = AudioAttributes.Builder()
            .setUsage(if (isRingtone) AudioAttributes.USAGE_NOTIFICATION_RINGTONE else AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
            .setContentType(if (isRingtone) AudioAttributes.CONTENT_TYPE_SONIFICATION else AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        if (!isRingtone) {
            runCatching {
                // Switch to the in-communication mode so the speakerphone
                // setting applies. Restored in stop() only if this succeeded.
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                audio.isSpeakerphoneOn = speakerphone
                // This is set only if both audio calls succeeded, so stop() restores the mode only
                // then.
                speakerphoneActive = true
            }
        }
        return runCatching {
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(attrs)
                setDataSource(context, Uri.parse("android.resource://${context.packageName}/$id"))
                isLooping = looping
                // Release once a non-looping sound has played through, so the
                // player doesn't linger.
                setOnCompletionListener { if (!looping) stop(context) }
                // If prepare() or start() throws, stop() releases the player and restores the audio
                // mode, and play returns false.
                prepare()
                start()
            }
            true
        }.getOrElse { stop(context); false }
    }

    // Maps the device ringer mode to "silent", "vibrate" or "normal".
    fun getRingerModeName(context: Context): String {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return when (audio.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> "silent"
            AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
            else -> "normal"
        }
    }

    fun stop(context: Context) {
        // Each call is guarded on its own, so a failing stop() still lets release() run.
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        // Restore the audio mode + speakerphone if the last play engaged them.
        if (speakerphoneActive) {
            // Cleared before restoring, so a failed restore is not retried by later stop() calls.
            speakerphoneActive = false
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            runCatching {
                audio.isSpeakerphoneOn = false
                audio.mode = AudioManager.MODE_NORMAL
            }
        }
    }
}
