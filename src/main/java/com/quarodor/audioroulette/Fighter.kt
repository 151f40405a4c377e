package com.quarodor.audioroulette

/**
 * Um lado do duelo offline: "player" ou "dealer". pan é o lado do som (-1 esquerda, +1 direita).
 */
class Fighter(val id: String, val pan: Float) {
    var hp = 3
    var maxHp = 3

    // Todas as chaves de ITEM_KEYS existem desde o início; startFase e carregar só mudam valores.
    val items: MutableMap<String, Int> = ITEM_KEYS.associateWith { 0 }.toMutableMap()

    var handcuffed = false
    var sawed = false

    // O que este lado sabe do próximo cartucho (lupa): true real, false falso, null não sabe.
    var knowsShell: Boolean? = null

    /** Nome falado: "Você" para o jogador, "Dealer" para o Dealer. */
    val name: String get() = if (id == "player") "Você" else "Dealer"

    /** Chamado a cada recarga. */
    fun resetRoundFlags() {
        // Clearing the handcuffs, the saw and the lupa knowledge keeps all three from carrying
        // over into the next load of shells.
        handcuffed = false
        sawed = false
        knowsShell = null
    }

    /**
     * This sums counts across all nine keys. Two algemas and one lupa give 3.
     */
    fun totalItems(): Int = items.values.sum()
}
