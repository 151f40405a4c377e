/*
 * Single Activity that builds the settings, save, statistics, achievement, voice and audio
 * managers and hands them to the offline game, the menus and the online game. It routes every
 * touch to whichever screen telaAtual names. The callbacks passed to those parts switch telaAtual
 * and open the next screen, so the visible screen and the target of gestures change together. A
 * touch is classified when the last finger lifts: finger count first, then swipe direction, then
 * single or double tap. Leaving a duel by back or by pausing saves it, so the menu can offer to
 * continue.
 */
package com.quarodor.audioroulette

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import java.net.URL
import kotlin.math.abs

/**
 * A única tela do jogo: cria as partes, liga os callbacks de cada uma e leva os gestos do
 * jogador para a tela que está na frente.
 */
class MainActivity : Activity() {
    /**
     * Decides which part receives gestures; vertical, horizontal and duploToque each dispatch on
     * it, and horizontal ignores MENU and ONLINE_MENU.
     */
    enum class Tela { MENU, CONFIGURACOES, ONLINE_MENU, DUELO, SALA_ONLINE }

    lateinit var settings: SettingsManager
    lateinit var saveManager: SaveManager
    lateinit var onlineStats: OnlineStatsManager
    lateinit var achievements: AchievementManager
    lateinit var voice: VoiceManager
    lateinit var audio: AudioManager
    lateinit var game: GameCore
    lateinit var menu: MenuCore
    lateinit var settingsMenu: SettingsMenu
    lateinit var online: OnlineGameCore
    lateinit var onlineMenu: OnlineMenu
    lateinit var statusView: TextView
    /**
     * Only this class changes it, in abrirMenu, abrirOnlineMenu and the callbacks wired in
     * onCreate; tests read it to check where a flow ended.
     */
    var telaAtual = Tela.MENU
        private set

    /**
     * Main-looper handler that delays the two-finger reading until the taps stop.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statusView = TextView(this).apply { textSize = 32f; gravity = Gravity.CENTER }
        setContentView(statusView)
        val status: (String) -> Unit = { statusView.text = it }

        // Settings are created before voice and audio because both constructors read the stored
        // speech rate and volumes.
        settings = SettingsManager(this)
        saveManager = SaveManager(this)
        onlineStats = OnlineStatsManager(this)
        achievements = AchievementManager(this)
        voice = VoiceManager(this, settings)
        audio = AudioManager(this, settings)
        // When GameCore calls this last callback, the save is cleared and the menu reopens, so a
        // finished duel can't be continued.
        game = GameCore(audio, voice, settings, achievements, saveManager, status) {
            saveManager.limpar()
            abrirMenu()
        }
        // Starting a mode clears any save. Continuing loads the save into game before
        // resumeSavedGame runs, so the duel resumes with the saved hp and shells.
        menu = MenuCore(audio, voice, saveManager, status,
            onStartGame = { modo ->
                saveManager.limpar()
                telaAtual = Tela.DUELO
                game.startCampaign(modo)
            },
            onContinueGame = {
                saveManager.carregar(game)
                telaAtual = Tela.DUELO
                game.resumeSavedGame()
            },
            onOpenSettings = { telaAtual = Tela.CONFIGURACOES; settingsMenu.open() },
            onOpenOnline = ::abrirOnlineMenu,
            onOpenAchievements = { lerConquistas(status) },
            onCheckUpdate = ::verificarAtualizacao,
            onShowStats = {
                voice.say("Modo offline: ${saveManager.vitoriasOffline()} vitórias e " +
                    "${saveManager.derrotasOffline()} derrotas. ${onlineStats.resumoFalado()}")
            },
            onQuit = ::finish)
        // Editing the username reopens the settings screen after the keyboard dialog is confirmed.
        settingsMenu = SettingsMenu(audio, voice, settings, status,
            onEditUsername = { pedirUsername { settingsMenu.open() } },
            onBack = ::abrirMenu)
        online = OnlineGameCore(audio, voice, achievements, onlineStats, settings, status)
        // Creating or joining a room moves gestures to the room screen. When a username is needed,
        // the keyboard is shown and the online menu opens again after confirming.
        onlineMenu = OnlineMenu(audio, voice, online, onlineStats, settings, status,
            onSalaCriada = { telaAtual = Tela.SALA_ONLINE },
            onSalaEntrou = { telaAtual = Tela.SALA_ONLINE },
            onRequestCodeInput = {
                teclado("Código da sala", InputType.TYPE_CLASS_NUMBER, "") { onlineMenu.submeterCodigo(it) }
            },
            onNeedUsername = { pedirUsername(::abrirOnlineMenu) },
            onBack = ::abrirMenu)
        // As falas esperam a voz ficar pronta.
        abrirMenu()
    }

    /**
     * telaAtual is set before open, so gestures made during the greeting already reach the menu.
     */
    private fun abrirMenu() {
        telaAtual = Tela.MENU
        menu.open()
    }

    private fun abrirOnlineMenu() {
        telaAtual = Tela.ONLINE_MENU
        onlineMenu.open()
    }

    private fun lerConquistas(status: (String) -> Unit) {
        // Dropping pending speech first makes the list start right away instead of after whatever
        // was queued.
        voice.clearQueue()
        status("CONQUISTAS")
        voice.say("Conquistas.")
        // Reads the achievements in the insertion order of nomes, each with its stored state.
        for ((id, nome) in achievements.nomes) {
            voice.say("$nome: ${if (achievements.desbloqueada(id)) "desbloqueada" else "bloqueada"}.")
        }
        // The menu reopens only from this line's onDone, so it waits until the whole list has been
        // spoken.
        voice.say("Voltando ao menu.") { abrirMenu() }
    }

    private fun pedirUsername(depois: () -> Unit) {
        // The field starts with the current name. Whatever is confirmed is stored as typed, even a
        // blank name, and depois runs after it is stored.
        teclado("Nome de usuário", InputType.TYPE_CLASS_TEXT, settings.username) {
            settings.username = it
            depois()
        }
    }

    private fun teclado(titulo: String, tipo: Int, inicial: String, aoConfirmar: (String) -> Unit) {
        val campo = EditText(this).apply { inputType = tipo; setText(inicial) }
        // The dialog has only a positive button, so dismissing it stores nothing and skips
        // aoConfirmar.
        AlertDialog.Builder(this)
            .setTitle(titulo)
            .setView(campo)
            .setPositiveButton("Concluir") { _, _ -> aoConfirmar(campo.text.toString()) }
            .show()
    }

    /** Compara a versão publicada com a deste aparelho (BuildConfig). */
    private fun verificarAtualizacao() {
        voice.say("Verificando atualizações.")
        val endereco = getString(R.string.url_atualizacao)
        // Runs on its own thread because Android does not allow network access on the main thread;
        // each timeout is 5 seconds.
        Thread {
            val publicada = try {
                val conexao = URL(endereco).openConnection().apply { connectTimeout = 5000; readTimeout = 5000 }
                val json = JSONObject(conexao.getInputStream().bufferedReader().use { it.readText() })
                Triple(json.getInt("versionCode"), json.getString("versionName"), json.getString("url"))
            } catch (e: Exception) {
                null
            }
            // Speech and startActivity run back on the UI thread.
            runOnUiThread {
                when {
                    publicada == null -> voice.say("Não foi possível verificar atualizações agora.")
                    // Only a strictly greater published code counts as new. A code one above the
                    // installed one opens the download page; an equal code reports the app as
                    // current.
                    publicada.first > BuildConfig.VERSION_CODE -> {
                        voice.say("Nova versão disponível: ${publicada.second}. Abrindo a página de download.")
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(publicada.third)))
                    }
                    else -> voice.say("Você já tem a versão mais recente, ${BuildConfig.VERSION_NAME}.")
                }
            }
        }.start()
    }

    // ── Gestos ───────────────────────────────────────────────────────────────

    private var inicioX = 0f
    private var inicioY = 0f
    /**
     * Highest pointer count seen during the current gesture; reset to 1 on each first touch.
     */
    private var dedos = 1
    /**
     * Time of a single tap waiting for its pair. It is set to 0 after a double tap, so a third tap
     * starts a new pair.
     */
    private var ultimoToque = 0L
    private var toquesDoisDedos = 0
    /**
     * Reads with the number of two-finger taps collected, then resets the count for the next
     * burst.
     */
    private val lerToques = Runnable { leitura(toquesDoisDedos); toquesDoisDedos = 0 }

    /**
     * Returns true for every event so the activity keeps receiving the rest of each gesture; only
     * ACTION_UP, the lift of the last finger, triggers an action.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { inicioX = event.x; inicioY = event.y; dedos = 1 }
            MotionEvent.ACTION_POINTER_DOWN -> dedos = maxOf(dedos, event.pointerCount)
            MotionEvent.ACTION_UP -> fimDoToque(event)
        }
        return true
    }

    private fun fimDoToque(event: MotionEvent) {
        val dx = event.x - inicioX
        val dy = event.y - inicioY
        // The swipe threshold is 80 dp in pixels: at density 2.0 a move must exceed 160 px.
        val limite = 80 * resources.displayMetrics.density
        // Finger count takes priority over movement, and a horizontal swipe must outweigh the
        // vertical move. At density 2.0: dx 200 and dy 170 is horizontal; dx 100 and dy 200 is
        // vertical; dx 50 and dy 60 falls through to tap timing.
        when {
            // Three or more fingers act only in the online room; elsewhere the gesture is dropped.
            dedos >= 3 -> if (telaAtual == Tela.SALA_ONLINE) convidar()
            dedos == 2 -> doisDedos()
            abs(dx) > limite && abs(dx) > abs(dy) -> horizontal(if (dx > 0) 1 else -1)
            abs(dy) > limite -> vertical(if (dy > 0) 1 else -1)
            // A tap less than 400 ms after the previous single tap is a double tap; otherwise its
            // time is kept to pair with the next tap.
            event.eventTime - ultimoToque < 400 -> { ultimoToque = 0L; duploToque() }
            else -> ultimoToque = event.eventTime
        }
    }

    /** Para cima, -1: opção ou item anterior; para baixo, +1: o próximo. */
    private fun vertical(direcao: Int) = when (telaAtual) {
        Tela.MENU -> menu.cycle(direcao)
        Tela.CONFIGURACOES -> settingsMenu.cycleField(direcao)
        Tela.ONLINE_MENU -> onlineMenu.cycle(direcao)
        // During the item choice between phases, up and down browse the offered items instead of
        // the player's inventory.
        Tela.DUELO -> if (game.escolhendoItens) game.cycleItemChoice(direcao) else game.playerCycleItem(direcao)
        Tela.SALA_ONLINE -> online.cycleItem(direcao)
    }

    /** Para a esquerda, -1: mirar em si mesmo ou baixar o valor; para a direita, +1. */
    private fun horizontal(direcao: Int) {
        when (telaAtual) {
            Tela.CONFIGURACOES -> settingsMenu.adjustValue(direcao)
            // Left aims at the player and right at the Dealer; the online room uses "oponente" for
            // the right side.
            Tela.DUELO -> game.playerSetAim(if (direcao < 0) "self" else "dealer")
            Tela.SALA_ONLINE -> online.escolherAlvo(if (direcao < 0) "self" else "oponente")
            else -> {}
        }
    }

    private fun duploToque() = when (telaAtual) {
        Tela.MENU -> menu.confirm()
        Tela.CONFIGURACOES -> settingsMenu.confirm()
        Tela.ONLINE_MENU -> onlineMenu.confirm()
        Tela.DUELO -> if (game.escolhendoItens) game.confirmItemChoice() else game.playerConfirmAction()
        // Once the online match state is "finalizado", a double tap asks for a rematch instead of
        // acting.
        Tela.SALA_ONLINE ->
            if (online.estadoAtual.estado == "finalizado") online.pedirRevanche() else online.confirmarAcao()
    }

    private fun doisDedos() {
        // Before the online match is active, two fingers repeat the room code digit by digit: code
        // 4821 is spoken as "4, 8, 2, 1".
        if (telaAtual == Tela.SALA_ONLINE && !online.active) {
            voice.say("Seu código é: ${online.codigo.toList().joinToString(", ")}.")
            return
        }
        // Other screens ignore two fingers.
        if (telaAtual != Tela.DUELO && telaAtual != Tela.SALA_ONLINE) return
        toquesDoisDedos++
        handler.removeCallbacks(lerToques)
        // Each tap restarts the 600 ms wait, so three quick taps give one reading with a count of
        // 3.
        handler.postDelayed(lerToques, 600)
    }

    /** Um toque de dois dedos: sua vida; dois: a do oponente; três: as balas que restam. */
    private fun leitura(toques: Int) {
        // Offline values come from game and online values from the room state; in shells, true
        // counts as a real round.
        val offline = telaAtual == Tela.DUELO
        val shells = if (offline) game.shells else online.estadoAtual.shells
        // Any count of three or more reads the remaining rounds: shells false, false, true gives 1
        // real and 2 blank.
        voice.say(when (toques) {
            1 -> if (offline) "Sua vida: ${game.player.hp} de ${game.player.maxHp}." else "Sua vida: ${online.minhaVida()}."
            2 -> if (offline) "Vida do Dealer: ${game.dealer.hp}." else "Vida do oponente: ${online.vidaOponente()}."
            else -> "Restam ${shells.count { it }} balas reais e ${shells.count { !it }} falsas."
        })
    }

    private fun convidar() {
        // The share intent is wrapped in a chooser, and its text carries the room code.
        val convite = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Vem jogar Audio Roulette comigo! Entre no modo online com o código ${online.codigo}.")
        startActivity(Intent.createChooser(convite, "Convidar um amigo"))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when (telaAtual) {
            // From the menu, back closes the app. From settings or the online menu it returns to
            // the menu, so two backs from settings close the app.
            Tela.MENU -> finish()
            Tela.DUELO -> {
                // The duel is saved before it is deactivated, so Continuar can restore it later.
                saveManager.salvar(game)
                // A escolha de itens não é salva: quem voltar joga com os itens que já tem.
                game.active = false
                game.escolhendoItens = false
                audio.stopMusic()
                abrirMenu()
            }
            // Leaving the room calls online.sair before the menu reopens.
            Tela.SALA_ONLINE -> { online.sair(); abrirMenu() }
            else -> abrirMenu()
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves a running duel every time the activity pauses, so it can still be continued if the
        // process is killed afterward.
        if (telaAtual == Tela.DUELO) saveManager.salvar(game)
    }

    override fun onDestroy() {
        // Voice and sound are released before super.onDestroy.
        voice.liberar()
        audio.liberar()
        super.onDestroy()
    }
}
