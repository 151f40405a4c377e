/*
 * Stores achievement unlocks and counters in one private SharedPreferences file. Unlock flags use
 * keys "conquista_<id>" and counters use "contador_<key>", so the two never collide. desbloquear
 * checks the stored flag before it writes and speaks, so a repeated unlock stays silent.
 */
package com.quarodor.audioroulette

import android.content.Context

/** Conquistas desbloqueadas e contadores, guardados no aparelho. */
class AchievementManager(context: Context) {
    private val prefs = context.getSharedPreferences("audioroulette_conquistas", Context.MODE_PRIVATE)

    /**
     * A linked map keeps insertion order, and the achievements screen reads the entries in that
     * order. An id missing here is spoken by its raw id when it is unlocked.
     */
    val nomes: Map<String, String> = linkedMapOf(
        "primeira_vitoria" to "Primeira vitória",
        "um_de_vida" to "Por um fio",
        "sem_itens" to "Mãos limpas",
        "maratonista" to "Maratonista",
        "campanha_completa" to "Liberdade",
        "colecionador" to "Colecionador",
        "algemador" to "Algemador",
        "duelista_online" to "Duelista online"
    )

    fun desbloqueada(id: String): Boolean = prefs.getBoolean("conquista_$id", false)

    /** Anuncia a conquista só na primeira vez. */
    fun desbloquear(id: String, voice: VoiceManager) {
        if (desbloqueada(id)) return
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a new AchievementManager on the same Context already sees the flag.
        prefs.edit().putBoolean("conquista_$id", true).apply()
        voice.say("Conquista desbloqueada: ${nomes[id] ?: id}.")
    }

    fun incrementarContador(key: String): Int {
        // A counter that was never stored starts at 0, so the first call returns 1; the returned
        // value includes this call.
        val novo = prefs.getInt("contador_$key", 0) + 1
        prefs.edit().putInt("contador_$key", novo).apply()
        return novo
    }
}
