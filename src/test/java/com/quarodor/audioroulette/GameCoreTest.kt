/*
 * Each test runs in a quick duel opened through the menu with both inventories emptied. It then
 * sets shells and items directly and checks the spoken lines, hp and counters. usar gives the
 * player one of an item, uses it against the Dealer, checks that the item was consumed and returns
 * only the lines spoken after the use.
 */
package com.quarodor.audioroulette

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Regras do duelo offline, num duelo rápido aberto pela MainActivity. */
@RunWith(RobolectricTestRunner::class)
class GameCoreTest {
    /**
     * JUnit creates a new instance for each test, so every test starts with a new activity.
     */
    private val a = Aparelho("1")
    private val game get() = a.activity.game

    @Before
    fun abrirDueloRapido() {
        a.gesto("baixo"); a.gesto("toque2")
        // Emptied so each test decides exactly which items exist.
        game.player.items.replaceAll { _, _ -> 0 }
        game.dealer.items.replaceAll { _, _ -> 0 }
    }

    private fun usar(item: String, vararg cartuchos: Boolean): List<String> {
        game.shells = cartuchos.toMutableList()
        game.player.items[item] = 1
        val antes = a.falas.size
        game.useItem(game.player, game.dealer, item)
        // Gives the speech queue time to finish before the lines are read.
        a.esperar(500)
        assertEquals(0, game.player.items[item])
        return a.falas.drop(antes)
    }

    @Test
    fun tiroFalsoTocaOCliqueFalso() {
        // The first round is blank, so shooting the Dealer must play the blank click.
        game.shells = mutableListOf(false, true)
        a.gesto("direita"); a.gesto("toque2")
        assertTrue(shadowOf(a.activity.audio.soundPool).wasResourcePlayed(R.raw.click_falso))
    }

    @Test
    fun adrenalinaUsaOItemRoubadoMesmoSemTerUm() {
        game.player.hp = 2
        game.dealer.items["cigarro"] = 1
        // At hp 2 there is room for the stolen cigarette to heal back to 3, and the Dealer's only
        // cigarette is gone afterward.
        val falas = usar("adrenalina", true)
        assertEquals(listOf("Adrenalina! Roubou e usou: Cigarro.", "Cigarro. Vida recuperada."), falas)
        assertEquals(3, game.player.hp)
        assertEquals(0, game.dealer.items["cigarro"])
    }

    @Test
    fun oQueODealerSabeDoCartuchoAcabaQuandoEleDispara() {
        game.shells = mutableListOf(false, false, false, false)
        game.dealer.knowsShell = true
        a.gesto("direita"); a.gesto("toque2")
        assertNull(game.dealer.knowsShell)
    }

    @Test
    fun segundoToqueDuranteODisparoNaoAtiraDeNovo() {
        game.shells = mutableListOf(false, false, false, false)
        a.gesto("direita")
        // Two confirms in a row spend only one of the four rounds.
        game.playerConfirmAction()
        game.playerConfirmAction()
        assertEquals(3, game.shells.size)
    }

    @Test
    fun efeitosDosItens() {
        assertEquals(listOf("É uma bala real."), usar("lupa", true, false))
        // The inversor flips [true] into [false]. The cerveja then ejects the first round of
        // [false, true], leaving [true].
        assertEquals(listOf("Inversor usado. O próximo cartucho foi invertido."), usar("inversor", true))
        assertEquals(listOf(false), game.shells)
        assertEquals(listOf("Cerveja. Cartucho ejetado: bala falsa."), usar("cerveja", false, true))
        assertEquals(listOf(true), game.shells)
        // With [false, true], the celular reveals position 2, counted from 1.
        assertEquals(listOf("Celular. A bala na posição 2 da fila é real."), usar("celular", false, true))
        assertEquals(listOf("Cigarro. Sem efeito, vida já está cheia."), usar("cigarro", true))
        assertEquals(listOf("Adrenalina. Oponente não tem itens pra roubar."), usar("adrenalina", true))
        assertEquals(listOf("Algemas usadas. Oponente vai perder a próxima vez."), usar("algemas", true))
        assertEquals(listOf("Sem efeito, oponente já está algemado."), usar("algemas", true))

        // A sawed-off real shot takes 2 hp, so the Dealer drops from 3 to 1, and the saw flag is
        // cleared after the shot.
        usar("serra", true, true)
        assertTrue(game.player.sawed)
        game.fireWeapon(game.player, game.dealer, "dealer")
        a.esperar(1000)
        assertEquals(1, game.dealer.hp)
        assertFalse(game.player.sawed)

        // At hp 1 the remedio either heals or kills; a death must record exactly one offline
        // defeat, and a heal records none.
        game.player.hp = 1
        val remedio = usar("remedio", true)
        assertTrue(remedio.first() in listOf("Remédio vencido. Funcionou! Duas vidas recuperadas.", "Remédio vencido. Piorou. Perdeu uma vida."))
        assertEquals(if (game.player.hp == 0) 1 else 0, a.activity.saveManager.derrotasOffline())
    }

    @Test
    fun itemQueOJogadorNaoTemNaoFazNada() {
        // With the inventory emptied, any item that cima selects is one the player lacks.
        a.gesto("cima")
        val antes = a.falas.size
        a.gesto("toque2")
        assertEquals(listOf("Você não possui este item."), a.falas.drop(antes))
    }
}
