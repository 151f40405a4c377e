/*
 * Drives a spoken main menu: open rebuilds the option list, speaks a greeting and announces the
 * first entry, cycle moves a wrapping cursor and re-announces, and confirm sends the selected id
 * to one of the host callbacks. The active flag gates cycle and confirm. Most choices clear that
 * flag before posting their callback on the main-thread handler after a short delay, so input
 * during the delay is ignored. The instructions entry speaks its lines in order and reopens the
 * menu from the completion callback of the last line.
 */
package com.quarodor.audioroulette

import android.os.Handler
import android.os.Looper

/**
 * Lógica do menu principal, independente de widgets Android.
 *
 * Cada opção anuncia apenas seu nome por voz (sem número).
 */
class MenuCore(
    private val audio: AudioManager,
    private val voice: VoiceManager,
    private val saveManager: SaveManager,
    private val onStatusUpdate:  (String) -> Unit,
    private val onStartGame:     (GameMode) -> Unit,
    private val onContinueGame:  () -> Unit,
    private val onOpenSettings:  () -> Unit,
    private val onOpenOnline:    () -> Unit,
    private val onOpenAchievements: () -> Unit,
    private val onCheckUpdate:   () -> Unit,
    private val onShowStats:     () -> Unit,
    private val onQuit:          () -> Unit
) {
    // ── Estado ─────────────────────────────────────────────────────────────
    var active = false
    /**
     * Bound to the main looper, so every delayed callback posted by confirm and iniciar runs on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // ── Opções ─────────────────────────────────────────────────────────────

    data class Opcao(val id: String, val nome: String)

    /**
     * Rebuilt on each open so the continue entry appears only while a saved game exists and the
     * infinite-mode text shows the current record; every later entry therefore sits one position
     * further down when a save exists.
     */
    private fun montarOpcoes(): List<Opcao> {
        val lista = mutableListOf<Opcao>()
        if (saveManager.temJogoSalvo())
            lista += Opcao("continuar", "Continuar de onde parou")
        lista += Opcao("campanha",  "Modo Campanha, com história")
        lista += Opcao("rapido",    "Modo Rápido, duelo único")
        // Descrição do infinito mostra o recorde salvo, se houver
        val recordeInfinito = saveManager.melhorFaseInfinito()
        // A record of 0 or less counts as none: 0 gives the short text, while 7 appends the record
        // as round 7.
        val descInfinito = if (recordeInfinito > 0)
            "Modo Infinito, sobreviva o quanto puder. Seu recorde: rodada $recordeInfinito"
        else
            "Modo Infinito, sobreviva o quanto puder"
        lista += Opcao("infinito",  descInfinito)
        lista += Opcao("online",    "Modo Online, jogue com um amigo")
        lista += Opcao("conquistas", "Conquistas")
        lista += Opcao("estatisticas", "Estatísticas: vitórias e derrotas")
        lista += Opcao("configuracoes", "Configurações")
        lista += Opcao("instrucoes","Como jogar")
        lista += Opcao("verificar_atualizacao", "Verificar atualizações")
        lista += Opcao("sair",      "Sair")
        return lista
    }

    /**
     * Cursor into opcoes; open resets it to 0 and cycle keeps it between 0 and size minus 1.
     */
    var index = 0
    private var opcoes = emptyList<Opcao>()

    // ── API pública ───────────────────────────────────────────────────────

    fun open() {
        active  = true
        index   = 0
        // Must run before anunciarAtual, which indexes opcoes with the freshly reset cursor.
        opcoes  = montarOpcoes()
        voice.clearQueue()
        onStatusUpdate("MENU PRINCIPAL")
        voice.say("Audio Roulette. Um duelo mortal de espingarda contra o Dealer.")
        anunciarAtual()
    }

    /** Anuncia o nome do item atual, sem número. */
    private fun anunciarAtual() {
        if (opcoes.isEmpty()) return
        audio.play("blip_menu", 0f, 0.6f)
        val atual = opcoes[index]
        voice.sayImmediate(atual.nome)
    }

    /** direction=+1 avança para a próxima opção, direction=-1 volta para a anterior (circular). */
    fun cycle(direction: Int) {
        if (!active || opcoes.isEmpty()) return
        val n = opcoes.size
        // Adding n before the second modulo keeps the result non-negative, because Kotlin's %
        // keeps the sign of the dividend: with 11 options, index 0 and direction -1 give (-1 % 11
        // + 11) % 11 = 10, the last entry.
        index = ((index + direction) % n + n) % n
        anunciarAtual()
    }

    fun confirm() {
        if (!active || opcoes.isEmpty()) return
        val escolha = opcoes[index]
        audio.play("blip_confirmar", 0f, 0.6f)
        // Stats, update check and quit leave active set, so the menu keeps reacting to swipes
        // after them; quit still waits 300 ms before its callback.
        when (escolha.id) {
            "continuar"    -> { active = false; handler.postDelayed({ onContinueGame() }, 300) }
            "campanha"     -> iniciar(GameMode.CAMPANHA)
            "rapido"       -> iniciar(GameMode.RAPIDO)
            "infinito"     -> iniciar(GameMode.INFINITO)
            "online"       -> { active = false; handler.postDelayed({ onOpenOnline() }, 300) }
            "conquistas"   -> { active = false; handler.postDelayed({ onOpenAchievements() }, 300) }
            "estatisticas" -> onShowStats()
            "configuracoes"-> { active = false; handler.postDelayed({ onOpenSettings() }, 300) }
            "instrucoes"   -> playInstructions()
            "verificar_atualizacao" -> onCheckUpdate()
            "sair"         -> handler.postDelayed({ onQuit() }, 300)
        }
    }

    /**
     * Game starts wait 350 ms, slightly longer than the 300 ms of the other transitions; active is
     * cleared first so no menu input is handled during the wait.
     */
    private fun iniciar(mode: GameMode) {
        active = false
        handler.postDelayed({ onStartGame(mode) }, 350)
    }

    // ── Instruções ────────────────────────────────────────────────────────

    private fun playInstructions() {
        // Cleared so swipes are ignored while the instructions play; open sets it again once the
        // last line is spoken.
        active = false
        onStatusUpdate("INSTRUÇÕES")
        val linhas = listOf(
            "Deslize para a esquerda para mirar em você mesmo.",
            "Deslize para a direita para mirar no Dealer, ou no oponente online.",
            "Deslize para cima ou para baixo para escolher um item, entre nove disponíveis.",
            "Toque duas vezes rápido na tela para atirar, ou para usar o item selecionado.",
            "Toque com dois dedos uma vez pra ouvir sua vida. Duas vezes, a vida do oponente. Três vezes, quantas munições restam, reais e falsas.",
            "No começo de cada fase, você recebe de 2 a 4 itens sorteados automaticamente, com limite de 4 itens guardados ao mesmo tempo.",
            "No modo campanha, você enfrenta oito fases com história. No infinito, a dificuldade sobe pra sempre. No modo online, jogue com um amigo de verdade, cada um no seu celular. Se sair no meio de uma partida, pode continuar de onde parou depois, pelo menu. Existem conquistas pra desbloquear, veja no menu principal. Voltando ao menu."
        )
        // Only the last line carries a completion callback, so open runs once, after the final
        // sentence is spoken.
        linhas.dropLast(1).forEach { voice.say(it) }
        voice.say(linhas.last()) { open() }
    }
}
