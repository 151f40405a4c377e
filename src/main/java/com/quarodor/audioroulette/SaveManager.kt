package com.quarodor.audioroulette

import android.content.Context
import android.content.SharedPreferences

/**
 * Gerencia salvamento/carregamento do progresso do jogo.
 * Usa SharedPreferences pra persistir: modo, fase, HP, itens, recamara (shells), e turno.
 */
class SaveManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("audioroulette_save", Context.MODE_PRIVATE)

    fun temJogoSalvo(): Boolean = prefs.getBoolean("tem_save", false)

    /** Salva o estado atual do GameCore. Só salva se o jogo estiver ativo e não terminado. */
    fun salvar(core: GameCore) {
        // An inactive or finished game writes nothing, so any earlier save stays as it was.
        if (!core.active || core.gameOver) return
        prefs.edit()
            .putBoolean("tem_save", true)
            .putString("modo", core.mode.name)
            .putInt("fase", core.fase)
            .putInt("playerHp", core.player.hp)
            .putInt("playerMaxHp", core.player.maxHp)
            .putInt("dealerHp", core.dealer.hp)
            .putInt("dealerMaxHp", core.dealer.maxHp)
            .putString("playerItems", serializeItems(core.player.items))
            .putString("dealerItems", serializeItems(core.dealer.items))
            .putString("shells", core.shells.joinToString(",") { if (it) "1" else "0" })
            .putString("turno", core.turn)
            .apply()
    }

    fun limpar() {
        // Only the flag is cleared. The other keys stay stored, so carregar would still read the
        // old values if it were called.
        prefs.edit().putBoolean("tem_save", false).apply()
    }

    /** Carrega o estado salvo deixando o GameCore reconstruído (não começa nova partida). */
    fun carregar(core: GameCore) {
        val modoStr = prefs.getString("modo", GameMode.CAMPANHA.name) ?: GameMode.CAMPANHA.name
        // A stored mode name that no longer matches a GameMode falls back to CAMPANHA instead of
        // throwing.
        core.mode = try { GameMode.valueOf(modoStr) } catch (e: Exception) { GameMode.CAMPANHA }
        core.fase = prefs.getInt("fase", 1)
        core.player.hp = prefs.getInt("playerHp", 3)
        core.player.maxHp = prefs.getInt("playerMaxHp", 3)
        core.dealer.hp = prefs.getInt("dealerHp", 3)
        core.dealer.maxHp = prefs.getInt("dealerMaxHp", 3)
        deserializeItems(prefs.getString("playerItems", "") ?: "", core.player.items)
        deserializeItems(prefs.getString("dealerItems", "") ?: "", core.dealer.items)
        val shellsStr = prefs.getString("shells", "") ?: ""
        // This check is needed because "".split(",") gives [""], which would load as one false
        // shell instead of none. For example, "1,0,1" loads as [true, false, true].
        core.shells = if (shellsStr.isEmpty()) mutableListOf() else shellsStr.split(",").map { it == "1" }.toMutableList()
        core.turn = prefs.getString("turno", "player") ?: "player"
    }

    /**
     * The map is written as "name:count" pairs joined by ';'. For example, {a=2, b=0} becomes
     * "a:2;b:0".
     */
    private fun serializeItems(items: Map<String, Int>): String =
        items.entries.joinToString(";") { "${it.key}:${it.value}" }

    private fun deserializeItems(data: String, target: MutableMap<String, Int>) {
        if (data.isEmpty()) return
        data.split(";").forEach { par ->
            val partes = par.split(":")
            if (partes.size == 2) {
                // A count that is not a number loads as 0. A pair without exactly one ':' is
                // skipped.
                val valor = partes[1].toIntOrNull() ?: 0
                // Only item names already present in target are updated. Unknown names are
                // skipped, and items missing from the data keep their current count.
                if (target.containsKey(partes[0])) target[partes[0]] = valor
            }
        }
    }

    /** Recorde pessoal: maior fase alcançada no modo infinito. */
    fun melhorFaseInfinito(): Int = prefs.getInt("recorde_infinito", 0)

    /**
     * Registra uma fase alcançada no infinito. Se for maior que o recorde atual, atualiza
     * e retorna true (aconteceu novo recorde). Se não, retorna false sem salvar nada.
     */
    fun registrarFaseInfinito(faseAlcancada: Int): Boolean {
        val atual = melhorFaseInfinito()
        // A phase equal to the record does not count as a new record and is not written.
        return if (faseAlcancada > atual) {
            prefs.edit().putInt("recorde_infinito", faseAlcancada).apply()
            true
        } else false
    }

    /** Contadores de jogos offline: vitórias e derrotas. */
    fun vitoriasOffline(): Int = prefs.getInt("vitorias_offline", 0)
    fun derrotasOffline(): Int = prefs.getInt("derrotas_offline", 0)

    fun registrarVitoriaOffline() {
        // Each call reads the current count and writes back one more.
        prefs.edit().putInt("vitorias_offline", vitoriasOffline() + 1).apply()
    }

    fun registrarDerrotaOffline() {
        prefs.edit().putInt("derrotas_offline", derrotasOffline() + 1).apply()
    }
}
