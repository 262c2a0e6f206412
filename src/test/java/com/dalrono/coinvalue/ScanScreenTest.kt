/*
 * Scans generated coin photos through the scan screen and checks what the shared view-model reads
 * from them: year, mint, denomination and series, across two sides, a retake, a typed correction
 * and a photo with no text. Each scan picks a 900×900 PNG of a silver disc printed with the given
 * lines, then blocks until the scan is in review and no longer busy. A test that scans twice must
 * set reviewing back to false first, or the wait returns at once on the old result.
 */
package com.dalrono.coinvalue

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalrono.coinvalue.data.ScanSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun scan(vararg lines: String) {
        rule.onNodeWithText("Pick a photo").performScrollTo().performClick()
        rule.pickFile(photo(900, 900, Disc(450f, 450f, 380f, SILVER, lines.toList())))
        // Up to 60 s: recognition of the picked photo finishes only after the screen has returned,
        // so both flags are polled.
        rule.waitUntil(60_000) { rule.vm.scan.reviewing && !rule.vm.scan.busy }
    }

    @Test
    fun readsTheYearAndMintFromAPhoto() {
        rule.onNodeWithText("Scan one coin").performClick()
        scan("LIBERTY", "1964", "D")
        rule.onNodeWithText("What we read").performScrollTo().assertIsDisplayed()
        rule.runOnIdle {
            assertEquals(1964, rule.vm.scan.year)
            assertEquals("D", rule.vm.scan.mint)
        }
    }

    @Test
    fun combinesBothSides() {
        rule.onNodeWithText("Scan one coin").performClick()
        scan("LIBERTY", "1964", "D")
        // Switches the side so the next photo's lines are stored under REVERSE instead of
        // replacing the obverse ones.
        rule.onNodeWithText(ScanSide.REVERSE.label).performClick()
        rule.runOnIdle { rule.vm.scan.reviewing = false }
        // The reverse has no date; the year still comes from the obverse, and the quarter wording
        // picks the Washington series for 1964.
        scan("QUARTER", "DOLLAR")
        rule.runOnIdle {
            val s = rule.vm.scan
            assertEquals(setOf(ScanSide.OBVERSE, ScanSide.REVERSE), s.lines.keys)
            assertEquals(1964, s.year)
            assertEquals("quarter", s.denomId)
            assertEquals("quarter_washington", s.seriesId)
        }
    }

    @Test
    fun aRetakeIdentifiesByTheNewYear() {
        rule.onNodeWithText("Scan one coin").performClick()
        scan("LIBERTY", "1964", "D")
        rule.runOnIdle { rule.vm.scan.reviewing = false }
        // The second read must replace the first, so both the year and the evidence follow 1982
        // rather than keeping 1964.
        scan("LIBERTY", "1982", "D")
        rule.runOnIdle {
            val s = rule.vm.scan
            assertEquals(1982, s.year)
            assertTrue("Date read: 1982" in s.ident!!.evidence)
        }
    }

    @Test
    fun correctsTheYear() {
        rule.onNodeWithText("Scan one coin").performClick()
        scan("1964", "D", "QUARTER", "DOLLAR")
        // A typed year is marked as edited and the series is resolved again from it.
        rule.onNodeWithText("Year").performScrollTo().performTextReplacement("1999")
        rule.runOnIdle {
            val s = rule.vm.scan
            assertTrue(s.yearEdited)
            assertEquals(1999, s.year)
            // 1999 is past the old Washington quarter, so its series follows the year.
            assertEquals("quarter_modern", s.seriesId)
        }
    }

    @Test
    fun continuesIntoTheWizard() {
        rule.onNodeWithText("Scan one coin").performClick()
        scan("1964", "D", "QUARTER", "DOLLAR")
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Grade").assertIsDisplayed()
        rule.runOnIdle { assertEquals("quarter_washington", rule.vm.draft.seriesId) }
    }

    @Test
    fun aPhotoWithNoTextEndsInTheScreensMessage() {
        rule.onNodeWithText("Scan one coin").performClick()
        // No lines are printed, so the disc carries no text and the screen shows its hint.
        scan()
        rule.onNodeWithText("No text found. Try more light, fill the circle, and hold steady.").performScrollTo().assertIsDisplayed()
    }
}
