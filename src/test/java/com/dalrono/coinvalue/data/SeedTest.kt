/*
 * Loads the seed through the Android asset path under Robolectric and checks that its files agree
 * with one another: each id one asset names must exist where it points, each priced item covers
 * exactly the grade tiers, and every US year since 1909 has a series. Some lookups, such as grade,
 * tier, denom and Metal.of, are called with their results unused, so those lines only check that
 * the calls complete for each id.
 */
package com.dalrono.coinvalue.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SeedTest {
    @Test
    fun thePackagedAssetsLoadAndEveryReferenceResolves() {
        val seed = Seed.load(RuntimeEnvironment.getApplication())
        val series = seed.allSeries.map { it.id }.toSet()
        val denoms = seed.denominations.map { it.id }.toSet()
        val errors = seed.errors.map { it.id }.toSet()
        val tiers = seed.grades.tiers.map { it.id }.toSet()

        assertTrue(denoms.containsAll(listOf("cent", "nickel", "dime", "quarter", "half", "dollar", "three_cent", "twenty_cent", "commemorative")))
        assertEquals(listOf("mass_ne", "mass_willow", "mass_oak", "mass_pine"), seed.colonialSeries.map { it.id })
        assertTrue(series.containsAll(listOf("cent_wheat", "nickel_jefferson", "half_kennedy", "dollar_eisenhower")))
        assertTrue("mid" in tiers)
        seed.grade("VG-8")
        seed.grades.grades.forEach { seed.tier(it.tier) }

        for (d in seed.denominations) d.errorProxy?.let { seed.denom(it.denom) }
        for (s in seed.allSeries) {
            // A series must price exactly the tiers the grades define, no more and no fewer; the
            // series id is the failure message.
            assertEquals(s.id, tiers, s.base.keys)
            s.silverBase?.let { assertEquals(s.id, tiers, it.keys) }
            // Key dates must price every tier too, and their mint must be one the series lists.
            s.keyDates.forEach { assertEquals(s.id, tiers, it.values.keys); assertTrue(it.mint in s.mints) }
            s.mints.forEach { assertTrue(s.id + " " + it, seed.mint(it) != null) }
            if (s.silver != null) assertTrue(s.id, seed.meta.silverNote.isNotBlank())
            // Where to look for the mint mark, every year of a series struck at several mints.
            if (s.mints.size > 1) for (y in s.yearStart..s.yearEnd) assertTrue("${s.id} $y", s.mintMarkSides.any { y in it.from..it.to })
        }
        // Every year a US coin since 1909 shows finds its series (no quarters were dated 1931, no dollars 1936-70).
        for (d in listOf("cent", "nickel", "dime", "quarter", "half", "dollar")) for (y in 1909..2025) {
            if ((d == "quarter" && y == 1931) || (d == "dollar" && y in 1936..1970)) continue
            // The range is inclusive of 2025; one series or more for a year passes, so overlapping
            // series are allowed.
            assertTrue("$d $y", seed.seriesForYear(d, y).isNotEmpty())
        }
        for (v in seed.varieties) {
            // A variety must name a known series and error, and price every tier like a series
            // does.
            assertTrue(v.seriesId in series); assertTrue(v.errorId in errors); assertEquals(tiers, v.values.keys)
        }
        for (e in seed.errors) {
            (e.denominations ?: e.ranges.keys.toList()).forEach { assertTrue(e.id, it in denoms) }
            // Range keys are checked on their own as well, because the line above skips them
            // whenever denominations is set.
            e.ranges.keys.forEach { assertTrue(e.id, it in denoms) }
            e.seriesIds?.forEach { assertTrue(e.id, it in series) }
            e.lookalikeIds.forEach { assertTrue(e.id, seed.lookalike(it) != null) }
        }
        val kinds = setOf("struck_through", "off_center", "missing_clad", "missing_edge", "broadstrike", "lamination", "die_chip",
            "cud", "rpm", "mule", "blank", "die_clash", "die_crack", "brockage", "multiple", "clipped", "wrong_planchet",
            "rotated", "die_cap", "doubled")
        // The illustrations must match this set exactly: each kind is used by some error, and no
        // error uses another.
        assertEquals(kinds, seed.errors.map { it.illustration }.toSet())
        seed.lookalikes.flatMap { it.mistakenFor }.forEach { assertTrue(it in errors) }
        for (p in seed.ocrHints.phrases) {
            // A phrase that names a series must name one of its own denomination.
            assertTrue(p.denom in denoms); p.series?.let { assertEquals(p.denom, seed.denomOfSeries(it).id) }
        }
        assertTrue(seed.ocrHints.placeNames.denom in denoms)
        seed.groupScan.notes.forEach { n -> n.denom?.let { assertTrue(it in denoms) } }
        // Each coin body must name known series, and Metal.of is called for every metal in its
        // fixed colours and its year-dependent mixes.
        for (b in seed.coinSpecs.bodies) {
            b.series.forEach { assertTrue(b.id + " " + it, it in series) }
            (b.colors.keys + b.colorsByYear.flatMap { it.mix.keys }).forEach { Metal.of(it) }
        }
    }
}
