/*
 * Walks the manual identify wizard under Robolectric against a real MainActivity, clicking visible
 * labels in order, and checks the estimate screen, the saved-count text and the shared
 * view-model's draft and scan state. Because each step is reached by its button text and position
 * in the sequence, renaming a label or reordering a step breaks every test that walks it. State
 * reaches the view-model either through the UI or by setting scan fields directly inside
 * runOnIdle.
 */
package com.dalrono.coinvalue

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentifyTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls first so a button below the fold is displayed before the click; runCatching covers
     * nodes with no scrollable parent, where performScrollTo throws.
     */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Walks the wizard from home: coin, series, mint, grade, then an optional key date. */
    private fun identify(denom: String, year: String, series: String, mint: String, grade: String, special: String?) {
        click("Identify a coin by hand")
        click(denom)
        rule.onNodeWithText("Year on the coin").performTextInput(year)
        click(series); click("Next")
        click(mint); click("Next")
        click(grade); click("Next")
        special?.let(::click); click("Next")
        // One more step needs no input, so it is passed with Next before the estimate is
        // requested.
        click("Next")
        click("See estimate")
    }

    @Test
    fun identifiesAKeyDateByHand() {
        identify("Cent (penny)", "1909", "Lincoln Wheat cent (1909–1958)", "S  ★2", "VG-8", "1909-S VDB")
        rule.onNodeWithText("Key date: 1909-S VDB").assertIsDisplayed()
        rule.onAllNodesWithText("$700 – $900", substring = true).onFirst().assertIsDisplayed()
    }

    @Test
    fun savesACommonDateAndFindsItOnHome() {
        // Clears coins saved by earlier tests so the count of "1 coin saved" below holds.
        rule.emptyCollection()
        identify("Quarter dollar", "1964", "Washington quarter (1932–1998)", "D", "VG-8", null)
        rule.onNodeWithText("1964-D Washington quarter (silver)").assertIsDisplayed()
        click("Save to collection")
        rule.onNodeWithText("1 coin saved").assertIsDisplayed()
        rule.scrollToText("1964-D Washington quarter")
    }

    @Test
    fun anUnfinishedDraftShowsMissingDetails() {
        click("Identify a coin by hand")
        // Five Nexts reach the step with See estimate while nothing has been chosen.
        repeat(5) { click("Next") }
        click("See estimate")
        rule.onNodeWithText("Missing details. Go back and finish the form.").assertIsDisplayed()
    }

    @Test
    fun opensAtTheMintStepFromAScan() {
        click("Scan one coin")
        rule.runOnIdle {
            // Fills the scan as if a photo had been read and reviewed; with denomination, year and
            // series known, Continue opens the wizard at the mint step.
            with(rule.vm.scan) { yearText = "1964"; denomId = "half"; seriesId = "half_kennedy"; reviewing = true }
        }
        click("Continue")
        rule.onNodeWithText("Mint mark").assertIsDisplayed()
        rule.onNodeWithText("Back to scan").assertIsDisplayed()
    }

    @Test
    fun addsPhotosFromTheCameraAndTheGallery() {
        click("Identify a coin by hand")
        repeat(5) { click("Next") }
        click("Take photo")
        // Answers the camera request with a 40×40 bitmap in the "data" extra, and the gallery pick
        // below answers with a file Uri, so both paths must add one photo each.
        rule.answerRequest(Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)))
        click("From gallery")
        rule.pickFile(photo(200, 200, Disc(100f, 100f, 80f, COPPER, listOf("1999"))))
        rule.runOnIdle { assertEquals(2, rule.vm.draft.photoPaths.size) }
        rule.onAllNodesWithContentDescriptionCount("Coin photo", 2)
    }
}
