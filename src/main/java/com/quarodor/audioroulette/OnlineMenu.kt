/*
 * Runs the spoken entry menu for online play: open greets with the username and the score summary,
 * cycle moves a wrapping cursor over three fixed choices, and confirm acts on the current one.
 * Creating or joining requires a username; without one, control passes to onNeedUsername. Joining
 * takes two steps: confirm asks the host for a keyboard through onRequestCodeInput, and the host
 * then calls submeterCodigo, which checks the code and asks for input again through the same
 * callback when the code is bad or the join fails. Every confirm path clears the active flag.
 */
package com.quarodor.audioroulette

import android.os.Handler
import android.os.Looper

/**
 * Menu de entrada do modo online.
 */
class OnlineMenu(
    private val audio: AudioManager,
    private val voice: VoiceManager,
    private val onlineCore: OnlineGameCore,
    private val stats: OnlineStatsManager,
    private val settings: SettingsManager,
    private val onStatusUpdate: (String) -> Unit,
    private val onSalaCriada: () -> Unit,
    private val onSalaEntrou: () -> Unit,
    private val onRequestCodeInput: () -> Unit,
    private val onNeedUsername: () -> Unit,
    private val onBack: () -> Unit
) {
    var active = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Fixed ids; anunciarOpcao and confirm match on these exact strings.
     */
    private val opcoes = listOf("criar", "entrar", "voltar")
    var index = 0

    fun open() {
        active = true
        index = 0
        voice.clearQueue()
        onStatusUpdate("MODO ONLINE")
        // Empty when no username is set, so the greeting goes straight to the score summary.
        val saudacaoNome = if (settings.temUsername())
            "Jogando como ${settings.username}. " else ""
        voice.say("Modo online. $saudacaoNome${stats.resumoFalado()}")
        anunciarOpcao()
    }

    private fun anunciarOpcao() {
        audio.play("blip_menu", 0f, 0.5f)
        when (opcoes[index]) {
            "criar" -> voice.sayImmediate("Criar sala nova.")
            "entrar" -> voice.sayImmediate("Entrar numa sala com código.")
            "voltar" -> voice.sayImmediate("Voltar ao menu principal.")
        }
    }

    fun cycle(direction: Int) {
        if (!active) return
        val n = opcoes.size
        // Same wrap as the main menu: with 3 options, index 0 and direction -1 give (-1 % 3 + 3) %
        // 3 = 2, the back option.
        index = ((index + direction) % n + n) % n
        anunciarOpcao()
    }

    fun confirm() {
        if (!active) return
        audio.play("blip_confirmar", 0f)
        // Checked before the when, so neither create nor join proceeds without a username; the
        // back option is unaffected.
        if (opcoes[index] in listOf("criar", "entrar") && !settings.temUsername()) {
            voice.say("Você precisa definir um nome de usuário antes de jogar online.")
            active = false
            handler.postDelayed({ onNeedUsername() }, 900)
            return
        }
        when (opcoes[index]) {
            "criar" -> {
                active = false
                voice.say("Criando sala...")
                // The code arrives in a callback and each character is spoken separately with
                // commas between them, so 1234 is read as 1, 2, 3, 4.
                onlineCore.criarSala { codigoGerado ->
                    val falado = codigoGerado.map { it.toString() }.joinToString(", ")
                    voice.say("Sala criada com sucesso! Seu código é: $falado. Toque com 3 dedos a qualquer momento pra enviar um convite direto pra um amigo. Toque com dois dedos pra ouvir o código de novo.")
                }
                // Posted right away rather than from the creation callback, so the room screen
                // opens after 300 ms whether or not the code has arrived yet.
                handler.postDelayed({ onSalaCriada() }, 300)
            }
            "entrar" -> {
                active = false
                voice.say("Abrindo o teclado. Digite o código de 4 números e toque em concluir.")
                handler.postDelayed({ onRequestCodeInput() }, 900)
            }
            "voltar" -> {
                active = false
                handler.postDelayed({ onBack() }, 300)
            }
        }
    }

    /** Chamado após o usuário digitar o código no teclado. */
    fun submeterCodigo(codigoDigitado: String) {
        val codigo = codigoDigitado.trim()
        // Accepts exactly four digit characters after trimming: " 0420 " passes, while "123" or
        // "12a4" fail.
        if (codigo.length != 4 || !codigo.all { it.isDigit() }) {
            // The keyboard is requested again only after the error message finishes speaking.
            voice.say("Código inválido. Precisa ter 4 números.") {
                onRequestCodeInput()
            }
            return
        }
        voice.say("Tentando entrar na sala $codigo.")
        // The result arrives in a callback; on failure the reason is spoken and the keyboard is
        // requested again.
        onlineCore.entrarSala(codigo) { sucesso ->
            if (sucesso) {
                handler.postDelayed({ onSalaEntrou() }, 200)
            } else {
                voice.say("Sala não encontrada, ou já está cheia. Tente outro código.") {
                    onRequestCodeInput()
                }
            }
        }
    }
}
