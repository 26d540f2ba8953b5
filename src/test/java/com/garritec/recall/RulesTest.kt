/*
 * Checks the pure rules behind the app's jobs, each test pinning exact outputs for sample inputs:
 * parsing model replies (Find, Journal), wording times in a given zone, deciding when a camera
 * frame is worth a picture (Gaze), plus the shared Geo and Lens helpers. Gaze states are immutable
 * values threaded through feed and shot calls, so each case builds on an earlier state.
 */
package com.garritec.recall

import com.garritec.kit.Geo
import com.garritec.kit.Lens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

// The rules that the jobs rest on.
class RulesTest {

    private val seoul = TimeZone.getTimeZone("Asia/Seoul")
    /**
     * clear() zeroes seconds and milliseconds, so each instant lands on a whole minute of a
     * December day in Seoul, whatever the machine's zone.
     */
    private fun at(day: Int, h: Int, m: Int = 0) =
        Calendar.getInstance(seoul).apply { clear(); set(2026, Calendar.DECEMBER, day, h, m) }.timeInMillis

    @Test
    fun findParsesASightingItsArrowAndRefusesOtherReplies() {
        // Only the first line counts; fields split on | are trimmed and the last field loses its
        // full stop.
        assertEquals(Find.Seen("왼쪽 아래", "↙", "소파 쿠션 사이"), Find.parse("있음 | 왼쪽 아래 | 소파 쿠션 사이.\n덧붙임"))
        assertEquals("↘", Find.parse("있음|오른쪽아래|선반")!!.arrow)
        assertEquals("↑", Find.parse("있음|위")!!.arrow)
        // An unknown direction falls back to the centre mark with an empty place.
        assertEquals(Find.Seen("가운데", "●", ""), Find.parse("있음|어딘가"))
        assertNull(Find.parse("없음"))
        assertNull(Find.parse("리모컨이 보입니다"))
    }

    @Test
    fun journalReadsBackWhatItWrites() {
        // The first entry's text holds the field separator and coordinates, while the second uses
        // defaults; both must come back equal.
        val x = listOf(Journal.Entry(1, 2, "부엌 | 열쇠", 37.56651, 126.97801), Journal.Entry(3, 4, "거실"))
        assertEquals(x, Journal.read(Journal.write(x)))
    }

    @Test
    fun wordsTargetAndWantsFindTellAQuestionFromAFindRequest() {
        assertEquals(listOf("열쇠"), Journal.words("내 열쇠를 어디에 뒀지?"))
        assertEquals(listOf("약", "가방"), Journal.words("약 가방에 있나"))
        assertFalse(Journal.wantsFind("열쇠 어디 뒀지?"))
        assertTrue(Journal.wantsFind("리모컨 찾아 줘"))
        assertEquals("리모컨", Journal.target("리모컨 찾아 줘"))
    }

    @Test
    fun answerTakesTheLastCitationAndFlagsMissing() {
        val picked = listOf(Journal.Entry(1, 1, "거실"), Journal.Entry(2, 2, "부엌"))
        // Citations are stripped and lines joined by a space; the last cited number picks the
        // entry, counting from 1.
        assertEquals(Journal.Answer("식탁 위에 있습니다.", picked[1], false), Journal.answer("식탁 위에 [1]\n있습니다. [2]", picked))
        assertEquals(Journal.Answer("기록에 없습니다.", null, true), Journal.answer("기록에 없습니다. [1]", picked))
        // A reply that is only a citation becomes the fallback text, flagged missing.
        assertTrue(Journal.answer(" [2] ", picked).let { it.missing && it.text == "답을 받지 못했습니다" })
    }

    @Test
    fun clockAgoAndDaySayTimesInTheZone() {
        val now = at(18, 15, 30)
        assertEquals("오전 9:05", Journal.clock(at(18, 9, 5), seoul))
        assertEquals("오전 12:00", Journal.clock(at(18, 0), seoul))
        assertEquals("오후 3:30", Journal.clock(now, seoul))
        // Three hours thirty minutes reads as three hours; a day more than two back gives month
        // and day.
        assertEquals(listOf("방금", "5분 전", "3시간 전", "어제", "그제", "12월 1일"),
            listOf(now - 60_000, now - 300_000, at(18, 12, 0), at(17, 23), at(16, 8), at(1, 8))
                .map { Journal.ago(it, now, seoul) })
        assertEquals("어제 오후 11:00", Journal.whenSay(at(17, 23), now, seoul))
    }

    @Test
    fun lineTidiesTheReplyAndScrubsLongNumbers() {
        assertEquals("부엌 식탁 | 열쇠", Journal.line("\"부엌  식탁 | 열쇠.\"\n둘째 줄"))
        // Digit groups of a long number are removed, leaving their spaces; a short number such as
        // 12 stays.
        assertEquals("카드  옆에 달력 12월", Journal.line("카드 1234 5678-9012 옆에 달력 12월"))
        assertNull(Journal.line("없음."))
        assertNull(Journal.line("  "))
    }

    @Test
    fun gazeIsDueOnlyWhenBrightSteadyNotTooSoonUnderTheCapAndChanged() {
        val sig = IntArray(64) { 100 }
        // Two samples 700 ms apart at one yaw make the head count as steady at t.
        fun still(st: Gaze.State, yaw: Double, t: Long) = Gaze.feed(Gaze.feed(st, yaw, 0.0, t - 700), yaw, 0.0, t)
        val first = still(Gaze.State(), 0.0, 1_000)
        assertTrue(Gaze.due(first, sig, 100.0, 1_000))
        assertFalse(Gaze.due(first, sig, 10.0, 1_000))
        // A 30° turn 100 ms earlier leaves the head unsteady.
        assertFalse(Gaze.due(Gaze.feed(first, 30.0, 0.0, 1_200), sig, 100.0, 1_300))
        val shot = Gaze.shot(first, sig, 1_000)
        // Four seconds after a shot nothing is due, even for a different frame.
        assertFalse(Gaze.due(still(shot, 0.0, 5_000), IntArray(64) { it }, 100.0, 5_000))
        val later = still(shot, 0.0, 10_000)
        assertFalse(Gaze.due(later, IntArray(64) { 130 }, 100.0, 10_000))
        // A uniform brightening is no change, but one half darker and the other brighter is.
        assertTrue(Gaze.due(later, IntArray(64) { if (it < 32) 60 else 140 }, 100.0, 10_000))
        assertTrue(Gaze.due(still(shot, 20.0, 10_000), sig, 100.0, 10_000))
        // 120 s after the shot the same frame is due again.
        assertTrue(Gaze.due(still(shot, 0.0, 121_000), sig, 100.0, 121_000))
        assertFalse(Gaze.due(later.copy(hourCount = Gaze.PER_HOUR), IntArray(64) { it }, 100.0, 10_000))
    }

    @Test
    fun geoMeasuresDistanceBearingCompassAndTurns() {
        assertEquals(325_000.0, Geo.meters(Geo.At(37.5665, 126.978), Geo.At(35.1796, 129.0756)), 5_000.0)
        assertEquals(90.0, Geo.bearing(Geo.At(0.0, 0.0), Geo.At(0.0, 1.0)), 1e-9)
        assertEquals(180.0, Geo.bearing(Geo.At(1.0, 0.0), Geo.At(0.0, 0.0)), 1e-9)
        // Each probe sits 10° past a multiple of 45, so 370° wraps back to north.
        assertEquals(listOf("북", "북동", "동", "남동", "남", "남서", "서", "북서", "북"),
            (0..8).map { Geo.compass(it * 45.0 + 10) })
        assertEquals(20.0, Geo.delta(170.0, -170.0), 1e-9)
        assertEquals(-20.0, Geo.delta(-170.0, 170.0), 1e-9)
    }

    @Test
    fun lensClipsAndWrapsAtItsWidth() {
        assertEquals("가나다", Lens.clip("가나다", 3))
        assertEquals("가나…", Lens.clip("가나다라", 3))
        // Words join up to 24 characters a line; a 26-character run splits into 24 and 2.
        assertEquals(listOf("가".repeat(20) + " 나다", "라마", "x".repeat(24), "xx"),
            Lens.wrap("가".repeat(20) + " 나다 라마 " + "x".repeat(26)))
    }
}
