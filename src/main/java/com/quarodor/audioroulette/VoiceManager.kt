package com.quarodor.audioroulette

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Voz do jogo, em português do Brasil, sobre o TextToSpeech do Android. As falas são lidas uma
 * de cada vez, na ordem em que chegaram; o onDone de cada uma roda depois que ela foi lida.
 */
class VoiceManager(context: Context, settings: SettingsManager) {
    private class Fala(val texto: String, val imediata: Boolean, val onDone: (() -> Unit)?)

    private val handler = Handler(Looper.getMainLooper())
    private val fila = ArrayDeque<Fala>()
    private var atual: Fala? = null
    /**
     * An empty id means no utterance is waiting for a callback.
     */
    private var atualId = ""
    private var contador = 0
    private var pronto = false
    private var rate = settings.speechRate

    /**
     * say calls made before this engine is ready wait in fila until aoIniciar sets pronto.
     */
    val tts = TextToSpeech(context.applicationContext, ::aoIniciar)

    private fun aoIniciar(status: Int) {
        // On failure pronto stays false. Nothing queued is ever spoken, and no onDone runs.
        if (status != TextToSpeech.SUCCESS) return
        tts.language = Locale.forLanguageTag("pt-BR")
        tts.setSpeechRate(rate)
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            // Progress callbacks arrive off the main thread. Posting keeps fila and atual touched
            // only on the main thread.
            override fun onDone(utteranceId: String) { handler.post { terminou(utteranceId) } }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) { handler.post { terminou(utteranceId) } }
        })
        pronto = true
        falarProxima()
    }

    /** Fala depois de tudo o que já está na fila; onDone roda uma vez, depois desta fala. */
    fun say(text: String, onDone: (() -> Unit)? = null) {
        fila.addLast(Fala(text, false, onDone))
        falarProxima()
    }

    /** Como say, mas substitui uma fala imediata anterior que ainda espera ou está sendo lida. */
    fun sayImmediate(text: String) {
        fila.removeAll { it.imediata }
        // The replaced utterance is cut by the next speak's QUEUE_FLUSH. Its late callback no
        // longer matches atualId and is ignored.
        if (atual?.imediata == true) { atual = null; atualId = "" }
        fila.addLast(Fala(text, true, null))
        falarProxima()
    }

    /** Descarta tudo o que espera e o que está sendo lido. */
    fun clearQueue() {
        fila.clear()
        if (atual != null) { atual = null; atualId = ""; tts.stop() }
    }

    fun setRate(rate: Float) {
        this.rate = rate
        if (pronto) tts.setSpeechRate(rate)
    }

    fun liberar() {
        fila.clear(); atual = null
        tts.shutdown()
    }

    private fun falarProxima() {
        if (!pronto || atual != null) return
        val proxima = fila.removeFirstOrNull() ?: return
        atual = proxima
        // Each utterance gets a unique id: "fala1", "fala2", and so on.
        atualId = "fala${++contador}"
        // QUEUE_FLUSH is used because only one fala is handed to the engine at a time.
        tts.speak(proxima.texto, TextToSpeech.QUEUE_FLUSH, null, atualId)
    }

    private fun terminou(id: String) {
        // Callbacks from cleared or replaced utterances are ignored.
        if (id != atualId) return
        val fala = atual
        // Clearing before onDone lets a say called inside onDone start speaking immediately.
        atual = null; atualId = ""
        fala?.onDone?.invoke()
        falarProxima()
    }
}
