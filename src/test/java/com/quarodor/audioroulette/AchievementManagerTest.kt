/*
 * Opens a quick duel, primes the handcuff counter to 9 and uses the handcuffs twice. It expects
 * Algemador to be announced exactly once, the counter to reach 11, and the flag to be readable by
 * a new AchievementManager.
 */
package com.quarodor.audioroulette

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AchievementManagerTest {
    @Test
    fun algemadorNaDecimaAlgemaAnunciadoUmaVezSoEGuardado() {
        val a = Aparelho("1")
        a.gesto("baixo"); a.gesto("toque2")
        val conquistas = a.activity.achievements
        repeat(9) { conquistas.incrementarContador("algemas_usadas") }
        repeat(2) {
            // Freeing the Dealer and refilling the item before each use keeps the second use from
            // being refused, so both uses are counted.
            a.activity.game.dealer.handcuffed = false
            a.activity.game.player.items["algemas"] = 1
            a.activity.game.useItem(a.activity.game.player, a.activity.game.dealer, "algemas")
        }
        a.esperar(500)
        assertEquals(1, a.falas.count { it == "Conquista desbloqueada: Algemador." })
        // Nine primed increments plus two uses make 11, so this extra increment returns 12.
        assertEquals(12, conquistas.incrementarContador("algemas_usadas"))
        assertTrue(AchievementManager(a.activity).desbloqueada("algemador"))
    }
}
