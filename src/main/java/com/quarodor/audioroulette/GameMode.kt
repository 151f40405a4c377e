package com.quarodor.audioroulette

/** Modos de jogo offline contra o Dealer. */
enum class GameMode { CAMPANHA, RAPIDO, INFINITO }
