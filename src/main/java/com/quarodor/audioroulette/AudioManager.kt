/*
 * Plays short effects through one SoundPool, background music through at most one MediaPlayer at a
 * time, and vibration pulses. Every raw resource is found by reflection, and all of them except
 * the music track are preloaded into the pool, so callers pass sound names instead of ids. Both
 * volume scales are read from settings at construction and can be changed later. liberar stops the
 * music and releases the pool.
 */
package com.quarodor.audioroulette

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Efeitos sonoros (SoundPool, com pan entre os lados), música de fundo (MediaPlayer) e vibração.
 * Os sons são os de R.raw, chamados pelo nome.
 */
class AudioManager(private val context: Context, settings: SettingsManager) {
    private var sfxScale = settings.sfxVolume
    private var musicScale = settings.musicVolume

    val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(6)
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build())
        .build()

    /**
     * Maps each field of R.raw to its resource id by reflection. playMusic looks names up here,
     * while sons holds only the preloaded effects.
     */
    private val recursos: Map<String, Int> = R.raw::class.java.fields.associate { it.name to it.getInt(null) }
    /**
     * load returns a SoundPool sound id, not a resource id, and loads each effect with priority 1.
     */
    private val sons: Map<String, Int> = recursos.filterKeys { it != "musica_fundo" }
        .mapValues { soundPool.load(context, it.value, 1) }

    private var musica: MediaPlayer? = null
    private val vibrator = context.getSystemService(Vibrator::class.java)

    /** pan -1 só à esquerda, 0 nos dois lados, +1 só à direita. */
    fun play(name: String, pan: Float, volume: Float = 1f) {
        // A name with no preloaded sound is ignored silently.
        val som = sons[name] ?: return
        val v = volume * sfxScale
        // Each side's gain is capped at 1. Pan -1 gives left 1 and right 0; pan 0.5 gives left 0.5
        // and right 1. Both gains are then multiplied by volume × sfxScale, and the sound plays
        // with priority 1, no loop and normal rate.
        soundPool.play(som, v * minOf(1f, 1f - pan), v * minOf(1f, 1f + pan), 1, 0, 1f)
    }

    fun playMusic(name: String, loop: Boolean) {
        // Stopping first releases any previous track before the new one starts, so only one track
        // plays.
        stopMusic()
        val id = recursos[name] ?: return
        // create returns null when the resource can't be prepared; in that case music simply stays
        // off.
        val player = MediaPlayer.create(context, id) ?: return
        player.isLooping = loop
        player.setVolume(musicScale, musicScale)
        player.start()
        musica = player
    }

    fun stopMusic() {
        musica?.run { stop(); release() }
        musica = null
    }

    fun setSfxVolumeScale(scale: Float) { sfxScale = scale }

    fun setMusicVolumeScale(scale: Float) {
        musicScale = scale
        // Also applies to the track already playing, while the effects scale only affects sounds
        // played later.
        musica?.setVolume(scale, scale)
    }

    fun vibrarTiroReal() = vibrar(400)
    fun vibrarTiroFalso() = vibrar(60)

    private fun vibrar(ms: Long) {
        // vibrator can be null; then nothing vibrates.
        vibrator?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    fun liberar() {
        stopMusic()
        soundPool.release()
    }
}
