package com.dalrono.coinvalue

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.camera.core.ImageCapture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasText
import com.dalrono.coinvalue.data.HitKind
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupScanScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val g get() = rule.vm.group

    /** Four cents: three dated, one with nothing legible (at 900, 600). */
    private fun groupPhoto() = photo(
        1200, 800,
        Disc(260f, 260f, 150f, COPPER, listOf("1943")),
        Disc(700f, 260f, 160f, COPPER, listOf("1909")),
        Disc(420f, 600f, 140f, COPPER, listOf("1955")),
        Disc(900f, 600f, 150f, COPPER, listOf("")),
    )

    private fun openGroup(camera: Boolean = false, granted: Boolean = false) {
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera)
        if (granted) shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("Group scan: many coins in one photo").performClick()
    }

    private fun awaitResult() = rule.waitUntil(120_000) { !g.busy && g.result != null }

    private fun scanFromGallery() {
        openGroup()
        rule.onNodeWithText("Gallery").performClick()
        rule.pickFile(groupPhoto())
        awaitResult()
    }

    private fun scrollTo(text: String) = rule.scrollToText(text)

    @After
    fun noFrame() { System.clearProperty(ImageCapture.FRAME_PROPERTY) }

    @Test
    fun picksAPhotoAndShowsProgressThenTheDatesAndHits() {
        openGroup()
        rule.onNodeWithText("Gallery").performClick()
        rule.pickFile(groupPhoto())
        rule.awaitText("Reading dates across the photo")
        awaitResult()
        rule.onNodeWithContentDescription("Group photo").assertIsDisplayed()
        rule.onNodeWithText("Hits: pull these coins and check them").assertIsDisplayed()
        val r = g.result!!
        assertEquals(setOf(1909, 1943, 1955), r.dates.map { it.year }.toSet())
        assertTrue(r.outlinesUsed)
        assertEquals(4, r.circles.size)
        assertTrue(r.hits.single { it.year == 1909 }.reasons.any { it.kind == HitKind.KEY })
        scrollTo("1943")
    }

    @Test
    fun shootsWithTheCamera() {
        System.setProperty(ImageCapture.FRAME_PROPERTY, groupPhoto().path)
        openGroup(camera = true, granted = true)
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Shoot")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Shoot").performClick()
        awaitResult()
        assertEquals(setOf(1909, 1943, 1955), g.result!!.dates.map { it.year }.toSet())
    }

    @Test
    fun withoutCameraPermissionPromptsAndStillTakesTheGallery() {
        openGroup(camera = true)
        rule.onNodeWithText("Allow camera").assertIsDisplayed()
        rule.onNodeWithText("Gallery").performClick()
        rule.pickFile(groupPhoto())
        awaitResult()
        rule.onNodeWithContentDescription("Group photo").assertIsDisplayed()
    }

    @Test
    fun tappingADateSelectsIt() {
        scanFromGallery()
        val first = g.result!!.hits.first()
        rule.onNodeWithText("#1  ${first.label}").performScrollTo().performClick()
        rule.runOnIdle { assertEquals(first, g.selected) }
    }

    @Test
    fun givesAnUnreadCoinItsDateAndClearsIt() {
        scanFromGallery()
        val unread = g.result!!.unreadCircles.single()
        rule.onNodeWithContentDescription("Group photo")
            .performTouchInput { click(Offset(width * 900f / 1200f, height * 600f / 800f)) }
        rule.onNodeWithText("Year").performTextInput("1914")
        rule.onNodeWithText("Mint mark (blank if none)").performTextInput("D")
        rule.onNodeWithText("Set date").performClick()
        rule.runOnIdle {
            val d = g.result!!.dates.single { it.circle == unread }
            assertTrue(d.manual && d.label == "1914-D")
            assertTrue(d.reasons.any { it.kind == HitKind.KEY })
        }
        scrollTo("Edit date")
        rule.onNodeWithText("Edit date").performClick()
        rule.onNodeWithText("Clear date").performClick()
        rule.runOnIdle { assertTrue(g.result!!.dates.none { it.circle == unread }) }
    }

    @Test
    fun changingHitSettingsRecomputesTheHits() {
        scanFromGallery()
        assertTrue(g.result!!.dates.any { d -> d.reasons.any { it.kind == HitKind.WHEAT } })
        rule.onNodeWithText("Settings").performScrollTo().performClick()
        rule.onNodeWithText("Wheat cents").performClick()
        rule.onNodeWithText("Done").performClick()
        rule.runOnIdle {
            assertFalse(rule.vm.hitSettings.wheat)
            assertTrue(g.result!!.dates.none { d -> d.reasons.any { it.kind == HitKind.WHEAT } })
        }
    }

    @Test
    fun filtersTheRows() {
        scanFromGallery()
        val plain = g.rows.first { !it.isHit }
        scrollTo("Coins (4)")
        rule.onNodeWithText("Hits").performClick()
        rule.runOnIdle {
            assertTrue(rule.onAllNodes(hasText("${plain.n}. ${plain.title}")).fetchSemanticsNodes().isEmpty())
        }
        scrollTo("Coins (4)")
        rule.onNodeWithText("All").performClick()
        scrollTo("${plain.n}. ${plain.title}")
    }

    @Test
    fun confirmsAndCorrectsACoin() {
        scanFromGallery()
        val row = g.rows.first { it.year == 1943 && !it.confirmed }
        val key = rule.vm.rowKey(row)
        val inRow = hasAnyAncestor(hasText("${row.n}. ${row.title}", substring = true))
        scrollTo("${row.n}. ${row.title}")
        rule.onNode(hasText("Confirm") and inRow).performClick()
        val confirmed = rule.runOnIdle { g.rows.first { rule.vm.rowKey(it) == key } }
        assertTrue(confirmed.confirmed)
        val inConfirmed = hasAnyAncestor(hasText("${confirmed.n}. ${confirmed.title}", substring = true))
        rule.onNode(hasText("Correct") and inConfirmed).performClick()
        rule.onNode(hasText("nickel") and inConfirmed).performClick()
        rule.runOnIdle { assertEquals("nickel", g.rows.first { rule.vm.rowKey(it) == key }.bodyId) }
    }

    @Test
    fun addsTheRowsToTheCollection() {
        rule.emptyCollection()
        scanFromGallery()
        val addable = g.rows.count { it.canBulkAdd }
        assertTrue(addable > 0)
        scrollTo("Add $addable to collection")
        rule.onNodeWithText("Add $addable to collection").performClick()
        rule.onNodeWithText("Added $addable to the collection.").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("$addable coin${if (addable == 1) "" else "s"} saved").assertIsDisplayed()
    }

    @Test
    fun exportsTheCsv() {
        scanFromGallery()
        scrollTo("Export")
        rule.onNodeWithText("Export").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dalrono.coinvalue.fileprovider", uri.authority)
        val file = File(File(rule.vm.getApplication<android.app.Application>().cacheDir, "exports"), uri.lastPathSegment!!)
        assertTrue(file.readText().contains("1943"))
    }

    @Test
    fun opensACloseUpScanOfAFoundDate() {
        scanFromGallery()
        val hit = g.result!!.hits.first()
        scrollTo("#1  ${hit.label}")
        rule.onAllNodes(hasText("Close-up scan"))[0].performScrollTo().performClick()
        rule.onNodeWithText("From the group scan: ${hit.label}").assertIsDisplayed()
        rule.runOnIdle { assertEquals(hit.year.toString(), rule.vm.scan.yearText) }
    }
}
