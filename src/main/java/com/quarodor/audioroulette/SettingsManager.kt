package com.quarodor.audioroulette

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

/**
 * Persiste e fornece as configurações do jogador: velocidade da voz (TTS),
 * volume de efeitos sonoros, volume da música, dificuldade escolhida e nome de usuário.
 */
class SettingsManager(private val context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("audioroulette_settings", Context.MODE_PRIVATE)

    /**
     * Velocidade da voz em escala do Android TTS (1.0f = padrão).
     * Enquanto o jogador não escolher uma velocidade no jogo, segue a velocidade
     * padrão de conversão de texto em fala configurada no Android.
     */
    var speechRate: Float
        get() {
            // The contains check is needed because getFloat's default would hide an unset value.
            // Until the player picks a rate, the system TTS rate is used instead of 1.0f.
            if (prefs.contains("speech_rate")) return prefs.getFloat("speech_rate", 1.0f)
            return velocidadePadraoDoSistema()
        }
        set(value) = prefs.edit().putFloat("speech_rate", value).apply()

    /** Lê tts_default_rate (100 = 1.0f) e limita entre 0.5f e 2.5f; em erro, 1.0f. */
    private fun velocidadePadraoDoSistema(): Float {
        return try {
            // The system value is scaled so that 100 equals 1.0f. For example, 150 gives 1.5f, 300
            // is clamped to 2.5f and 30 is clamped to 0.5f. Any exception falls back to 1.0f.
            val bruto = Settings.Secure.getInt(context.contentResolver, "tts_default_rate", 100)
            (bruto / 100f).coerceIn(0.5f, 2.5f)
        } catch (e: Exception) {
            1.0f
        }
    }

    /** Volume dos efeitos sonoros, 0.0f a 1.0f. */
    var sfxVolume: Float
        get() = prefs.getFloat("sfx_volume", 1.0f)
        set(value) = prefs.edit().putFloat("sfx_volume", value).apply()

    /** Volume da música de fundo, 0.0f a 1.0f. */
    var musicVolume: Float
        get() = prefs.getFloat("music_volume", 0.5f)
        set(value) = prefs.edit().putFloat("music_volume", value).apply()

    /** Dificuldade escolhida nas configurações. */
    var dificuldade: Dificuldade
        get() {
            val nome = prefs.getString("dificuldade", Dificuldade.NORMAL.name)
            return Dificuldade.valueOf(nome ?: Dificuldade.NORMAL.name)
        }
        set(value) = prefs.edit().putString("dificuldade", value.name).apply()

    var username: String
        get() = prefs.getString("username", "") ?: ""
        set(value) = prefs.edit().putString("username", value.trim().take(16)).apply()

    /**
     * A name made only of spaces counts as not set.
     */
    fun temUsername(): Boolean = username.isNotBlank()
}
