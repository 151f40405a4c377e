/*
 * Drives the app through swipes, taps and typed text and checks the spoken lines, counters and
 * current screen for each flow. The flows covered are: the menu, the campaign, quick and infinite
 * duels, duel gestures, save and resume, achievements, statistics, settings, username entry, help,
 * quit, the update check and online rooms. derrubarDealer puts a real round in front of a Dealer
 * with 1 hp, so one shot ends the phase. In these tests the menu is a circle starting at the
 * campaign. Going down, one step is the quick duel, two the infinite mode, three online, four
 * achievements and five statistics. Going up, one step is quit, two the update check, three help
 * and four settings.
 */
package com.quarodor.audioroulette

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Cada job de shared/JOBS.md, pela MainActivity, com gestos de verdade. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val a = Aparelho("1")
    private val game get() = a.activity.game

    private fun gestos(vararg palavras: String) = palavras.forEach { a.gesto(it) }

    /** Falas a partir de agora, depois dos gestos. */
    private fun ouvir(vararg palavras: String): List<String> {
        val antes = a.falas.size
        gestos(*palavras)
        return a.falas.drop(antes)
    }

    /** O próximo tiro do jogador no Dealer é real e o derruba. */
    private fun derrubarDealer(): List<String> {
        game.shells = mutableListOf(true, false)
        game.dealer.hp = 1
        return ouvir("direita", "toque2")
    }

    @Test
    fun menuPrincipalSaudaELeAsOpcoesEmCirculo() {
        // The greeting is followed by the first option. Moving up twice from the quick duel passes
        // the campaign and wraps around to Sair.
        assertEquals(listOf("Audio Roulette. Um duelo mortal de espingarda contra o Dealer.", "Modo Campanha, com história"), a.falas)
        assertEquals(listOf("Modo Rápido, duelo único"), ouvir("baixo"))
        assertEquals(listOf("Modo Campanha, com história", "Sair"), ouvir("cima", "cima"))
    }

    @Test
    fun campanhaNarraFasesOfereceItensEVenceNaOitava() {
        // Starting the campaign speaks the introduction and the name and opening of phase 1, then
        // offers an item choice with 3 options.
        val inicio = ouvir("toque2")
        assertTrue(inicio.containsAll(Story.introducao + Story.nomesFase[1] + Story.introFase[1]))
        assertTrue(game.escolhendoItens)
        assertTrue(inicio.last().startsWith("Opção 1 de 3: "))
        // Two confirms pick the item and end the choice, which hands the turn to the player.
        assertEquals("Sua vez.", ouvir("toque2", "toque2").last())
        // Requires totalItems to be exactly 5 after the choice.
        assertEquals(2, game.player.totalItems() - 3)

        // Winning phase 1 announces phase 2 and reopens the item choice.
        assertTrue(derrubarDealer().contains(Story.nomesFase[2]))
        assertTrue(game.escolhendoItens)
        gestos("toque2", "toque2")
        // Jumping to phase 8 makes the next win end the campaign. That win unlocks Liberdade,
        // counts one offline win and returns to the menu.
        game.fase = 8
        val fim = derrubarDealer()
        assertTrue(fim.contains("Conquista desbloqueada: Liberdade."))
        assertEquals(1, a.activity.saveManager.vitoriasOffline())
        assertEquals(MainActivity.Tela.MENU, a.activity.telaAtual)
    }

    @Test
    fun dueloRapidoTerminaEContaAVitoria() {
        assertTrue(ouvir("baixo", "toque2").contains("Duelo rápido. Boa sorte."))
        assertTrue(derrubarDealer().contains("Fim de jogo. Você venceu."))
        assertEquals(1, a.activity.saveManager.vitoriasOffline())
        assertEquals(MainActivity.Tela.MENU, a.activity.telaAtual)
    }

    @Test
    fun infinitoSobeARodadaEGuardaORecordeNaDerrota() {
        // Infinite mode announces rounds, and beating the Dealer moves on to round 2.
        assertTrue(ouvir("baixo", "baixo", "toque2").contains("Rodada 1. Cuidado, fica mais difícil a cada rodada."))
        assertTrue(derrubarDealer().contains("Rodada 2. Cuidado, fica mais difícil a cada rodada."))
        // A real round fired at oneself at 1 hp ends the run. Round 2 becomes the record, one
        // defeat is counted, and the menu entry then mentions the record.
        game.shells = mutableListOf(true)
        game.player.hp = 1
        val fim = ouvir("esquerda", "toque2")
        assertTrue(fim.any { it.startsWith("Você chegou até a rodada 2. Novo recorde! ") })
        assertEquals(2, a.activity.saveManager.melhorFaseInfinito())
        assertEquals(1, a.activity.saveManager.derrotasOffline())
        assertEquals("Modo Infinito, sobreviva o quanto puder. Seu recorde: rodada 2", ouvir("baixo", "baixo").last())
    }

    @Test
    fun dueloMiraItensAlgemasELeiturasDeDoisDedos() {
        // Quick duel with rounds [false, false, true], handcuffs in hand and an empty Dealer
        // inventory.
        gestos("baixo", "toque2")
        game.shells = mutableListOf(false, false, true)
        game.player.items["algemas"] = 1
        game.dealer.items.replaceAll { _, _ -> 0 }
        // One, two and three two-finger taps, each burst followed by espera:1, read own hp, Dealer
        // hp and the remaining rounds.
        assertEquals(listOf("Sua vida: 3 de 3."), ouvir("dois", "espera:1"))
        assertEquals(listOf("Vida do Dealer: 3."), ouvir("dois", "dois", "espera:1"))
        assertEquals(listOf("Restam 1 balas reais e 2 falsas."), ouvir("dois", "dois", "dois", "espera:1"))
        assertEquals(listOf("Algemas. Você tem 1."), ouvir("baixo"))
        assertEquals("Algemas usadas. Oponente vai perder a próxima vez.", ouvir("toque2").first())
        assertEquals(listOf("Arma pronta."), ouvir("cima"))
        // A blank fired at the handcuffed Dealer does no damage, and he loses his turn, so it
        // comes back to the player.
        val tiro = ouvir("direita", "toque2")
        assertEquals(listOf("Mirando no Dealer.", "Tiro vazio. Nenhum dano.", "O Dealer está algemado. Perdeu a vez.", "Sua vez."), tiro)
    }

    @Test
    fun voltarSalvaEContinuarRetomaODuelo() {
        // Back during a duel saves it, and the menu then offers Continuar. The hp change made
        // afterward is replaced by the saved value of 2.
        gestos("baixo", "toque2")
        game.player.hp = 2
        game.shells = mutableListOf(true, false, false)
        gestos("voltar")
        assertEquals("Continuar de onde parou", a.falas.last())
        game.player.hp = 3
        val retomada = ouvir("toque2")
        assertEquals(listOf("Continuando de onde você parou. Fase 1.", "Sua vez."), retomada)
        assertEquals(2, game.player.hp)
        assertEquals(listOf(true, false, false), game.shells)

        // After the save is cleared, pausing the activity during the resumed duel writes a save
        // again.
        a.activity.saveManager.limpar()
        a.controller.pause()
        assertTrue(a.activity.saveManager.temJogoSalvo())
    }

    @Test
    fun conquistasLeCadaUmaComSeuEstado() {
        // Winning a quick duel here without using an item is expected to unlock Mãos limpas; four
        // steps down then reach the achievements list.
        gestos("baixo", "toque2")
        assertTrue(derrubarDealer().contains("Conquista desbloqueada: Mãos limpas."))
        val lidas = ouvir("baixo", "baixo", "baixo", "baixo", "toque2")
        assertTrue(lidas.containsAll(listOf("Conquistas.", "Mãos limpas: desbloqueada.", "Algemador: bloqueada.")))
        // The list ends with "Voltando ao menu" followed by the menu greeting started from that
        // line's onDone; the final spoken line is dropped before comparing.
        assertEquals(listOf("Voltando ao menu.", "Audio Roulette. Um duelo mortal de espingarda contra o Dealer."),
            lidas.dropLast(1).takeLast(2))
    }

    @Test
    fun estatisticasFalamOfflineEOnline() {
        // One offline defeat and one online win are recorded directly; five steps down reach the
        // statistics.
        a.activity.saveManager.registrarDerrotaOffline()
        a.activity.onlineStats.registrarVitoria()
        assertEquals("Modo offline: 0 vitórias e 1 derrotas. Placar online: 1 vitórias e 0 derrotas, em 1 duelos. Taxa de vitória: 100 por cento.",
            ouvir("baixo", "baixo", "baixo", "baixo", "baixo", "toque2").last())
    }

    @Test
    fun configuracaoMudaEFicaDepoisDeReabrir() {
        // Four steps up open settings. One step down reaches the speech rate, and right raises it
        // to rápida. Three more steps down and then left set the difficulty to Fácil.
        gestos("cima", "cima", "cima", "cima", "toque2")
        assertEquals("Velocidade da voz: normal.", ouvir("baixo").last())
        assertEquals(listOf("rápida"), ouvir("direita"))
        assertEquals(listOf("Fácil"), ouvir("baixo", "baixo", "baixo", "esquerda").takeLast(1))
        // Two backs: settings return to the menu, then the menu closes the app.
        gestos("voltar", "voltar")
        assertTrue(a.activity.isFinishing)

        // A new activity reads FACIL and a speech rate of 1.15 from storage, so both changes were
        // saved.
        val reaberto = Aparelho("1")
        assertEquals(Dificuldade.FACIL, reaberto.activity.settings.dificuldade)
        assertEquals(1.15f, reaberto.activity.settings.speechRate)
    }

    @Test
    fun nomeDeUsuarioPeloTecladoEVazioPedeDeNovo() {
        // Without a username, the online flow announces that one is required.
        gestos("baixo", "baixo", "baixo", "toque2", "toque2")
        assertEquals("Você precisa definir um nome de usuário antes de jogar online.", a.falas.last())
        // A blank name is refused with the same message; a real name enters the online mode under
        // that name.
        assertTrue(ouvir("texto:  ", "toque2").contains("Você precisa definir um nome de usuário antes de jogar online."))
        assertTrue(ouvir("texto:Ana").first().startsWith("Modo online. Jogando como Ana. "))
        assertEquals("Ana", a.activity.settings.username)
    }

    @Test
    fun comoJogarLeAsInstrucoesEVoltaAoMenu() {
        // Three steps up select help; its reading ends back at the menu's first option.
        gestos("cima", "cima", "cima")
        val lidas = ouvir("toque2")
        assertEquals("Deslize para a esquerda para mirar em você mesmo.", lidas.first())
        assertEquals("Modo Campanha, com história", lidas.last())
    }

    @Test
    fun sairFechaOApp() {
        // One step up is Sair, and confirming it finishes the activity.
        gestos("cima", "toque2")
        assertTrue(a.activity.isFinishing)
    }

    @Test
    fun verificarAtualizacoesComparaAVersaoPublicada() {
        // No server answers at first, so the first check fails. After that, servirVersao serves
        // the file, which is rewritten between checks.
        val arquivo = File.createTempFile("versao", ".json")
        gestos("cima", "cima")
        assertEquals("Não foi possível verificar atualizações agora.", ouvir("toque2").last())
        val servidor = servirVersao(arquivo)
        try {
            // A published code above the installed one opens its download URL; a code that is not
            // above it starts nothing.
            arquivo.writeText("""{"versionCode": 45, "versionName": "v1.45", "url": "http://127.0.0.1:8765/v.apk"}""")
            assertEquals("Nova versão disponível: v1.45. Abrindo a página de download.", ouvir("toque2").last())
            val aberta = shadowOf(a.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, aberta.action)
            assertEquals("http://127.0.0.1:8765/v.apk", aberta.dataString)
            arquivo.writeText("""{"versionCode": 44, "versionName": "v1.44", "url": "http://127.0.0.1:8765/v.apk"}""")
            assertEquals("Você já tem a versão mais recente, v1.44.", ouvir("toque2").last())
            assertEquals(null, shadowOf(a.activity).nextStartedActivity)
        } finally {
            servidor.stop(0)
        }
    }

    @Test
    fun onlineSalaCriadaEntradaDueloERevanche() {
        // Setting a username first skips the keyboard prompt.
        a.activity.settings.username = "Ana"
        // Opens the online menu and creates a room; the code is spoken digit by digit.
        gestos("baixo", "baixo", "baixo", "toque2", "toque2")
        val codigo = a.activity.online.codigo
        val falado = codigo.toList().joinToString(", ")
        assertTrue(a.falas.last().startsWith("Sala criada com sucesso! Seu código é: $falado."))
        assertEquals(listOf("Seu código é: $falado."), ouvir("dois"))
        // Three fingers share an invite through a chooser; the real intent sits in its
        // EXTRA_INTENT and contains the code.
        gestos("tres")
        val convite = shadowOf(a.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(convite.getStringExtra(Intent.EXTRA_TEXT)!!.contains(codigo))

        val b = Aparelho("2")
        a.vizinhos = listOf(b)
        b.activity.settings.username = "Bia"
        // The second device chooses to join by code. Two digits are refused as too short, a
        // different four-digit code finds no room, and the right code starts the match on both
        // devices.
        listOf("baixo", "baixo", "baixo", "toque2", "baixo", "toque2", "texto:12").forEach { b.gesto(it) }
        assertEquals("Código inválido. Precisa ter 4 números.", b.falas.last())
        // Picks 1000 or 1001, whichever differs from the room code.
        val outro = if (codigo == "1000") "1001" else "1000"
        b.gesto("texto:$outro")
        assertEquals("Sala não encontrada, ou já está cheia. Tente outro código.", b.falas.last())
        b.gesto("texto:$codigo")
        assertTrue(b.falas.contains("Ana entrou! A partida começou."))
        assertTrue(a.falas.any { it.startsWith("Inicio em partida online. Conectado.") })

        /** O próximo tiro de Ana em Bia é real e a derruba. */
        fun anaVence(): List<String> {
            // Writes the turn, two real rounds and 1 hp for the joiner straight into the room. It
            // then waits, and the room creator shoots right.
            val sala = FirebaseService.salaRef(a.activity.online.codigo)
            sala.child("turno").setValue("jogador1")
            sala.child("shells").setValue(listOf(true, true))
            sala.child("jogador2Hp").setValue(1)
            a.esperar(500)
            return ouvir("direita", "toque2")
        }
        // Ana rouba com a adrenalina a serra de Bia, e a serra fica aplicada no lado de Ana.
        val salaAtual = FirebaseService.salaRef(codigo)
        // With the creator's turn, adrenaline in hand and a saw on the other side, the gestures
        // steal the saw. Its effect lands on the creator, and the joiner's saw count drops to 0.
        salaAtual.child("turno").setValue("jogador1")
        salaAtual.child("jogador1Items").setValue(mapOf("adrenalina" to 1))
        salaAtual.child("jogador2Items").setValue(mapOf("serra" to 1))
        gestos("cima", "toque2", "baixo")
        assertTrue(a.activity.online.estadoAtual.jogador1Serrou)
        assertEquals(0, a.activity.online.estadoAtual.jogador2Items["serra"])
        // The win is announced and unlocks Duelista online, and it is counted on both devices: 1-0
        // for the creator and 0-1 for the joiner.
        val fim = anaVence()
        assertTrue(fim.contains("Você venceu o duelo contra Bia!"))
        assertTrue(fim.contains("Conquista desbloqueada: Duelista online."))
        assertTrue(b.falas.contains("Você perdeu o duelo pra Ana."))
        assertEquals(listOf(1, 0), listOf(a.activity.onlineStats.vitorias(), a.activity.onlineStats.derrotas()))
        assertEquals(listOf(0, 1), listOf(b.activity.onlineStats.vitorias(), b.activity.onlineStats.derrotas()))
        assertEquals("Ana", a.activity.settings.username)

        b.vizinhos = listOf(a)
        val antes = a.falas.size
        // Both players double tap on the finished match to ask for a rematch. It restarts at full
        // hp 3, and another win makes the score 2-0.
        a.gesto("toque2")
        b.gesto("toque2")
        assertTrue(a.falas.drop(antes).contains("A partida começou!"))
        assertEquals("jogando", a.activity.online.estadoAtual.estado)
        assertEquals(3, a.activity.online.minhaVida())
        assertTrue(anaVence().contains("Você venceu o duelo contra Bia!"))
        assertEquals(listOf(2, 0), listOf(a.activity.onlineStats.vitorias(), a.activity.onlineStats.derrotas()))

        // Back leaves the room and deactivates the online game. The creator then makes a new room,
        // the joiner enters its code, and a third win makes the score 3-0 and 0-3.
        gestos("voltar")
        assertEquals(MainActivity.Tela.MENU, a.activity.telaAtual)
        assertFalse(a.activity.online.active)
        b.gesto("voltar")
        gestos("baixo", "baixo", "baixo", "toque2", "toque2")
        listOf("baixo", "baixo", "baixo", "toque2", "baixo", "toque2", "texto:${a.activity.online.codigo}").forEach { b.gesto(it) }
        assertTrue(anaVence().contains("Você venceu o duelo contra Bia!"))
        assertEquals(listOf(3, 0), listOf(a.activity.onlineStats.vitorias(), a.activity.onlineStats.derrotas()))
        assertEquals(listOf(0, 3), listOf(b.activity.onlineStats.vitorias(), b.activity.onlineStats.derrotas()))
    }
}
