package com.quarodor.audioroulette

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor, and all fields
 * are mutable. The starting PV of 3 for each player matches the default maxHp, but nothing in this
 * class keeps those values in sync when maxHp changes.
 */
data class SalaOnline(
    var estado: String = "aguardando",

    // Quantos PVs os jogadores têm ao iniciar a partida
    var maxHp: Int = 3,

    var shells: List<Boolean> = listOf(),
    var turno: String = "jogador1",
    var vencedor: String? = null,

    // PV inicia com 3
    var jogador1Hp: Int = 3,
    var jogador2Hp: Int = 3,

    // Itens de cada jogador, por chave
    var jogador1Items: Map<String, Int> = emptyMap(),
    var jogador2Items: Map<String, Int> = emptyMap(),

    // Status de efeitos atuais
    var jogador1Algemado: Boolean = false,
    var jogador2Algemado: Boolean = false,
    var jogador1Serrou: Boolean = false,
    var jogador2Serrou: Boolean = false,

    // Controle de início de partida (Lobby)
    var jogador2Pronto: Boolean = false,

    // Flags de revanche
    var jogador1QuerRevanche: Boolean = false,
    var jogador2QuerRevanche: Boolean = false,

    // Nomes para exibição
    var jogador1Nome: String = "",
    var jogador2Nome: String = "",

    // Texto e identificador da última ação
    var ultimaAcaoTexto: String = "",
    var ultimaAcaoId: Long = 0
)
