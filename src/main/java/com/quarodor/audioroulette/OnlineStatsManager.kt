/*
 * Keeps online win and loss counts in a private SharedPreferences file and turns them into a
 * spoken summary with a whole-number win rate.
 */
package com.quarodor.audioroulette

import android.content.Context
import android.content.SharedPreferences

/**
 * Placar de vitórias/derrotas do modo online, salvo localmente no aparelho.
 */
class OnlineStatsManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("online_stats", Context.MODE_PRIVATE)

    fun vitorias(): Int = prefs.getInt("vitorias", 0)
    fun derrotas(): Int = prefs.getInt("derrotas", 0)

    fun registrarVitoria() {
        // Reads the current count, then stores that value plus one; apply updates memory at once
        // and writes to disk in the background.
        prefs.edit().putInt("vitorias", vitorias() + 1).apply()
    }

    fun registrarDerrota() {
        prefs.edit().putInt("derrotas", derrotas() + 1).apply()
    }

    fun resumoFalado(): String {
        val v = vitorias(); val d = derrotas(); val total = v + d
        if (total == 0) return "Você ainda não tem duelos online registrados."
        // Integer division truncates: 2 wins in 3 duels give 200 / 3 = 66. A total of zero has
        // already returned above, so the divisor is never zero.
        val taxa = (v * 100) / total
        return "Placar online: $v vitórias e $d derrotas, em $total duelos. Taxa de vitória: $taxa por cento."
    }

    fun resetar() {
        // Removes both counters, since they are the only keys this class writes.
        prefs.edit().clear().apply()
    }
}
