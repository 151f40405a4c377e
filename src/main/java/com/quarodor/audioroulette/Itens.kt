package com.quarodor.audioroulette

/** Os nove itens do jogo, na ordem em que o jogador percorre o menu de itens. */
val ITEM_KEYS: List<String> = listOf(
    "algemas", "lupa", "serra", "inversor", "celular", "cerveja", "cigarro", "remedio", "adrenalina"
)

/** Nome falado de cada item. */
val ITEM_NOMES: Map<String, String> = mapOf(
    "algemas" to "Algemas",
    "lupa" to "Lupa",
    "serra" to "Serra",
    "inversor" to "Inversor",
    "celular" to "Celular",
    "cerveja" to "Cerveja",
    "cigarro" to "Cigarro",
    "remedio" to "Remédio vencido",
    "adrenalina" to "Adrenalina"
)
