/*
 * Runs a settings menu that is driven entirely by speech over six fixed fields, with index marking
 * the focused one. cycleField moves focus with wrap-around and announces the field. adjustValue
 * steps the focused setting through a fixed list, stores it in SettingsManager and applies it at
 * once to the voice or audio. confirm on the username or back field turns the menu off and runs
 * the matching callback after 300 ms. Every public method except open returns early while active
 * is false, so open must be called first.
 */
package com.quarodor.audioroulette

import android.os.Handler
import android.os.Looper

/**
 * Menu de configurações, todo falado pela voz do TTS. cycleField muda o campo focado,
 * adjustValue ajusta o valor do campo e confirm executa a ação do campo.
 */
class SettingsMenu(
    private val audio: AudioManager,
    private val voice: VoiceManager,
    private val settings: SettingsManager,
    private val onStatusUpdate: (String) -> Unit,
    private val onEditUsername: () -> Unit,
    private val onBack: () -> Unit
) {
    var active = false
    var index = 0
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The formatRate thresholds sit between these entries, so each step gets its own label except
     * 1.5 and 1.75, which both read as "máxima".
     */
    private val speechRates = listOf(0.7f, 0.85f, 1.0f, 1.15f, 1.3f, 1.5f, 1.75f)
    private val volumeSteps = listOf(0f, 0.25f, 0.5f, 0.75f, 1f)

    private val campos = listOf("usuario", "voz", "efeitos", "musica", "dificuldade", "voltar")

    fun open() {
        active = true
        index = 0
        voice.clearQueue()
        onStatusUpdate("CONFIGURAÇÕES")
        voice.say("Menu de configurações.")
        anunciarCampo()
    }

    private fun anunciarCampo() {
        audio.play("blip_menu", 0f, 0.5f)
        when (campos[index]) {
            "usuario" -> {
                val nome = settings.username
                if (nome.isBlank()) voice.sayImmediate("Nome de usuário: não definido. Necessário pra jogar online. Toque duas vezes pra definir.")
                else voice.sayImmediate("Nome de usuário: $nome. Toque duas vezes pra mudar.")
            }
            "voz" -> voice.sayImmediate("Velocidade da voz: ${formatRate(settings.speechRate)}.")
            "efeitos" -> voice.sayImmediate("Volume dos efeitos: ${pct(settings.sfxVolume)} por cento.")
            "musica" -> voice.sayImmediate("Volume da música: ${pct(settings.musicVolume)} por cento.")
            "dificuldade" -> voice.sayImmediate("Dificuldade: ${nomeDificuldade(settings.dificuldade)}.")
            "voltar" -> voice.sayImmediate("Voltar ao menu principal.")
        }
    }

    /**
     * toInt truncates, so 0.25f is spoken as 25.
     */
    private fun pct(v: Float) = (v * 100).toInt()

    private fun formatRate(rate: Float): String = when {
        rate <= 0.75f -> "bem lenta"
        rate <= 0.9f -> "lenta"
        rate <= 1.05f -> "normal"
        rate <= 1.2f -> "rápida"
        rate <= 1.4f -> "muito rápida"
        else -> "máxima"
    }

    private fun nomeDificuldade(d: Dificuldade): String = when (d) {
        Dificuldade.FACIL -> "Fácil"
        Dificuldade.NORMAL -> "Normal"
        Dificuldade.DIFICIL -> "Difícil"
    }

    fun cycleField(direction: Int) {
        if (!active) return
        // mod, unlike %, never returns a negative value, so moving back from 0 with direction -1
        // lands on 5, which is "voltar".
        index = (index + direction).mod(campos.size)
        anunciarCampo()
    }

    fun adjustValue(direction: Int) {
        if (!active) return
        when (campos[index]) {
            "voz" -> {
                // The match uses exact float equality. A rate not in the list, such as an Android
                // default of 1.1f, falls back to index 2 (1.0f), so one step right gives 1.15f.
                val atual = speechRates.indexOf(settings.speechRate).takeIf { it >= 0 } ?: 2
                // Values are clamped rather than wrapped: at 1.75f a further step right stays at
                // 1.75f.
                val novo = (atual + direction).coerceIn(0, speechRates.size - 1)
                settings.speechRate = speechRates[novo]
                voice.setRate(settings.speechRate)
                voice.sayImmediate(formatRate(settings.speechRate))
            }
            "efeitos" -> {
                // The fallback index 4 is 1.0f, the same as SettingsManager's default effects
                // volume.
                val atual = volumeSteps.indexOf(settings.sfxVolume).takeIf { it >= 0 } ?: 4
                val novo = (atual + direction).coerceIn(0, volumeSteps.size - 1)
                settings.sfxVolume = volumeSteps[novo]
                audio.setSfxVolumeScale(settings.sfxVolume)
                voice.sayImmediate("${pct(settings.sfxVolume)} por cento")
                audio.play("blip_confirmar", 0f)
            }
            "musica" -> {
                // The fallback index 2 is 0.5f, the same as SettingsManager's default music
                // volume.
                val atual = volumeSteps.indexOf(settings.musicVolume).takeIf { it >= 0 } ?: 2
                val novo = (atual + direction).coerceIn(0, volumeSteps.size - 1)
                settings.musicVolume = volumeSteps[novo]
                audio.setMusicVolumeScale(settings.musicVolume)
                voice.sayImmediate("${pct(settings.musicVolume)} por cento")
            }
            "dificuldade" -> {
                val ordem = listOf(Dificuldade.FACIL, Dificuldade.NORMAL, Dificuldade.DIFICIL)
                val atual = ordem.indexOf(settings.dificuldade)
                val novo = (atual + direction).coerceIn(0, ordem.size - 1)
                settings.dificuldade = ordem[novo]
                voice.sayImmediate(nomeDificuldade(settings.dificuldade))
            }
        }
    }

    fun confirm() {
        if (!active) return
        when (campos[index]) {
            "usuario" -> {
                audio.play("blip_confirmar", 0f)
                // The menu is turned off before the delay, so taps during the 300 ms are ignored.
                // The callback then runs on the main looper.
                active = false
                handler.postDelayed({ onEditUsername() }, 300)
            }
            "voltar" -> {
                audio.play("blip_confirmar", 0f)
                active = false
                handler.postDelayed({ onBack() }, 300)
            }
            else -> anunciarCampo()
        }
    }
}
