package com.quarodor.audioroulette

/** Dificuldade escolhida nas configurações; muda a vida, a habilidade do Dealer e os itens. */
enum class Dificuldade { FACIL, NORMAL, DIFICIL }
