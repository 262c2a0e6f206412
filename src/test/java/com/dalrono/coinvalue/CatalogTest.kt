package com.dalrono.coinvalue

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openCatalogue() = rule.onNodeWithText("Mint error catalogue (20)").performClick()

    private fun openError(name: String) {
        rule.scrollToText(name)
        rule.onNodeWithText(name).performClick()
    }

    @Test
    fun browsesTheCatalogue() {
        openCatalogue()
        rule.onNodeWithText("20 errors").assertIsDisplayed()
        rule.onNodeWithText("Struck through").assertIsDisplayed()
        rule.scrollToText("Doubled die")
    }

    @Test
    fun filtersByDenominationWithRanges() {
        openCatalogue()
        rule.onNodeWithText("Dime").performClick()
        // Missing edge lettering applies to dollars only; struck through on a dime is cent × 1.5.
        rule.onNodeWithText("18 errors").assertIsDisplayed()
        rule.onNodeWithText("$7.50 – $45").assertIsDisplayed()
    }

    @Test
    fun opensAnErrorsDetail() {
        openCatalogue()
        openError("Doubled die")
        rule.onNodeWithText("How to spot it").assertIsDisplayed()
        rule.onNodeWithText("Machine (strike) doubling").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("1955 Doubled Die Obverse cent").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("$20 – $300").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun goesToTheWizardWithTheErrorPreselected() {
        openCatalogue()
        openError("Rotated die")
        rule.onNodeWithText("I think I have one").performScrollTo().performClick()
        rule.onNodeWithText("Year & coin").assertIsDisplayed()
        rule.runOnIdle { assertEquals(listOf("rotated"), rule.vm.draft.errorIds.toList()) }
    }
}
