package com.mellarex.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.mellarex.app.data.Repo

/** The app's short sounds (res/raw/sfx_*) and haptics. Sounds and vibration each follow their setting. */
object Sfx {
    enum class S(val res: Int) {
        Delete(R.raw.sfx_delete), Down(R.raw.sfx_down), Error(R.raw.sfx_error), Hangup(R.raw.sfx_hangup),
        InApp(R.raw.sfx_inapp), Notify(R.raw.sfx_notify), Pick(R.raw.sfx_pick), React(R.raw.sfx_react),
        Receive(R.raw.sfx_receive), Send(R.raw.sfx_send), Success(R.raw.sfx_success),
        Unlock(R.raw.sfx_unlock), Up(R.raw.sfx_up),
    }

    enum class H { Click, Error, Rise, Tick, Double, Heavy }

    private var pool: SoundPool? = null
    private val loaded = HashMap<S, Int>()
    private var vibrator: Vibrator? = null

    fun init(context: Context) {
        val app = context.applicationContext
        // All sounds load once at start; each is under a second.
        pool = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
        ).build().also { p -> S.entries.forEach { loaded[it] = p.load(app, it.res, 1) } }
        vibrator = if (Build.VERSION.SDK_INT >= 31)
            app.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else @Suppress("DEPRECATION") app.getSystemService(Vibrator::class.java)
    }

    /**
     * Plays [s] and buzzes [h]. With [always] the sound plays even when sounds are off, for a cue
     * that must be noticed, such as the start of a screen share.
     */
    fun play(s: S, h: H, always: Boolean = false) {
        if (always || Repo.prefs.value.sounds) loaded[s]?.let { pool?.play(it, 0.7f, 0.7f, 1, 0, 1f) }
        buzz(h)
    }

    fun buzz(h: H) {
        if (!Repo.prefs.value.vibrate) return
        val v = vibrator ?: return
        val effect = when (h) {
            H.Tick -> VibrationEffect.createOneShot(8, 90)
            H.Click -> VibrationEffect.createOneShot(16, 140)
            H.Heavy -> VibrationEffect.createOneShot(40, 255)
            H.Double -> VibrationEffect.createWaveform(longArrayOf(0, 16, 70, 16), intArrayOf(0, 160, 0, 160), -1)
            H.Error -> VibrationEffect.createWaveform(longArrayOf(0, 30, 50, 30, 50, 30), intArrayOf(0, 220, 0, 220, 0, 220), -1)
            H.Rise -> VibrationEffect.createWaveform(longArrayOf(0, 20, 20, 20, 20), intArrayOf(0, 60, 120, 180, 255), -1)
        }
        runCatching { v.vibrate(effect) }
    }
}
