/*
 * Checks the data-layer rules against the packaged seed JSON read straight from src/main/assets,
 * with no Android runtime: price estimates, hit rules, OCR parsing and series resolution,
 * size-and-colour identification, group-scan rows with CSV and text export, and the CIELAB
 * conversion. Expected numbers come from the seed values, so editing a JSON asset can break an
 * assertion here with no code change.
 */
package com.dalrono.coinvalue.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, over the packaged seed data. */
class DataRulesTest {
    /**
     * The path is relative to the working directory, so the test must run from the module root, as
     * Gradle runs unit tests; the ten files are passed in the order fromStrings takes them.
     */
    private val seed = File("src/main/assets").let { dir ->
        fun read(n: String) = File(dir, n).readText()
        Seed.fromStrings(read("meta.json"), read("denominations.json"), read("mints.json"), read("grades.json"),
            read("errors.json"), read("varieties.json"), read("lookalikes.json"), read("ocr_hints.json"),
            read("group_scan.json"), read("coin_specs.json"))
    }
    private val ider = CoinIdentifier(seed)
    /**
     * Default settings; the hit test switches single flags with copy to watch each reason come and
     * go.
     */
    private val all = HitSettings()

    private fun input(denom: String, series: String, year: Int, mint: String, grade: String = "VG-8",
                      key: String? = null, variety: String? = null, errors: List<String> = emptyList()) =
        CoinInput(denom, series, year, mint, grade, key, variety, errors)

    @Test
    fun estimatesFollowGradeTiersKeyDatesSilverAndErrors() {
        val low = Estimator.estimate(seed, input("cent", "cent_wheat", 1950, "D"))
        val high = Estimator.estimate(seed, input("cent", "cent_wheat", 1950, "D", "MS-65"))
        assertTrue(high.base.low > low.base.low)

        val key = Estimator.estimate(seed, input("cent", "cent_wheat", 1909, "S", key = "1909-S VDB"))
        assertEquals("Key date: 1909-S VDB", key.base.label)
        assertEquals(700.0, key.base.low, 0.0)

        val silver = Estimator.estimate(seed, input("quarter", "quarter_washington", 1964, "D"))
        assertTrue(silver.base.label.endsWith("(silver)"))
        assertTrue(seed.meta.silverNote in silver.notes)
        val clad = Estimator.estimate(seed, input("quarter", "quarter_washington", 1965, "P"))
        assertTrue(seed.meta.silverNote !in clad.notes)

        // VG-8 is in the low tier, whose error factor is 0.6: doubled die on a cent is $20–300.
        val err = Estimator.estimate(seed, input("cent", "cent_wheat", 1950, "D", errors = listOf("doubled")))
        // 0.6 × $20 gives the $12 low end.
        assertEquals(12.0, err.premiums.single().low, 1e-9)
        // Three cents price errors as dimes × 1.5.
        val proxied = Estimator.estimate(seed, input("three_cent", "three_cent_silver", 1852, "P", "XF-40", errors = listOf("doubled")))
        assertEquals(20 * 1.5 * 1.5, proxied.premiums.single().low, 1e-9)
        // A variety that is itself the error is not priced twice.
        val variety = Estimator.estimate(seed, input("cent", "cent_wheat", 1955, "P", variety = "cent_1955_ddo", errors = listOf("doubled")))
        assertTrue(variety.premiums.isEmpty())
    }

    @Test
    fun hitRulesFollowTheSettings() {
        fun kinds(year: Int, mint: String?, denom: String?, s: HitSettings = all) =
            HitRules.reasons(seed, year, mint, denom, s, seed.groupScan).map { it.kind }.toSet()
        // A 1914-D cent is both a key date and a wheat cent, so both kinds appear; the next two
        // lines drop one each by its flag.
        assertEquals(setOf(HitKind.KEY, HitKind.WHEAT), kinds(1914, "D", "cent"))
        assertEquals(setOf(HitKind.WHEAT), kinds(1914, "D", "cent", all.copy(keys = false)))
        assertEquals(setOf(HitKind.KEY), kinds(1914, "D", "cent", all.copy(wheat = false)))
        assertEquals(setOf(HitKind.SEMI_KEY), kinds(1950, "D", "nickel"))
        assertEquals(setOf(HitKind.SILVER), kinds(1943, "P", "nickel"))
        assertEquals(emptySet<HitKind>(), kinds(1943, "P", "nickel", all.copy(silver = false)))
        assertEquals(setOf(HitKind.VARIETY, HitKind.WHEAT), kinds(1955, "P", "cent"))
        // A null mint still yields reasons, so these two kinds rest only on year and denomination.
        assertEquals(setOf(HitKind.NOTE, HitKind.WHEAT), kinds(1943, null, "cent"))
        assertEquals(setOf(HitKind.WHEAT), kinds(1943, null, "cent", all.copy(notes = false)))
        // With allPre1965 on, a 1960-D cent is flagged PRE1965 and nothing else.
        assertEquals(setOf(HitKind.PRE1965), kinds(1960, "D", "cent", all.copy(allPre1965 = true)))
        assertEquals(setOf(HitKind.COLONIAL), kinds(1652, null, null))
        assertEquals(emptySet<HitKind>(), kinds(1652, null, null, all.copy(colonial = false)))
        // Unknown denomination: the silver reasons fold into one line naming the candidates.
        val ask = HitRules.reasons(seed, 1958, null, null, all).filter { it.kind == HitKind.SILVER }
        assertEquals("1958: silver if it's a dime, quarter dollar or half dollar.", ask.single().text)
    }

    @Test
    fun ocrReadsYearMintAndDenominationAndTheResolverChecksThem() {
        val lines = listOf("LIBERTY", "IN GOD WE TRUST", "1964 D", "QUARTER DOLLAR").map { OcrLine(it, 0.9f, ScanSide.OBVERSE) }
        // The current year is passed in rather than read from the clock, so the parse does not
        // change with the date.
        val p = OcrParser.parse(lines, seed.ocrHints, 2026)
        assertEquals(1964, p.year!!.value)
        assertEquals("D", p.mint!!.value)
        // Denomination hints carry confidences; the strongest must point to quarter, from the
        // "QUARTER DOLLAR" line.
        assertEquals("quarter", p.hints.maxByOrNull { it.confidence }!!.denomId)
        val s = ScanResolver.suggest(seed, p)
        assertEquals("quarter_washington", s.seriesId)
        assertEquals("D", s.mint)
        // A misread (O for 0) still gives the year; a year no series covers gives no series.
        assertEquals(1909, OcrParser.parse(listOf(OcrLine("19O9")), seed.ocrHints, 2026).year?.value)
        assertNull(ScanResolver.suggest(seed, OcrParser.parse(listOf(OcrLine("1800")), seed.ocrHints, 2026)).seriesId)
    }

    @Test
    fun identifiesBySizeAndColour() {
        val copper = ColorFeature(55.0, 22.0, 24.0, 1.0)
        val grey = ColorFeature(60.0, 0.0, 4.0, 1.0)
        // A cent and a quarter side by side: 19.05 mm and 24.26 mm.
        val ids = ider.identify(listOf(CoinObs(95.25, copper), CoinObs(121.3, grey)))
        assertEquals("cent", ids[0].answer)
        assertEquals("quarter", ids[1].answer)
        // The same sizes without colour: a dime and a nickel are as likely by ratio, so colour decides the cent.
        assertEquals("cent", ider.identify(listOf(CoinObs(0.0, copper))).single().top.bodyId)
        // With neither a size nor a colour there is nothing to rank by, so the bucket is UNKNOWN.
        assertEquals(IdBucket.UNKNOWN, ider.identify(listOf(CoinObs(0.0))).single().bucket)
    }

    @Test
    fun groupAnalysisBuildsRowsAndExports() {
        // Each word box is 80 px wide at y 100–130; the two sit 500 px apart and must come back as
        // two dates.
        fun obs(text: String, x: Float) = TextObs(text, Box(x, 100f, x + 80f, 130f, 30f), 0.95f)
        val r = GroupScanner.analyze(seed, listOf(obs("1909", 100f), obs("1987", 600f)), all, 2026)
        assertEquals(listOf(1909, 1987), r.dates.map { it.year }.sorted())
        assertTrue(r.dates.single { it.year == 1909 }.isHit)
        val rows = CoinList.build(seed, ider, r, emptyList(), emptyList(), emptyMap(), all, emptyList())
        assertEquals(2, rows.size)
        val csv = CoinList.toCsv(seed, ider, rows).lines()
        // The header is csv[1], after one leading line, so coin rows start at csv[2].
        assertTrue(csv[1].startsWith("n,denomination,series,year,mint"))
        assertEquals(2, csv.drop(2).count { it.isNotBlank() })
        assertTrue(csv.any { it.contains(",1909,") })
        val text = CoinList.toText(seed, rows)
        assertTrue(text.startsWith("Coins in this photo (2)"))
        assertTrue(text.contains(seed.meta.disclaimer))
    }

    @Test
    fun labIsCielabD65() {
        // White carries a full alpha byte and red a clear one, so these checks also show that only
        // the RGB bytes are read; white must map to L 100 with a and b at 0.
        val white = Lab.fromRgb(0xFFFFFFFF.toInt())
        assertEquals(100.0, white[0], 0.01); assertEquals(0.0, white[1], 0.01); assertEquals(0.0, white[2], 0.01)
        val red = Lab.fromRgb(0x00FF0000)
        // Pure sRGB red under D65 is about L 53.24, a 80.09, b 67.20.
        assertEquals(53.24, red[0], 0.05); assertEquals(80.09, red[1], 0.05); assertEquals(67.20, red[2], 0.05)
        // Linearising undoes the sRGB gamma: 0x80 is 128/255 ≈ 0.502, and ((0.502 + 0.055) /
        // 1.055)^2.4 ≈ 0.2158.
        assertEquals(0.2158, Lab.linear(0x808080)[0], 1e-3)
    }
}
