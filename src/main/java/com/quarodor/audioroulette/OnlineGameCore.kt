package com.quarodor.audioroulette

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import kotlin.random.Random

// Coração multiplayer do jogo. Os lados são "jogador1" e "jogador2", independentemente
// de quem é a instancia local. Por isso as funções de estado do jogo recebem o lado sobre o qual
// estão operando.
class OnlineGameCore(
	private val audio: AudioManager,
	private val voice: VoiceManager,
	private val achievements: AchievementManager,
	private val stats: OnlineStatsManager,
	private val settings: SettingsManager,
	private val onStatusUpdate: (String) -> Unit = {},
	private val onEstadoMudou: () -> Unit = {}
) {

	// Codigo da sala no Firebase, compartilhado entre os dois aparelhos.
	var codigo = ""
		private set

	// Referências internas ao banco de dados, usadas diretamente apenas aqui.
	private var salaRef: DatabaseReference? = null
	private var listenerAtivo: ValueEventListener? = null

	// Qual dos dois lados é este aparelho, podendo ser "jogador1" ou "jogador2".
	var meuLado = "jogador1"
		private set

	// Uma cópia local do estado da sala do firebase. É atualizada em tempo real
	// toda vez que o firebase nota alguma mudança.
	var estadoAtual = SalaOnline()
		private set

	// Cria a sala como jogador1 e devolve o codigo que o outro aparelho usa para entrar.
	fun criarSala(onCodigoPronto: (String) -> Unit) {
		meuLado = "jogador1"

		val novoCodigo = (1000..9999).random().toString()
		codigo = novoCodigo
		val ref = FirebaseService.salaRef(novoCodigo)
		salaRef = ref

		// Depois do login, grava o estado inicial da sala.
		FirebaseService.ensureSignedIn {
			val salaInicial = SalaOnline(estado = "aguardando", jogador1Nome = settings.username)
			estadoAtual = salaInicial
			ref.setValue(salaInicial).addOnSuccessListener {
				onCodigoPronto(novoCodigo)
				status()
				escutarEspera()
			}.addOnFailureListener { erro ->
				val msg = erro.message
				if (msg != null) {
					voice.say("Erro ao criar a sala. $msg")
				} else {
					voice.say("Erro ao criar a sala. Verifique sua conexão e a configuração do Firebase.")
				}
			}
		}
	}

	// Enquanto a sala esta aguardando, espera o estado mudar para "jogando" e então
	// passa a escutar a partida.
	private fun escutarEspera() {
		val ref = salaRef ?: return
		listenerAtivo = ref.addValueEventListener(object : ValueEventListener {

			override fun onDataChange(snapshot: DataSnapshot) {
				val sala = snapshot.getValue(SalaOnline::class.java) ?: return

				if (sala.estado != "jogando") return

				// The waiting listener is removed before escutarPartida registers the match
				// listener, so the greeting is not repeated.
				ref.removeEventListener(this)
				estadoAtual = sala
				// The room already carries the INICIO id, so this keeps the match listener from
				// narrating it again. jogador1 speaks its own greeting below.
				ultimoIdNarrado = sala.ultimaAcaoId
				active = true
				audio.playMusic("musica_fundo", true)
				onEstadoMudou()
				escutarPartida()

				status()
				val meusItensIniciais = sala.jogador1Items
				val euSouJogador1 = meuLado == "jogador1"
				if (euSouJogador1) {
					val alguemEntrou = "Inicio em partida online. Conectado."
					if (meusItensIniciais.isEmpty()) {
						voice.say("$alguemEntrou Voce comecou sem itens.")
					} else {
						voice.say("$alguemEntrou Voce tem:")
						for ((chave, qtd) in meusItensIniciais) {
							val nome = ITEM_NOMES[chave] ?: chave
							voice.say("$qtd $nome")
						}
					}
				} else {
					val alguemEntrou = "Inicio em partida online. Conectado."
					voice.say(
						if (sala.turno == meuLado) {
							"$alguemEntrou Sua vez."
						} else {
							"$alguemEntrou Vez de " + nomeOponente()
						}
					)
				}
			}

			override fun onCancelled(error: DatabaseError) {}
		})
	}

	// Entra numa sala existente como jogador2; só aceita salas que ainda estão aguardando.
	fun entrarSala(codigoDigitado: String, onResultado: (Boolean) -> Unit) {
		meuLado = "jogador2"
		codigo = codigoDigitado
		val ref = FirebaseService.salaRef(codigoDigitado)
		salaRef = ref

		FirebaseService.ensureSignedIn {
			ref.get().addOnCompleteListener { task ->
				if (!task.isSuccessful || task.result?.value == null) {
					onResultado(false); return@addOnCompleteListener
				}
				val sala = task.result?.getValue(SalaOnline::class.java) ?: run {
					onResultado(false); return@addOnCompleteListener
				}
				if (sala.estado != "aguardando") {
					onResultado(false); return@addOnCompleteListener
				}
				// jogador2 rolls the shells and items and writes the whole room. jogador1 only
				// receives them once its listener sees "jogando".
				iniciarPartida(sala.jogador1Nome ?: "", settings.username)
				ref.child("estado").setValue("jogando")
				ref.child("jogador2Nome").setValue(settings.username)
				onResultado(true)
			}
		}
	}

	// Monta o estado inicial da partida e grava na sala.
	private fun iniciarPartida(nomeJ1: String, nomeJ2: String) {
		val vidaMaxima = 3

		val totalCartuchos = (2..8).random()
		// There is always at least one real and one fake shell. For example, a total of 2 forces
		// one real and one fake, and a total of 8 gives 1 to 7 real.
		val qtdReais = (1 until totalCartuchos).random()
		val cartuchos: MutableList<Boolean> = ArrayList()
		for (i in 0 until qtdReais) cartuchos.add(true)
		for (i in 0 until (totalCartuchos - qtdReais)) cartuchos.add(false)
		val sorteio = cartuchos.shuffled()

		val estadoNovo = SalaOnline(
			"jogando", vidaMaxima, sorteio, "jogador1", null, vidaMaxima, vidaMaxima,
			gerarItensIniciais(), gerarItensIniciais(),
			false, false, false, false, true, false, false,
			nomeJ1, nomeJ2, "INICIO", 1L
		)

		estadoAtual = estadoNovo
		// This matches the 1L id written in estadoNovo, so this device's own listener will not
		// narrate INICIO again.
		ultimoIdNarrado = 1L

		active = true
		salaRef?.setValue(estadoNovo)
		escutarPartida()
		status()

		audio.playMusic("musica_fundo", true)
		voice.say(if (estadoNovo.turno == meuLado) "${nomeOponente()} entrou! A partida começou. Sua vez." else "${nomeOponente()} entrou! A partida começou.")
	}

	// Escuta as mudanças da sala e narra cada ação nova uma unica vez.
	private fun escutarPartida() {
		val ref = salaRef ?: return
		listenerAtivo?.let { ref.removeEventListener(it) }

		listenerAtivo = ref.addValueEventListener(object : ValueEventListener {
			override fun onDataChange(snapshot: DataSnapshot) {
				val novoEstado = snapshot.getValue(SalaOnline::class.java) ?: return
				estadoAtual = novoEstado
				status()
				onEstadoMudou()

				// publicarEstado does not touch ultimoIdNarrado, so the acting device also
				// narrates its own action when Firebase echoes the write back. Both devices
				// narrate every action from this one place.
				if (novoEstado.ultimaAcaoId != ultimoIdNarrado && novoEstado.ultimaAcaoId > 0L) {
					ultimoIdNarrado = novoEstado.ultimaAcaoId
					narrarAcao(novoEstado.ultimaAcaoTexto)
				}
			}
			override fun onCancelled(error: DatabaseError) {}
		})
	}

	// Aqui evitamos vazamento ou que o usuario fique com dados em cache e tudo mais, tirando o
	// listener do firebase e zerando o estado atual.
	fun sair() {
		// The listener is removed before the reference is dropped, because without salaRef it
		// could no longer be detached.
		salaRef?.let { listenerAtivo?.let { l -> it.removeEventListener(l) } }
		listenerAtivo = null; active = false; salaRef = null
		estadoAtual = SalaOnline()
		aim = null; selectedIndex = 0
		ultimoIdNarrado = 0L; resultadoJaRegistrado = false
		audio.stopMusic()
	}

	// Atualiza o texto de status com as vidas dos dois lados.
	private fun status() {
		onStatusUpdate("Online | Você: ${minhaVida()} | ${nomeOponente()}: ${vidaOponente()}")
	}

	// Atalhos para os dados do proprio lado e do oponente.
	fun minhaVida() = if (meuLado == "jogador1") estadoAtual.jogador1Hp else estadoAtual.jogador2Hp
	fun vidaOponente() = if (meuLado == "jogador1") estadoAtual.jogador2Hp else estadoAtual.jogador1Hp
	fun meusItens() = if (meuLado == "jogador1") estadoAtual.jogador1Items else estadoAtual.jogador2Items
	private fun oponenteLado() = if (meuLado == "jogador1") "jogador2" else "jogador1"
	private fun meuLadoSerrou() = if (meuLado == "jogador1") estadoAtual.jogador1Serrou else estadoAtual.jogador2Serrou

	private fun nomeOponente() = if (oponenteLado() == "jogador1")
		estadoAtual.jogador1Nome?.ifBlank { "oponente" } ?: "oponente"
	else
		estadoAtual.jogador2Nome?.ifBlank { "oponente" } ?: "oponente"

	// Estado local da interação: se a partida esta ativa, o item selecionado e o alvo escolhido.
	var active = false
	var selectedIndex = 0
	var aim: String? = null

	// Evita narrar a mesma ação ou registrar o mesmo resultado duas vezes.
	private var ultimoIdNarrado = 0L
	private var resultadoJaRegistrado = false

	fun podeAgir(): Boolean = active &&
			estadoAtual.estado == "jogando" &&
			estadoAtual.turno == meuLado &&
			estadoAtual.vencedor == null

	// Define o alvo do proximo disparo: "self" ou o oponente.
	fun escolherAlvo(alvo: String) {
		// A target can only be set on your own turn.
		if (!podeAgir()) return; aim = alvo
		voice.say(if (alvo == "self") "Mirando em você mesmo." else "Mirando em ${nomeOponente()}.")
	}

	// Controladores de navegação: a posição 0 é a arma, as demais são os itens.
	fun cycleItem(direction: Int) {
		if (!podeAgir()) return
		audio.play("blip_menu", -1f, 0.5f)
		val total = ITEM_KEYS.size + 1
		// The second modulo keeps the index non-negative when going backwards. For example, with
		// total 5: ((0 - 1) % 5 + 5) % 5 = 4, the last item.
		selectedIndex = ((selectedIndex + direction) % total + total) % total
		if (selectedIndex == 0) { voice.say("Arma pronta."); return }
		val key = ITEM_KEYS[selectedIndex - 1]
		val disp = meusItens()[key] ?: 0
		val nome = ITEM_NOMES[key] ?: key
		voice.say(if (disp <= 0) "$nome. Você não tem nenhum." else "$nome. Você tem $disp.")
	}

	// Atira no alvo escolhido ou usa o item selecionado.
	fun confirmarAcao() {
		if (!podeAgir()) { voice.say("Não é sua vez."); return }
		if (selectedIndex == 0) {
			val alvo = aim ?: run { voice.say("Escolha um alvo antes de atirar."); return }
			// The target is cleared after each shot, so every shot needs a new choice.
			atirar(alvo); aim = null; selectedIndex = 0
		} else {
			usarItem(ITEM_KEYS[selectedIndex - 1])
		}
	}

	// Incrementa o id da ação, grava o texto dela e publica o novo estado na sala.
	private fun publicarEstado(novo: SalaOnline, texto: String) {
		// The new id is one above the local copy's id. This relies on estadoAtual being current,
		// because the listener uses the id change to decide whether to narrate.
		novo.ultimaAcaoId = estadoAtual.ultimaAcaoId + 1; novo.ultimaAcaoTexto = texto
		estadoAtual = novo
		salaRef?.setValue(novo)
	}

	// Dispara o primeiro cartucho; com a arma vazia, recarrega em vez de atirar.
	private fun atirar(alvo: String) {
		val shells = estadoAtual.shells
		// An empty gun reloads instead of firing. recarregar does not change turno, so the same
		// side keeps the turn.
		if (shells.isEmpty()) { recarregar(); return }
		val cartucho = shells[0]; val shellsRestantes = shells.drop(1)
		val ladoAlvo = if (alvo == "self") meuLado else oponenteLado()

		// A serra dobra o dano deste disparo e é gasta mesmo se a bala for falsa.
		val dano = if (meuLadoSerrou()) 2 else 1

		val novo = estadoAtual.copy(shells = shellsRestantes)
		// The saw is spent even when the shell is fake.
		if (meuLado == "jogador1") novo.jogador1Serrou = false else novo.jogador2Serrou = false

		// Format is ATIROU|author|target|real/falsa|damage, and the skipped side is appended when
		// publishing. narrarAcao reads fields 2, 3 and 5.
		val acao = if (cartucho) "ATIROU|$meuLado|$ladoAlvo|real|$dano" else "ATIROU|$meuLado|$ladoAlvo|falsa|0"
		if (cartucho) {
			val vidaAtual = if (ladoAlvo == "jogador1") novo.jogador1Hp else novo.jogador2Hp
			// With the saw at 1 HP the result is 0, not -1.
			val novaVida = (vidaAtual - dano).coerceAtLeast(0)
			if (ladoAlvo == "jogador1") novo.jogador1Hp = novaVida else novo.jogador2Hp = novaVida
			if (novaVida <= 0) {
				// A real shot that kills yourself gives the win to the opponent.
				novo.vencedor = if (ladoAlvo == meuLado) oponenteLado() else meuLado
				novo.estado = "finalizado"
				// The finishing shot returns before any turn or handcuff logic. It still appends
				// "none" so field 5 exists.
				publicarEstado(novo, "$acao|none"); return
			}
		}

		// Bala falsa em si mesmo mantém a vez; se quem jogaria a seguir estiver algemado,
		// ele perde a vez e as algemas saem.
		val voltaBala = alvo == "self" && !cartucho
		val proximoTurno = if (voltaBala) meuLado else oponenteLado()
		var pulou = "none"
		val algemadoFlag = if (proximoTurno == "jogador1") novo.jogador1Algemado else novo.jogador2Algemado
		val turnoFinal = if (algemadoFlag) {
			if (proximoTurno == "jogador1") novo.jogador1Algemado = false else novo.jogador2Algemado = false
			pulou = proximoTurno; if (proximoTurno == "jogador1") "jogador2" else "jogador1"
		} else proximoTurno

		novo.turno = turnoFinal
		publicarEstado(novo, "$acao|$pulou")
	}

	// Consome um item do proprio lado e aplica o efeito dele.
	// Um item roubado com a adrenalina já saiu do oponente, então não gasta o estoque próprio.
	private fun usarItem(item: String, roubado: Boolean = false) {
		val meusItensAtual = meusItens().toMutableMap()
		val disp = meusItensAtual[item] ?: 0; if (!roubado && disp <= 0) { voice.say("Você não possui este item."); return }
		// The key stays in the map with 0 after the last unit is used.
		if (!roubado) meusItensAtual[item] = disp - 1

		val novo = estadoAtual.copy()
		if (meuLado == "jogador1") novo.jogador1Items = meusItensAtual else novo.jogador2Items = meusItensAtual

		var acao = "ITEM|$meuLado|$item|"; var usarRoubado: String? = null
		when (item) {
			"serra"     -> { if (meuLado == "jogador1") novo.jogador1Serrou = true else novo.jogador2Serrou = true; acao += "aplicada" }
			"cerveja"   -> { if (novo.shells.isNotEmpty()) { val ej = novo.shells[0]; novo.shells = novo.shells.drop(1); acao += if (ej) "real" else "falsa" } else acao += "vazio" }
			"cigarro"   -> { val vida = if (meuLado == "jogador1") novo.jogador1Hp else novo.jogador2Hp
				if (vida < novo.maxHp) { if (meuLado == "jogador1") novo.jogador1Hp = vida+1 else novo.jogador2Hp = vida+1; acao += "curou" } else acao += "semefeito" }
			"adrenalina" -> {
				val itensOp = ( if (oponenteLado()=="jogador1") novo.jogador1Items else novo.jogador2Items ).toMutableMap()
				// Adrenaline can never be stolen, so a theft cannot chain into another theft.
				val disponiveis = itensOp.filter { it.value>0 && it.key!="adrenalina" }
				if (disponiveis.isEmpty()) acao += "semitens" else {
					// The key exists with a positive count because it came from the filtered map.
					val k = disponiveis.keys.random(); itensOp[k] = (itensOp[k]?:1)-1
					if (oponenteLado()=="jogador1") novo.jogador1Items = itensOp else novo.jogador2Items = itensOp
					acao += "roubou_$k"
					// A stolen cigarette is applied right here, capped at maxHp, so only the other
					// items go through the second usarItem.
					if (k=="cigarro"){ val v=if(meuLado=="jogador1") novo.jogador1Hp else novo.jogador2Hp
						if (v<novo.maxHp){ if(meuLado=="jogador1") novo.jogador1Hp=v+1 else novo.jogador2Hp=v+1 } } else usarRoubado = k
				}
			}
			"celular"   -> { if (novo.shells.size>1) { val p=(1 until novo.shells.size).random()
				val r=novo.shells[p]; voice.say("A bala na posição ${p+1} é ${if(r)"real" else "falsa"}.")
				// Only this device hears the revealed shell; the published text just says "usado".
				acao += "usado" } else acao += "semdados" }
			"algemas"   -> { val opAlg=if(oponenteLado()=="jogador1") novo.jogador1Algemado else novo.jogador2Algemado
				if(!opAlg){ if(oponenteLado()=="jogador1") novo.jogador1Algemado=true else novo.jogador2Algemado=true; acao += "aplicada" } else acao += "semefeito" }
			"lupa"      -> { if (novo.shells.isNotEmpty()) { val r=novo.shells[0]
				// As with the phone, the result is spoken locally and kept out of the action text.
				voice.say(if(r)"É uma bala real." else "É uma bala falsa."); acao += "usada" } else acao += "vazio" }
			"inversor"  -> { if(novo.shells.isNotEmpty()){ val s=novo.shells.toMutableList(); s[0]=!s[0]; novo.shells=s; acao += "aplicado" } else acao += "semefeito" }
			"remedio"   -> { val funcionou=(0..1).random()==1; val vida=if(meuLado=="jogador1") novo.jogador1Hp else novo.jogador2Hp
				// 50% chance either way. Success heals 2, capped at maxHp. Failure costs 1,
				// floored at 0, and can end the match in the opponent's favour.
				if(funcionou){ if(meuLado=="jogador1") novo.jogador1Hp=(vida+2).coerceAtMost(novo.maxHp) else novo.jogador2Hp=(vida+2).coerceAtMost(novo.maxHp); acao += "curou" }
				else { val n=(vida-1).coerceAtLeast(0); if(meuLado=="jogador1") novo.jogador1Hp=n else novo.jogador2Hp=n; acao += "piorou"
					if(n<=0){ novo.vencedor=oponenteLado(); novo.estado="finalizado" } } }
		}
		publicarEstado(novo, acao)
		// This runs after publishing, so the stolen item acts on the state already written. It
		// publishes a second action with the next id. roubado=true skips the stock check and the
		// decrement.
		usarRoubado?.let { usarItem(it, roubado = true) }
	}

	// Com a munição zerada, carrega novos cartuchos e distribui alguns itens aos dois lados.
	private fun recarregar() {
		val totalCartuchos = (2..8).random()
		val qtdReais = (1 until totalCartuchos).random()
		val cartuchos: MutableList<Boolean> = ArrayList()
		for (i in 0 until qtdReais) cartuchos.add(true)
		for (i in 0 until (totalCartuchos - qtdReais)) cartuchos.add(false)
		val sorteio = cartuchos.shuffled()
		val novo = estadoAtual.copy(shells = sorteio)
		novo.jogador1Items = adicionarItensAleatorios(estadoAtual.jogador1Items)
		novo.jogador2Items = adicionarItensAleatorios(estadoAtual.jogador2Items)
		publicarEstado(novo, "RECARREGOU|$qtdReais|${totalCartuchos - qtdReais}")
	}

	// Sorteia de dois a quatro itens iniciais.
	private fun gerarItensIniciais(): Map<String,Int> {
		val mapa = LinkedHashMap<String,Int>()
		val novos=(2..4).random()
		// The same key can be drawn more than once, so a side may start with e.g. 2 of one item.
		for(i in 0 until novos){ val c=ITEM_KEYS.random(); mapa[c]=(mapa[c]?:0)+1 }
		return mapa
	}

	// Adiciona itens aleatorios enquanto o total do lado estiver abaixo de quatro.
	private fun adicionarItensAleatorios(atuais: Map<String,Int>): Map<String,Int> {
		val mapa = atuais.toMutableMap()
		var total=mapa.values.sum(); val novos=(2..4).random()
		// Items are added only while the side's total is under 4. At 3 items, a roll of 4 adds
		// just one; at 4 or more, nothing is added.
		for(i in 0 until novos){ if(total<4){ val c=ITEM_KEYS.random(); mapa[c]=(mapa[c]?:0)+1; total++ } }
		return mapa
	}

	// Ações do proprio lado soam à esquerda, as do oponente à direita.
	private fun panPara(lado: String): Float = if (lado==meuLado) -1f else 1f

	// Narra a ultima ação publicada na sala e, em seguida, o resultado ou de quem é a vez.
	private fun narrarAcao(texto: String) {
		if (texto.isEmpty()) return
		// Resetting here lets a rematch record its own win or loss.
		if (texto=="INICIO") { resultadoJaRegistrado=false; audio.playMusic("musica_fundo", true)
			voice.say("A partida começou!"){ voice.say(if(estadoAtual.turno==meuLado)"Sua vez." else "Vez de ${nomeOponente()}.") }; return }
		val p=texto.split("|"); val tipo=p.getOrNull(0)?:return
		when(tipo){
			"RECARREGOU"-> { val r=p.getOrNull(1)?:"?"; val f=p.getOrNull(2)?:"?"
				audio.play("recarregar", 0f); voice.say("Recarregando. $r balas reais, $f falsas. Novos itens chegaram.") }
			"REVANCHE_PEDIDA"-> { val q=p.getOrNull(1)?:return
				if(q!=meuLado) voice.say("${nomeOponente()} quer jogar de novo! Toque duas vezes pra aceitar.")
				// Returns early so the rematch request is not followed by a turn announcement. The
				// side that asked hears nothing.
				return }
			"ITEM"-> {
				val autor=p.getOrNull(1)?:return; val item=p.getOrNull(2)?:return; val res=p.getOrNull(3)?:""
				val pan=panPara(autor)
				val nomeItem=ITEM_NOMES[item]?:item
				audio.play("usar_$item", pan)
				val quem=if(autor==meuLado)"Você usou" else "${nomeOponente()} usou"
				voice.say("$quem $nomeItem.")
				when(item){
					"cerveja"    -> when(res){
						"real"  -> voice.say("Cartucho ejetado: bala real.")
						"falsa" -> voice.say("Cartucho ejetado: bala falsa.")
						"vazio" -> voice.say("A arma já estava vazia.")
					}
					"cigarro"    -> if(res=="curou") voice.say( if(autor==meuLado)"Vida recuperada." else "${nomeOponente()} recuperou vida.")
						else if(res=="semefeito") voice.say("Sem efeito, vida já está cheia.")
					"algemas"    -> if(autor!=meuLado && res=="aplicada") voice.say("Você está algemado, vai perder a próxima vez.")
					"remedio"    -> if(res=="curou") voice.say( if(autor==meuLado)"Funcionou! Duas vidas recuperadas." else "O remédio de ${nomeOponente()} funcionou.")
						else if(res=="piorou") voice.say( if(autor==meuLado)"Piorou! Perdeu uma vida." else "O remédio de ${nomeOponente()} piorou a vida dele.")
					"adrenalina" -> { if(res=="semitens") voice.say( if(autor==meuLado)"${nomeOponente()} não tem itens pra roubar." else "${nomeOponente()} tentou roubar um item seu, mas você não tinha nenhum.")
						else if(res.startsWith("roubou_")){ val nomeRoubado=ITEM_NOMES[res.removePrefix("roubou_")]?:res.removePrefix("roubou_")
							voice.say( if(autor==meuLado)"Roubou e usou: $nomeRoubado." else "Ele roubou e usou seu $nomeRoubado!") } }
				}
			}
			"ATIROU"-> {
				val alvo=p.getOrNull(2)?:return; val res=p.getOrNull(3)?:return; val pulou=p.getOrNull(5)?:"none"
				audio.play("disparo_martelo", 0f); val pan=panPara(alvo)
				if(res=="real"){ audio.play("tiro_real",pan); audio.play("dano_sofrido",pan); audio.vibrarTiroReal()
					voice.say( if(alvo==meuLado)"Bala real! Você levou dano." else "Bala real! ${nomeOponente()} levou dano.") }
				else { audio.play("click_falso",pan); audio.vibrarTiroFalso(); voice.say("Clique vazio.") }
				if(pulou!="none") voice.say( if(pulou==meuLado)"Você estava algemado e perdeu a vez." else "${nomeOponente()} estava algemado e perdeu a vez.")
			}
		}
		if(estadoAtual.estado=="finalizado"&&estadoAtual.vencedor!=null){
			audio.stopMusic(); val venci=estadoAtual.vencedor==meuLado
			// Stats are recorded once per match even if more narration arrives while the state is
			// still "finalizado".
			if(!resultadoJaRegistrado){ resultadoJaRegistrado=true; if(venci)stats.registrarVitoria() else stats.registrarDerrota() }
			if(venci)achievements.desbloquear("duelista_online",voice)
			voice.say(if(venci)"Você venceu o duelo contra ${nomeOponente()}!" else "Você perdeu o duelo pra ${nomeOponente()}.") {
				voice.say("Toque duas vezes pra jogar de novo com ${nomeOponente()}, ou aperte voltar pra sair.")
			}
		} else { if(estadoAtual.turno==meuLado) voice.say("Sua vez.") else voice.say("Vez de ${nomeOponente()}.") }
	}

	// Registra o pedido de revanche; quando os dois pedem, a partida recomeça com nova munição,
	// novos itens e vida cheia, voltando ao estado de "jogando".
	fun pedirRevanche() {
		if (estadoAtual.estado!="finalizado") return
		val jaPedi = if(meuLado=="jogador1")estadoAtual.jogador1QuerRevanche else estadoAtual.jogador2QuerRevanche
		// Asking twice would publish a redundant action.
		if(jaPedi) return
		val novo=estadoAtual.copy()
		if(meuLado=="jogador1") novo.jogador1QuerRevanche=true else novo.jogador2QuerRevanche=true
		// Whichever side asks second builds and publishes the restarted match.
		if(novo.jogador1QuerRevanche&&novo.jogador2QuerRevanche){
			val cartuchos: MutableList<Boolean> = ArrayList()
			val totalCartuchos = (2..8).random()
			val qtdReais = (1 until totalCartuchos).random()
			for (i in 0 until qtdReais) cartuchos.add(true)
			for (i in 0 until (totalCartuchos - qtdReais)) cartuchos.add(false)
			val sorteio = cartuchos.shuffled()
			// In a rematch the first turn is random; the first match always starts with jogador1.
			val primeiro=if(Random.nextBoolean())"jogador1" else "jogador2"
			val reiniciado=novo.copy(estado="jogando",turno=primeiro,shells=sorteio,
				jogador1Hp=novo.maxHp,jogador2Hp=novo.maxHp,
				jogador1Items=gerarItensIniciais(),jogador2Items=gerarItensIniciais(),
				jogador1Serrou=false,jogador2Serrou=false,jogador1Algemado=false,jogador2Algemado=false,
				jogador1QuerRevanche=false,jogador2QuerRevanche=false,vencedor=null)
			// INICIO gets a new id, so both listeners narrate the restart.
			resultadoJaRegistrado=false; publicarEstado(reiniciado,"INICIO"); audio.playMusic("musica_fundo", true)
		} else publicarEstado(novo,"REVANCHE_PEDIDA|$meuLado")
	}
}
