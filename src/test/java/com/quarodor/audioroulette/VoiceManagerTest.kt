package com.quarodor.audioroulette

import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceManagerTest {
    private val voice = RuntimeEnvironment.getApplication().let { VoiceManager(it, SettingsManager(it)) }
    private val recados = mutableListOf<String>()

    private fun falado() = shadowOf(voice.tts).spokenTextList
    private fun rodar() = shadowOf(Looper.getMainLooper()).idle()
    private fun pronta() {
        shadowOf(voice.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        rodar()
    }

    @Test
    fun falasEsperamAVozESaemNaOrdemComSeusRecados() {
        voice.say("um") { recados += "um"; voice.say("três") { recados += "três" } }
        voice.sayImmediate("opção A")
        voice.sayImmediate("opção B")
        voice.say("dois") { recados += "dois" }
        rodar()
        assertEquals(emptyList<String>(), falado())
        pronta()
        assertEquals(listOf("um", "opção B", "dois", "três"), falado())
        assertEquals(listOf("um", "dois", "três"), recados)
    }

    @Test
    fun imediataSubstituiAImediataEmLeituraMasNuncaUmaFalaComum() {
        pronta()
        voice.sayImmediate("opção A")
        voice.say("saudação") { recados += "saudação" }
        voice.sayImmediate("opção B")
        voice.sayImmediate("opção C")
        voice.say("fim") { recados += "fim" }
        rodar()
        assertEquals(listOf("opção A", "saudação", "opção C", "fim"), falado())
        assertEquals(listOf("saudação", "fim"), recados)
    }

    @Test
    fun limparFilaDescartaOQueEsperaESeusRecados() {
        pronta()
        voice.say("um") { recados += "um" }
        voice.say("dois") { recados += "dois" }
        voice.clearQueue()
        voice.say("menu")
        rodar()
        assertEquals(listOf("um", "menu"), falado())
        assertEquals(emptyList<String>(), recados)
    }
}
