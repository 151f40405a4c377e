/*
 * Holds the campaign's fixed spoken lines: the introduction, a name and an opening line for each
 * of the eight phases, and random pools for phase wins, campaign wins, defeats and taunts. Both
 * phase maps are keyed 1 to 8, so a lookup outside that range returns null. The pools are private
 * and are reached only through the sorteia functions, each of which returns one line picked
 * uniformly by random().
 */
package com.quarodor.audioroulette

/** Falas da campanha: introdução, nome e abertura de cada fase, vitórias, derrotas e provocações. */
object Story {
    /**
     * Spoken at the start of the campaign; the campaign test expects all three lines.
     */
    val introducao = listOf(
        "Você acorda numa sala escura, com cheiro de pólvora.",
        "Do outro lado da mesa, o Dealer sorri e carrega uma espingarda.",
        "Oito rodadas. Sobreviva a todas e saia daqui com vida."
    )

    /**
     * Keyed by phase number; the campaign test expects entry 2 to be heard right after phase 1 is
     * won.
     */
    val nomesFase: Map<Int, String> = mapOf(
        1 to "Fase 1: O porão.",
        2 to "Fase 2: A mesa de pôquer.",
        3 to "Fase 3: O corredor das luzes.",
        4 to "Fase 4: O cofre.",
        5 to "Fase 5: A sala dos espelhos.",
        6 to "Fase 6: O telhado na chuva.",
        7 to "Fase 7: A câmara fria.",
        8 to "Fase 8: O último duelo."
    )

    val introFase: Map<Int, String> = mapOf(
        1 to "O Dealer bate na mesa. Vamos começar devagar.",
        2 to "As cartas estão marcadas, mas a bala não mente.",
        3 to "As lâmpadas piscam. Escute com atenção cada cartucho.",
        4 to "Atrás do cofre está a chave da saída. O Dealer não vai entregar fácil.",
        5 to "Você ouve a própria respiração. O Dealer já não ri.",
        6 to "A chuva cai forte. Um passo em falso e acabou.",
        7 to "O frio corta. O Dealer joga sem piedade agora.",
        8 to "É tudo ou nada. Vença e você está livre."
    )

    private val falasFaseVencida = listOf(
        "O Dealer cai. Você passou de fase.",
        "Mais uma vencida. O caminho continua.",
        "Você sobreviveu. Por enquanto."
    )
    private val falasCampanhaVencida = listOf(
        "A porta se abre. Você está livre. Campanha concluída!",
        "O Dealer desaparece nas sombras. Você venceu a campanha!"
    )
    private val falasDerrota = listOf(
        "Tudo escurece. O Dealer venceu.",
        "Fim da linha. A casa sempre ganha.",
        "Você caiu. O Dealer recolhe as fichas."
    )
    private val falasProvocacao = listOf(
        "O Dealer ri baixinho.",
        "Está com medo?",
        "A sorte não dura pra sempre.",
        "Sua mão está tremendo."
    )

    /**
     * random() throws on an empty list, so each pool must keep at least one line.
     */
    fun sorteiaFaseVencida() = falasFaseVencida.random()
    fun sorteiaCampanhaVencida() = falasCampanhaVencida.random()
    fun sorteiaDerrota() = falasDerrota.random()
    fun sorteiaProvocacao() = falasProvocacao.random()
}
