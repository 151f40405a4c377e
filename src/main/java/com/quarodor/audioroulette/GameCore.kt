/*
 * Runs a turn-based shotgun duel between a player and a computer-controlled Dealer, announcing
 * each step through voice and audio. GameCore keeps the round state: the shell queue, both
 * fighters' health and items, whose turn it is, and the player's aim and menu cursor. Play moves
 * from one phase start to reloading shells, dealing items, and an optional item pick in campaign
 * mode, then through alternating turns that end with shooting. Most steps continue inside the
 * completion callback of a spoken line or a main-thread delay, so each step runs after the one
 * before it has finished speaking. A phase ends when a shot or a bad remedio brings someone to
 * zero health.
 */
package com.quarodor.audioroulette

import android.os.Handler
import android.os.Looper
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class GameCore(
    private val audio: AudioManager,
    private val voice: VoiceManager,
    private val settings: SettingsManager,
    private val achievements: AchievementManager,
    private val saveManager: SaveManager,
    private val onStatusUpdate: (String) -> Unit = {},
    private val onCampaignEnd: () -> Unit = {}
) {
    // Bound to the main looper, so every delayed step posted through postDelay runs on the main
    // thread.
    private val handler = Handler(Looper.getMainLooper())

    // Together with gameOver, gates startTurn, dealerTakeAction and playerCanAct, so pending
    // callbacks do nothing once a game has ended.
    var active = false
    var gameOver = false

    // The second argument is read back as `pan` for item and gunshot sounds, which places the
    // player's sounds at -1 and the Dealer's at 1.
    val player = Fighter("player", -1f)
    val dealer = Fighter("dealer", 1f)

    // Front of the queue is index 0 and true means a real round; shooting, lupa, inversor and
    // cerveja all act on that first element.
    var shells = mutableListOf<Boolean>()
    // Holds only "player" or "dealer"; startTurn and afterShot switch it by string comparison.
    var turn = "player"
    var mode: GameMode = GameMode.CAMPANHA
    var fase = 1
    private val totalFasesCampanha = 8
    private val maxDealerActions = 8
    private var dealerActionCount = 0

    // Null until the player picks a target; "self" means the shooter, and any other value means
    // the opponent.
    var aim: String? = null
    // Menu cursor where 0 is the weapon and i > 0 selects ITEM_KEYS[i - 1]; it resets to 0 at each
    // turn start.
    var selectedIndex = 0
    // While true, playerCanAct refuses input; it is set during the Dealer's turn, while a shot is
    // resolving and after a phase ends.
    var busy = false
    // Cleared per phase and set by any player item use; endFase grants "sem_itens" only if it is
    // still false.
    private var itemUsadoNestaFase = false

    // Escolha de itens na campanha
    var escolhendoItens = false
    // Index into opcoesItens, wrapped by cycleItemChoice and reset to 0 whenever new options are
    // drawn.
    var indiceOpcaoAtual = 0
    var opcoesItens: List<String> = emptyList()
    // Counts confirmed picks; the choice closes at 2.
    private var itensEscolhidosCount = 0

    // ── Dificuldade ──────────────────────────────────────────────────────────

    // (vida máxima, habilidade do Dealer, mínimo de itens por rodada)
    private fun dificuldade(): Triple<Int, Float, Int> {
        // Returns a Triple of max health, Dealer skill and minimum items per round. For example,
        // phase 1 on NORMAL gives maxHp 3, skill 0.47 and itemMin 3, and phase 8 on DIFICIL gives
        // maxHp 6, skill capped at 0.95 and itemMin 1.
        val diffMult = when (settings.dificuldade) {
            Dificuldade.FACIL   -> 0.7f
            Dificuldade.NORMAL  -> 1.0f
            Dificuldade.DIFICIL -> 1.3f
        }
        // Integer division raises health by one every two phases: phases 1–2 give 3, phases 3–4
        // give 4, and the cap of 8 is reached at phase 11.
        val maxHp     = min(3 + (fase - 1) / 2, 8)
        // The difficulty multiplier scales only the per-phase growth, not the 0.40 base.
        val baseSkill = min(0.40f + fase * 0.07f * diffMult, 0.95f)
        // Drops by one every three phases, but never below 1.
        val itemMinBase = maxOf(1, 3 - fase / 3)
        // The outer min keeps the result at 3 or less, because giveItems uses it as the lower
        // bound of Random.nextInt(itemMin, 4), which needs itemMin below 4; FACIL at phase 1 would
        // otherwise give 4.
        val itemMin   = min(when (settings.dificuldade) {
            Dificuldade.FACIL   -> itemMinBase + 1
            Dificuldade.NORMAL  -> itemMinBase
            Dificuldade.DIFICIL -> maxOf(1, itemMinBase - 1)
        }, 3)
        return Triple(maxHp, baseSkill, itemMin)
    }

    // ── Ciclo de vida ────────────────────────────────────────────────────────

    fun startCampaign(selectedMode: GameMode) {
        // Only campaign mode narrates the story intro before the first phase; the other modes
        // start the phase directly.
        active = true
        gameOver = false
        mode = selectedMode
        fase = 1
        if (mode == GameMode.CAMPANHA) {
            narrarSequencia(Story.introducao) { startFase() }
        } else {
            startFase()
        }
    }

    // Resets only the per-turn UI and Dealer counters; fase, turn, shells, health and items are
    // left as they are and carry into the resumed turn.
    fun resumeSavedGame() {
        active = true
        gameOver = false
        aim = null
        selectedIndex = 0
        busy = false
        dealerActionCount = 0
        audio.playMusic("musica_fundo", true)
        status("Fase $fase | Vida: ${player.hp}/${player.maxHp}")
        voice.say("Continuando de onde você parou. Fase $fase.") {
            startTurn(turn)
        }
    }

    // Refills both fighters to the phase's maximum health and zeroes every item count, so nothing
    // carries over between phases.
    private fun startFase() {
        val (maxHp) = dificuldade()
        player.maxHp = maxHp
        player.hp = maxHp
        dealer.maxHp = maxHp
        dealer.hp = maxHp

        player.items.replaceAll { _, _ -> 0 }
        dealer.items.replaceAll { _, _ -> 0 }

        turn = "player"
        aim = null
        selectedIndex = 0
        gameOver = false
        itemUsadoNestaFase = false

        audio.playMusic("musica_fundo", true)

        // The story index is clamped to totalFasesCampanha, and listOfNotNull drops any missing
        // name or intro line, so narrarSequencia gets only real text.
        val nomeIntro = if (mode == GameMode.CAMPANHA) {
            listOfNotNull(
                Story.nomesFase[minOf(fase, totalFasesCampanha)],
                Story.introFase[minOf(fase, totalFasesCampanha)]
            )
        } else {
            if (mode == GameMode.INFINITO) listOf("Rodada $fase. Cuidado, fica mais difícil a cada rodada.")
            else listOf("Duelo rápido. Boa sorte.")
        }

        narrarSequencia(nomeIntro) { beginRound() }
    }

    // Fixed order: the shells are loaded, then items are dealt, then campaign mode adds the
    // two-item choice, and only then does the player's turn begin.
    private fun beginRound() {
        reloadShells {
            giveItems {
                if (mode == GameMode.CAMPANHA) iniciarEscolhaDeItens { startTurn("player") }
                else startTurn("player")
            }
        }
    }

    // Also clears both fighters' per-round flags through resetRoundFlags before announcing the
    // counts.
    fun reloadShells(onComplete: () -> Unit) {
        // The upper bound is exclusive, so total is 2 to 8.
        val total  = Random.nextInt(2, 9)
        // reais is at least 1 and at most total - 1, so every load has at least one real and one
        // blank; with total 5, reais is 1 to 4.
        val reais  = Random.nextInt(1, total)
        val vazias = total - reais
        shells = (List(reais) { true } + List(vazias) { false }).shuffled().toMutableList()
        player.resetRoundFlags()
        dealer.resetRoundFlags()
        audio.play("recarregar", 0f)
        narrarSequencia(listOf(
            "Recarregando a espingarda.",
            "$reais balas reais.",
            "$vazias balas falsas."
        )) { onComplete() }
    }

    // Each fighter gets between itemMin and 3 draws, but a draw is skipped once the fighter
    // already holds 4 items in total, so fewer items than drawn can arrive.
    fun giveItems(onComplete: () -> Unit) {
        val itemMin = dificuldade().third

        // Dealer recebe itens sorteados
        val nDealer = Random.nextInt(itemMin, 4)
        // The Dealer's items are dealt silently; only the player's items are announced.
        repeat(nDealer) {
            if (dealer.totalItems() < 4) {
                val item = ITEM_KEYS.random()
                dealer.items[item] = (dealer.items[item] ?: 0) + 1
            }
        }

        // Player recebe itens sorteados
        val nPlayer = Random.nextInt(itemMin, 4)
        val itensRecebidos = mutableListOf<String>()
        repeat(nPlayer) {
            if (player.totalItems() < 4) {
                val item = ITEM_KEYS.random()
                player.items[item] = (player.items[item] ?: 0) + 1
                itensRecebidos += item
            }
        }

        // Checked after dealing, so it also fires when items kept from earlier rounds already fill
        // the cap.
        if (player.totalItems() >= 4) {
            achievements.desbloquear("colecionador", voice)
        }

        // The message lists each received item, duplicates included, using its display name or the
        // raw key if none exists.
        if (itensRecebidos.isEmpty()) {
            voice.say("Nenhum item novo dessa vez.") { onComplete() }
        } else {
            val nomes = itensRecebidos.joinToString(", ") { ITEM_NOMES[it] ?: it }
            voice.say("Você recebeu: $nomes.") { onComplete() }
        }
    }

    // ── Escolha de itens (campanha) ──────────────────────────────────────────

    private var pendingItemChoiceComplete: (() -> Unit)? = null

    // Stores the continuation so confirmItemChoice can resume beginRound once two picks are made.
    private fun iniciarEscolhaDeItens(onComplete: () -> Unit) {
        escolhendoItens = true
        itensEscolhidosCount = 0
        indiceOpcaoAtual = 0
        pendingItemChoiceComplete = onComplete
        // Options are drawn independently, so the same item can appear more than once among the
        // three.
        opcoesItens = List(3) { ITEM_KEYS.random() }
        voice.say(
            "Escolha 2 itens entre as opções. " +
            "Deslize cima ou baixo pra navegar, toque duas vezes pra escolher."
        ) { anunciarOpcaoItemAtual() }
    }

    // Uses sayImmediate so quick swiping is not held up behind queued speech.
    private fun anunciarOpcaoItemAtual() {
        if (opcoesItens.isEmpty()) return
        val item = opcoesItens[indiceOpcaoAtual]
        audio.play("blip_menu", -1f, 0.5f)
        voice.sayImmediate("Opção ${indiceOpcaoAtual + 1} de ${opcoesItens.size}: ${ITEM_NOMES[item]}")
    }

    // direction is expected to be +1 or -1 from a swipe.
    fun cycleItemChoice(direction: Int) {
        if (!escolhendoItens || opcoesItens.isEmpty()) return
        val n = opcoesItens.size
        // Adding n before the second modulo keeps the index non-negative: from 0 with direction -1
        // and n 3, (-1 % 3 + 3) % 3 = 2.
        indiceOpcaoAtual = ((indiceOpcaoAtual + direction) % n + n) % n
        anunciarOpcaoItemAtual()
    }

    // Picks are added without the 4-item cap that giveItems applies, so the campaign choice can
    // raise the total above 4.
    fun confirmItemChoice() {
        if (!escolhendoItens || opcoesItens.isEmpty()) return
        val item = opcoesItens[indiceOpcaoAtual]
        player.items[item] = (player.items[item] ?: 0) + 1
        itensEscolhidosCount++
        audio.play("blip_confirmar", -1f)

        if (player.totalItems() >= 4) {
            achievements.desbloquear("colecionador", voice)
        }

        // The second pick closes the choice; the first draws three fresh options and announces
        // them.
        if (itensEscolhidosCount >= 2) {
            escolhendoItens = false
            opcoesItens = emptyList()
            voice.say("Você escolheu ${ITEM_NOMES[item]}. Itens prontos.") {
                // The field is cleared before the callback is invoked, so the continuation runs
                // only once.
                val callback = pendingItemChoiceComplete
                pendingItemChoiceComplete = null
                callback?.invoke()
            }
        } else {
            opcoesItens = List(3) { ITEM_KEYS.random() }
            indiceOpcaoAtual = 0
            voice.say("Você escolheu ${ITEM_NOMES[item]}. Escolha mais 1.") {
                anunciarOpcaoItemAtual()
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun status(text: String) = onStatusUpdate(text)

    // Wraps Handler.postDelayed so the game logic can schedule steps with a plain lambda.
    private fun postDelay(ms: Long, action: () -> Unit) {
        handler.postDelayed({ action() }, ms)
    }

    // With an empty list the continuation runs at once; otherwise only the last line carries
    // onComplete.
    private fun narrarSequencia(linhas: List<String>, onComplete: () -> Unit) {
        if (linhas.isEmpty()) { onComplete(); return }
        // Earlier lines are passed without a callback and go to voice.say ahead of the final line.
        for (i in 0 until linhas.size - 1) voice.say(linhas[i])
        voice.say(linhas.last(), onComplete)
    }

    // ── Turno ────────────────────────────────────────────────────────────────

    fun startTurn(who: String) {
        // Lets delayed or spoken callbacks that fire after a phase or game ends do nothing.
        if (gameOver || !active) return
        turn = who
        aim = null
        selectedIndex = 0

        val fighter = if (who == "player") player else dealer
        // Handcuffs cost one turn: the flag is cleared and the turn passes to the other side
        // without any action.
        if (fighter.handcuffed) {
            fighter.handcuffed = false
            val txt = if (who == "dealer") "O Dealer está algemado. Perdeu a vez."
                      else "Você está algemado. Perdeu a vez."
            voice.say(txt) { if (who == "dealer") startTurn("player") else startTurn("dealer") }
            return
        }

        if (who == "player") {
            busy = false
            voice.say("Sua vez.")
            status("Fase $fase | SUA VEZ | Vida: ${player.hp} | Dealer: ${dealer.hp}")
        } else {
            busy = true
            voice.say("Vez do Dealer.")
            status("Fase $fase | Vez do Dealer | Vida: ${player.hp} | Dealer: ${dealer.hp}")
            // The action counter resets each Dealer turn, so the cap in dealerTakeAction applies
            // per turn.
            dealerActionCount = 0
            postDelay(900) { dealerTakeAction() }
        }
    }

    // When the queue is empty, the reload starts after 300 ms and onComplete runs after it;
    // otherwise onComplete runs at once.
    fun checkShellsEmptyAndMaybeReload(onComplete: () -> Unit) {
        if (shells.isEmpty()) {
            postDelay(300) { reloadShells { onComplete() } }
        } else {
            onComplete()
        }
    }

    // ── Ações do Player ──────────────────────────────────────────────────────

    fun playerCanAct(): Boolean = active && !gameOver && !busy && !escolhendoItens && turn == "player"

    // target is "self" for the player; any other value is treated by fireWeapon as the Dealer.
    fun playerSetAim(target: String) {
        if (!playerCanAct()) return
        aim = target
        voice.say(if (target == "self") "Mirando em você mesmo." else "Mirando no Dealer.")
    }

    // Position 0 is the weapon, which is why the menu size is one more than the item count.
    fun playerCycleItem(direction: Int) {
        if (!playerCanAct()) return
        audio.play("blip_menu", -1f, 0.5f)
        val n = ITEM_KEYS.size + 1
        selectedIndex = ((selectedIndex + direction) % n + n) % n
        if (selectedIndex == 0) {
            voice.sayImmediate("Arma pronta.")
        } else {
            val item = ITEM_KEYS[selectedIndex - 1]
            val quantidade = player.items[item] ?: 0
            val nome = ITEM_NOMES[item] ?: item
            voice.sayImmediate(if (quantidade <= 0) "$nome. Você não tem nenhum." else "$nome. Você tem $quantidade.")
        }
    }

    // At cursor 0 it fires at the chosen aim, and any other position uses the matching item.
    fun playerConfirmAction() {
        if (!playerCanAct()) { voice.say("Ação inválida agora."); return }
        if (selectedIndex == 0) {
            // Without an aim the shot is refused and the turn stays with the player.
            val alvo = aim ?: run { voice.say("Escolha um alvo antes de atirar."); return }
            fireWeapon(player, dealer, alvo)
        } else {
            useItem(player, dealer, ITEM_KEYS[selectedIndex - 1])
        }
    }

    // ── Uso de itens ─────────────────────────────────────────────────────────

    fun useItem(user: Fighter, other: Fighter, item: String, isStolen: Boolean = false) {
        // A stolen item skips the user's stock check and decrement, since adrenalina has already
        // taken the count off the opponent.
        if (!isStolen && (user.items[item] ?: 0) <= 0) {
            if (user == player) voice.say("Você não possui este item.")
            return
        }
        if (!isStolen) {
            user.items[item] = (user.items[item] ?: 1) - 1
        }
        // Any item use by the player counts, whether bought, picked or stolen.
        if (user == player) itemUsadoNestaFase = true
        val pan = user.pan
        val nome = ITEM_NOMES[item] ?: item

        when (item) {
            "algemas" -> {
                audio.play("usar_algemas", pan)
                // A second algemas on an already cuffed opponent is still used up but has no
                // effect.
                if (!other.handcuffed) {
                    other.handcuffed = true
                    voice.say("Algemas usadas. Oponente vai perder a próxima vez.")
                    if (user == player) {
                        val usos = achievements.incrementarContador("algemas_usadas")
                        if (usos >= 10) achievements.desbloquear("algemador", voice)
                    }
                } else voice.say("Sem efeito, oponente já está algemado.")
            }
            "lupa" -> {
                audio.play("usar_lupa", pan)
                // Looks only at the front shell; with an empty queue nothing is said or stored.
                if (shells.isNotEmpty()) {
                    val real = shells[0]
                    // The player hears the answer aloud, while the Dealer keeps it silently in
                    // knowsShell for its aiming logic.
                    if (user == player) voice.say(if (real) "É uma bala real." else "É uma bala falsa.")
                    else user.knowsShell = real
                }
            }
            "serra" -> {
                audio.play("usar_serra", pan)
                user.sawed = true
                voice.say("Serra aplicada. Próximo tiro causa dano dobrado.")
            }
            "inversor" -> {
                audio.play("usar_inversor", pan)
                if (shells.isNotEmpty()) {
                    // Flips the front shell in place, so later shots and peeks see the inverted
                    // value.
                    shells[0] = !shells[0]
                    voice.say("Inversor usado. O próximo cartucho foi invertido.")
                }
            }
            "celular" -> {
                audio.play("usar_celular", pan)
                if (shells.size > 1) {
                    // Index 1 to size - 1, so the front shell is never the one revealed; with 4
                    // shells, spoken positions range from 2 to 4, counting the front as 1.
                    val idx = Random.nextInt(1, shells.size)
                    val real = shells[idx]
                    if (user == player) voice.say("Celular. A bala na posição ${idx + 1} da fila é ${if (real) "real" else "falsa"}.")
                } else voice.say("Celular. Não há cartuchos futuros suficientes pra checar.")
            }
            "cerveja" -> {
                audio.play("usar_cerveja", pan)
                if (shells.isNotEmpty()) {
                    // Removes the front shell without firing and reloads if this emptied the
                    // queue.
                    val ejected = shells.removeAt(0)
                    voice.say("Cerveja. Cartucho ejetado: ${if (ejected) "bala real" else "bala falsa"}.")
                    checkShellsEmptyAndMaybeReload { }
                }
            }
            "cigarro" -> {
                audio.play("usar_cigarro", pan)
                if (user.hp < user.maxHp) { user.hp++; voice.say("Cigarro. Vida recuperada.") }
                else voice.say("Cigarro. Sem efeito, vida já está cheia.")
            }
            "remedio" -> {
                audio.play("usar_remedio", pan)
                // Even odds: +2 health capped at max, or -1 health clamped at 0.
                if (Random.nextBoolean()) {
                    user.hp = minOf(user.maxHp, user.hp + 2)
                    voice.say("Remédio vencido. Funcionou! Duas vidas recuperadas.")
                } else {
                    user.hp = max(0, user.hp - 1)
                    voice.say("Remédio vencido. Piorou. Perdeu uma vida.")
                }
                // A failed remedio can end the phase, and then the opponent is the winner.
                if (user.hp <= 0) endFase(if (user == player) dealer else player)
            }
            "adrenalina" -> {
                audio.play("usar_adrenalina", pan)
                // adrenalina itself can never be stolen, which prevents a chain of steals.
                val disponiveis = other.items.filter { it.value > 0 && it.key != "adrenalina" }
                if (disponiveis.isEmpty()) {
                    voice.say("Adrenalina. Oponente não tem itens pra roubar.")
                } else {
                    val roubado = disponiveis.keys.random()
                    // The stolen item's count comes off the opponent here, so the nested useItem
                    // passes isStolen to skip the user's own stock, which may hold none of it.
                    other.items[roubado] = (other.items[roubado] ?: 1) - 1
                    voice.say("Adrenalina! Roubou e usou: ${ITEM_NOMES[roubado]}.") {
                        useItem(user, other, roubado, isStolen = true)
                    }
                }
            }
        }
        status("${user.name} usou $nome")
    }

    // ── Disparo ──────────────────────────────────────────────────────────────

    fun fireWeapon(shooter: Fighter, other: Fighter, aimChoice: String) {
        // Blocks player input until the next turn starts, so a second confirm cannot fire again.
        busy = true
        // On an empty queue the shot is retried after a reload with the same shooter and aim.
        if (shells.isEmpty()) {
            reloadShells { fireWeapon(shooter, other, aimChoice) }
            return
        }
        // Any aimChoice other than "self" hits the opponent, so the Dealer's "dealer" choice
        // targets the player.
        val target   = if (aimChoice == "self") shooter else other
        val shellReal = shells.removeAt(0)
        // What the Dealer learnt with lupa was about this shell, which is now gone.
        dealer.knowsShell = null
        // A sawed shot deals 2 damage; the flag is cleared as soon as the shell is drawn, whether
        // or not it is real.
        val damage    = if (shooter.sawed) 2 else 1
        shooter.sawed = false
        audio.play("disparo_martelo", 0f)
        // The outcome follows the hammer sound after 700 ms; only a real shell changes health.
        postDelay(700) {
            if (shellReal) {
                audio.play("tiro_real", shooter.pan)
                // Health is clamped at 0; with 1 health and a sawed shot the target ends at 0, not
                // -1.
                target.hp = max(0, target.hp - damage)
                voice.say("Tiro real! ${target.name} perde $damage vida${if (damage > 1) "s" else ""}.") {
                    // O vencedor é quem continua vivo
                    if (target.hp <= 0) endFase(if (target == shooter) other else shooter)
                    else afterShot(shooter, aimChoice, true)
                }
            } else {
                audio.play("click_falso", shooter.pan)
                voice.say("Tiro vazio. Nenhum dano.") {
                    afterShot(shooter, aimChoice, false)
                }
            }
        }
    }

    // Reloads in the background if the queue is empty, then decides who acts next.
    private fun afterShot(shooter: Fighter, aimChoice: String, wasReal: Boolean) {
        checkShellsEmptyAndMaybeReload { }
        // Only a blank fired at oneself keeps the turn; every other outcome passes it to the other
        // side.
        val extraTurn = (aimChoice == "self" && !wasReal)
        if (extraTurn) {
            voice.say("Turno extra!") { startTurn(if (shooter == player) "player" else "dealer") }
        } else {
            val next = if (shooter == player) "dealer" else "player"
            postDelay(500) { startTurn(next) }
        }
    }

    // ── Fim de fase ──────────────────────────────────────────────────────────

    private fun endFase(vencedor: Fighter) {
        // Keeps player input blocked while the result is spoken.
        busy = true
        audio.stopMusic()

        // Achievements are awarded before the victory line; "um_de_vida" needs exactly 1 health
        // left.
        if (vencedor == player) {
            // Achievements de fase
            if (mode == GameMode.CAMPANHA) achievements.desbloquear("primeira_vitoria", voice)
            if (player.hp == 1) achievements.desbloquear("um_de_vida", voice)
            if (!itemUsadoNestaFase) achievements.desbloquear("sem_itens", voice)
            if (mode == GameMode.INFINITO && fase >= 10) achievements.desbloquear("maratonista", voice)

            val falaVitoria = if (mode == GameMode.CAMPANHA) Story.sorteiaFaseVencida() else "Você venceu esta rodada!"

            voice.say(falaVitoria) {
                when (mode) {
                    GameMode.CAMPANHA -> {
                        // Winning phase 8 ends the campaign; earlier wins go to the next phase
                        // with refreshed health and items.
                        if (fase >= totalFasesCampanha) {
                            gameOver = true; active = false
                            saveManager.registrarVitoriaOffline()
                            achievements.desbloquear("campanha_completa", voice)
                            voice.say(Story.sorteiaCampanhaVencida()) { onCampaignEnd() }
                        } else {
                            fase++; startFase()
                        }
                    }
                    GameMode.INFINITO -> { fase++; startFase() }
                    GameMode.RAPIDO   -> {
                        gameOver = true; active = false
                        saveManager.registrarVitoriaOffline()
                        voice.say("Fim de jogo. Você venceu.") { onCampaignEnd() }
                    }
                }
            }
        } else {
            // Any loss ends the game in every mode; only INFINITO also records the phase reached
            // against the best score.
            gameOver = true; active = false
            saveManager.registrarDerrotaOffline()
            val fala = if (mode == GameMode.INFINITO) {
                // Returns whether this phase beat the stored best, which chooses between the "new
                // record" line and reading back the current best.
                val bateuRecorde = saveManager.registrarFaseInfinito(fase)
                val base = "Você chegou até a rodada $fase. "
                val recorde = if (bateuRecorde) "Novo recorde! " else "Seu recorde é a rodada ${saveManager.melhorFaseInfinito()}. "
                base + recorde + Story.sorteiaDerrota()
            } else {
                Story.sorteiaDerrota()
            }
            voice.say(fala) { onCampaignEnd() }
        }
    }

    // ── IA do Dealer ─────────────────────────────────────────────────────────

    fun dealerTakeAction() {
        if (gameOver || !active) return
        // After eight actions in one turn, control goes back to the player without a shot.
        dealerActionCount++
        if (dealerActionCount > maxDealerActions) {
            postDelay(400) { startTurn("player") }
            return
        }
        // Reloads before deciding so the aiming odds below use a full queue.
        if (shells.isEmpty()) { reloadShells { dealerTakeAction() }; return }

        // Skill works as the chance for each item rule below to fire, so higher phases and harder
        // settings use items more often.
        val dealerSkill = dificuldade().second

        // Provoca de vez em quando
        if (Random.nextFloat() < 0.12f) voice.say(Story.sorteiaProvocacao())

        // Item priorities in order: heal with cigarro when hurt, peek with lupa when the front
        // shell is unknown, then cuff at half the skill chance. Each use schedules the next action
        // after 900 ms instead of shooting.
        if (dealer.hp < dealer.maxHp && (dealer.items["cigarro"] ?: 0) > 0 && Random.nextFloat() < dealerSkill) {
            useItem(dealer, player, "cigarro"); postDelay(900) { dealerTakeAction() }; return
        }
        if (dealer.knowsShell == null && (dealer.items["lupa"] ?: 0) > 0 && Random.nextFloat() < dealerSkill) {
            useItem(dealer, player, "lupa"); postDelay(900) { dealerTakeAction() }; return
        }
        if (!player.handcuffed && (dealer.items["algemas"] ?: 0) > 0 && Random.nextFloat() < dealerSkill * 0.5f) {
            useItem(dealer, player, "algemas"); postDelay(900) { dealerTakeAction() }; return
        }

        // "dealer" here means fire at the opponent (the player), and "self" means fire at the
        // Dealer itself.
        val aimChoice: String
        val known = dealer.knowsShell
        // With a known shell the choice is exact: shoot the player on a real round, possibly
        // sawing first, and shoot itself on a blank to earn the extra turn.
        if (known != null) {
            aimChoice = if (known) {
                if ((dealer.items["serra"] ?: 0) > 0 && Random.nextFloat() < dealerSkill) useItem(dealer, player, "serra")
                "dealer"
            } else "self"
        } else {
            // Without knowledge it shoots the player with chance probReal * 0.8 + skill * 0.1 +
            // 0.15; for 2 real of 4 and skill 0.47 that is 0.4 + 0.047 + 0.15 = 0.597.
            val reais = shells.count { it }.toFloat()
            val total = shells.size.toFloat()
            val probReal = if (total > 0) reais / total else 0.5f
            aimChoice = if (Random.nextFloat() < (probReal * 0.8f + (dealerSkill * 0.1f + 0.15f))) "dealer" else "self"
        }

        // The shot comes 600 ms later; fireWeapon then passes the turn or grants the extra turn
        // through afterShot.
        postDelay(600) { fireWeapon(dealer, player, aimChoice) }
    }
}
