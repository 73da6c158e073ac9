/*
 * Holds one media audio-focus request, built when the object is constructed, and asks for or gives
 * up focus through the system audio manager on API 26 and later. On older versions both calls do
 * nothing. The inner listener gives up focus by itself on a permanent loss.
 */
package app.audio.device

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

class AudioFocusHelper(context: Context) : AudioDeviceListener {

    private val audioManager: AudioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val focusListener = FocusChangeListener()
    /**
     * This is set only in init on API 26 and later, so every read of it sits behind the same
     * version check; reading it on an older version would throw.
     */
    private lateinit var focusRequest: AudioFocusRequest

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build()
        }
    }

    fun abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest)
        }
    }

    fun requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(focusRequest)
        }
    }

    inner class FocusChangeListener : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            // Transient losses and ducking are ignored; only a permanent loss abandons the
            // request.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                abandonFocus()
            }
        }
    }

}
