package com.dalrono.coinvalue

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dalrono.coinvalue.data.CollectionStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Saves a coin the way the wizard does. */
    private fun save(denom: String, series: String, year: String, mint: String, grade: String) = with(rule.vm) {
        newDraft()
        draft.denomId = denom; draft.seriesId = series; draft.yearText = year; draft.mint = mint; draft.gradeCode = grade
        saveDraft()!!
    }

    @Test
    fun startsOnTheHomeScreen() {
        rule.onNodeWithText("Change Sleuth").assertIsDisplayed()
        rule.onNodeWithText("Group scan: many coins in one photo").assertIsDisplayed()
        rule.onNodeWithText("Identify a coin by hand").assertIsDisplayed()
        rule.onNodeWithText("Scan one coin").assertIsDisplayed()
        rule.onNodeWithText("Mint error catalogue (20)").assertIsDisplayed()
    }

    @Test
    fun opensEachEntry() {
        val back = { rule.onNodeWithContentDescription("Back").performClick() }
        rule.onNodeWithText("Group scan: many coins in one photo").performClick()
        rule.onNodeWithText("Many coins in one photo").assertIsDisplayed(); back()
        rule.onNodeWithText("Identify a coin by hand").performClick()
        rule.onNodeWithText("Year & coin").assertIsDisplayed(); back()
        rule.onNodeWithText("Scan one coin").performClick()
        rule.onNodeWithText("Pick a photo").assertIsDisplayed(); back()
        rule.onNodeWithText("Mint error catalogue (20)").performClick()
        rule.onNodeWithText("Off-center strike").assertIsDisplayed(); back()
        rule.onNodeWithText("Change Sleuth").assertIsDisplayed()
    }

    @Test
    fun showsStatsAndRecentCoins() {
        rule.emptyCollection()
        rule.runOnIdle {
            save("cent", "cent_wheat", "1950", "D", "VG-8")
            save("quarter", "quarter_washington", "1964", "P", "VG-8")
        }
        rule.onNodeWithText("2 coins saved").assertIsDisplayed()
        // A wheat cent in VG-8 is $0.05–$0.10 and a silver quarter $4–$5.
        rule.onNodeWithText("Estimated total: $4.05 – $5.10").assertIsDisplayed()
        rule.scrollToText("1964 Washington quarter")
        rule.scrollToText("1950-D Lincoln Wheat cent")
    }

    @Test
    fun opensASavedCoinRegradesAndRemovesIt() {
        rule.emptyCollection()
        val coin = rule.runOnIdle { save("quarter", "quarter_washington", "1964", "P", "VG-8") }
        rule.scrollToText("1964 Washington quarter")
        rule.onAllNodesWithText("1964 Washington quarter").onFirst().performClick()
        rule.onNodeWithText("Saved find").assertIsDisplayed()
        rule.onNodeWithText("XF-40").performScrollTo().performClick()
        rule.runOnIdle {
            val now = rule.vm.saved.single()
            assertEquals("XF-40", now.gradeCode)
            assertTrue(now.estLow > coin.estLow)
        }
        rule.onNodeWithText("Remove from collection").performScrollTo().performClick()
        rule.onNodeWithText("0 coins saved").assertIsDisplayed()
        rule.runOnIdle { assertTrue(rule.vm.store.load().isEmpty()) }
    }

    @Test
    fun keepsAnUnreadableCollectionFile() {
        val store = CollectionStore(rule.activity)
        File(rule.activity.filesDir, "collection.json").writeText("[{\"id\":")
        assertTrue(store.load().isEmpty())
        store.save(emptyList())
        assertTrue(rule.activity.filesDir.listFiles()!!.any { it.isFile && it.readText() == "[{\"id\":" })
    }
}
