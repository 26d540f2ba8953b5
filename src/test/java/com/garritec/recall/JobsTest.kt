package com.garritec.recall

import android.Manifest
import android.content.pm.PackageManager
import android.media.ToneGenerator
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// Each job from the program's start: MainActivity and Watch with the real kit, Robolectric's
// shadows as the devices, and a model server in the test.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Glasses.LensCamera::class])
class JobsTest {

    private val asked = mutableListOf<JSONObject>()
    private var answer: (JSONObject) -> String = { "부엌 식탁 | 식탁 위에 열쇠" }
    private lateinit var model: ModelServer
    private lateinit var g: Glasses
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        g = Glasses()
        model = ModelServer(URL(g.app.getString(R.string.model_url)).port) { asked += it; answer(it) }
    }

    @After
    fun tearDown() = model.stop()

    private fun seed(vararg e: Journal.Entry) = File(g.app.filesDir, "journal.tsv").writeText(Journal.write(e.toList()))

    private fun line(minutesAgo: Long, text: String, seen: Long = 0) =
        Journal.Entry(now - minutesAgo * 60_000 - seen, now - minutesAgo * 60_000, text, 37.5, 127.0)

    private fun system(r: JSONObject) = r.getJSONArray("messages").getJSONObject(0).getString("content")

    private fun menu(item: Int) {
        g.hold()
        repeat(item) { g.next() }
        g.tap()
    }

    @Test
    fun startShowsHomeAsksForTheCameraAndRunsWatch() {
        shadowOf(g.app).denyPermissions(Manifest.permission.CAMERA)
        seed(line(5, "현관 | 신발장 위에 우산"))
        g.launch()
        val asking = shadowOf(g.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asking.requestedPermissions[0])
        assertFalse(Watch.on)
        shadowOf(g.app).grantPermissions(Manifest.permission.CAMERA)
        g.activity.onRequestPermissionsResult(asking.requestCode, asking.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        g.settle()
        assertTrue(Watch.on)
        val s = g.screen()
        assertTrue(s[0], s[0].startsWith("◆ 기억"))
        assertEquals("1줄 · 탭하고 물어보세요", s[1])
        assertEquals("5분 전 · ${Journal.clock(now - 300_000, java.util.TimeZone.getDefault())}\n  현관 | 신발장 위에 우산", s[2])
        assertEquals("탭: 묻기 · 쓸기: 지난 기록 · 길게: 멈춤", s[4])
    }

    @Test
    fun watchNotesWhatIsSeenWithThePlaceAndJoinsALikeLine() {
        g.at(37.5665, 126.978)
        g.launch()
        g.see("kitchen")
        g.wait(1.0)
        assertEquals(Journal.SYSTEM, system(asked.single()))
        assertEquals(1, Mem.all.size)
        assertEquals(37.5665, Mem.all[0].lat!!, 1e-9)
        answer = { "부엌 식탁 | 식탁 위에 열쇠와 검은 지갑" }
        g.see("kitchen, later")
        g.wait(7.0)
        assertEquals(2, asked.size)
        assertEquals("부엌 식탁 | 식탁 위에 열쇠와 검은 지갑", Mem.all.single().text)
        assertTrue(File(g.app.filesDir, "journal.tsv").readText().contains("\t37.56650\t126.97800\t부엌 식탁"))
    }

    @Test
    fun askAnswersWithTheCitedLineItsTimeAndPlaceAndSpeaks() {
        seed(line(30, "거실 | 소파 위에 리모컨"), line(5, "부엌 식탁 | 식탁 위에 열쇠"))
        g.at(37.5, 127.0)
        g.launch()
        answer = { "식탁 위에 있습니다 [2]" }
        g.tap()
        assertEquals("◆ 기억 · 듣는 중", g.screen()[0])
        g.say("열쇠 어디 뒀지?")
        assertTrue(text(asked.single()).endsWith("물음: 열쇠 어디 뒀지?"))
        val s = g.screen()
        assertEquals("식탁 위에 있습니다", s[1])
        assertTrue(s[2], s[2].startsWith("근거 · ") && s[2].endsWith("부엌 식탁 | 식탁 위에 열쇠\n이 근처에서 봄"))
        assertEquals("5분 전", s[3])
        assertEquals("식탁 위에 있습니다 5분 전.", g.spoken().last())
        g.prev()
        assertTrue(g.screen()[0].startsWith("◆ 기록 2/2"))
    }

    @Test
    fun findBeepsShowsTheArrowSpeaksAndNotesASighting() {
        g.launch()
        answer = { if (system(it).startsWith("너는 사진에서 '리모컨'")) "있음|왼쪽 아래|소파 쿠션 사이" else "없음" }
        g.tap()
        g.say("리모컨 찾아줘")
        assertEquals("◆ 찾는 중 · 리모컨", g.screen()[0])
        g.see("living room")
        g.wait(1.5)
        val s = g.screen()
        assertEquals("▲ 찾았습니다 · 리모컨", s[0])
        assertEquals("↙", s[3])
        assertEquals("리모컨 보임, 왼쪽 아래, 소파 쿠션 사이", g.spoken().last())
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().last().type())
        assertEquals("찾음: 리모컨, 소파 쿠션 사이", Mem.all.last().text)
        g.tap()
        assertNull(Mem.findTarget)
        assertTrue(g.screen()[0].startsWith("◆ 기억"))
    }

    @Test
    fun findTicksWhenNotSeenAndNextLooksAgain() {
        g.launch()
        answer = { "없음" }
        g.tap()
        g.say("안경 찾아줘")
        g.see("desk")
        g.wait(1.5)
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().last().type())
        assertNull(Mem.findSeen)
        answer = { "있음|가운데|책상 위" }
        g.wait(1.25)
        assertEquals("바로 앞", g.screen()[1])
        val looks = asked.size
        g.wait(3.0)
        assertEquals(looks, asked.size)
        g.next()
        g.wait(1.5)
        assertEquals(looks + 1, asked.size)
    }

    @Test
    fun aFindAnswerForAnOldTargetIsDropped() {
        g.launch()
        g.tap()
        g.say("열쇠 찾아줘")
        answer = { Mem.findTarget = "지갑"; "있음|위|선반" }
        g.see("hall")
        g.wait(1.5)
        assertNull(Mem.findSeen)
        assertEquals(0, Mem.findLooks)
        assertTrue(Mem.all.isEmpty())
    }

    @Test
    fun browsePagesFromTheNewestAndStopsAtTheEnds() {
        seed(line(50, "현관 | 우산"), line(20, "거실 | 소파 위에 리모컨", seen = 150_000))
        g.launch()
        g.next()
        assertTrue(g.screen()[0].startsWith("◆ 기록 2/2"))
        assertEquals("거실 | 소파 위에 리모컨\n2분 동안 봄", g.screen()[2])
        g.next()
        assertTrue(g.screen()[0].startsWith("◆ 기록 2/2"))
        g.prev()
        g.prev()
        assertEquals("현관 | 우산", g.screen()[2])
        assertTrue(g.screen()[0].startsWith("◆ 기록 1/2"))
    }

    @Test
    fun holdMenuPausesForgetsKeepsAndWipes() {
        seed(line(2 * 1440, "그제 | 책"), line(30, "거실 | 리모컨"), line(2, "부엌 | 열쇠"))
        g.launch()
        menu(0)
        assertTrue(Mem.paused)
        assertFalse(Watch.on)
        assertEquals("길게: 이어 보기", g.screen()[4])
        menu(0)
        assertTrue(Watch.on)
        menu(3)
        assertEquals(listOf("그제 | 책", "거실 | 리모컨"), Mem.all.map { it.text })
        menu(5)
        assertEquals(7, Mem.keepDays)
        menu(5)
        assertEquals(1, Mem.keepDays)
        assertEquals(listOf("거실 | 리모컨"), Mem.all.map { it.text })
        g.hold()
        g.back()
        assertEquals("지난 10분을 지웠습니다", g.screen()[1])
        menu(4)
        assertTrue(Mem.all.isEmpty())
    }

    @Test
    fun dayReviewShowsThreeLinesAndTapCloses() {
        seed(line(0, "사무실 | 모니터 옆에 안경"), line(0, "카페 | 간판 '달빛'"))
        g.launch()
        answer = { "- 사무실에서 일했다\n2. 카페 '달빛'에 갔다\n* 열쇠는 부엌에" }
        menu(2)
        assertEquals("오늘 하루를 세 줄로.", text(asked.single()).lines().last())
        assertEquals(listOf("◆ 기억 · 오늘 하루 · 2줄에서", "사무실에서 일했다", "카페 '달빛'에 갔다\n열쇠는 부엌에"),
            g.screen().take(3))
        g.tap()
        assertEquals("2줄 · 탭하고 물어보세요", g.screen()[1])
    }

    @Test
    fun aDayWithNoLinesSaysSo() {
        g.launch()
        menu(2)
        assertEquals("오늘 적어 둔 것이 아직 없습니다", g.screen()[1])
        assertTrue(asked.isEmpty())
    }

    @Test
    fun phonePageListsFindsAsksAndRefusesWithoutTheKey() {
        seed(line(5, "부엌 | 식탁 위에 열쇠"), line(3, "거실 | 리모컨"))
        g.launch()
        menu(6)
        val url = g.screen()[4]
        assertTrue(url, url.matches(Regex("http://[0-9.]+:8730/\\?k=\\w+")))
        val key = url.substringAfter("k=")
        val page = get("http://127.0.0.1:8730/?k=$key&q=%EC%97%B4%EC%87%A0")
        assertTrue(page.contains("<small>1</small></h1>") && page.contains("식탁 위에 열쇠") && !page.contains("리모컨"))
        assertEquals("403", get("http://127.0.0.1:8730/").substringBefore(' '))
        answer = { "식탁 위에 있습니다 [1]" }
        val c = URL("http://127.0.0.1:8730/ask").openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        c.doOutput = true
        c.outputStream.use { it.write("k=$key&q=%EC%97%B4%EC%87%A0+%EC%96%B4%EB%94%94".toByteArray()) }
        assertEquals(303, c.responseCode)
        g.settle()
        assertEquals("식탁 위에 있습니다", g.screen()[1])
        g.back()
        menu(6)
        assertEquals("탭: 묻기 · 쓸기: 지난 기록 · 길게: 멈춤", g.screen()[4])
    }

    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        return if (c.responseCode == 200) c.inputStream.reader().readText() else "${c.responseCode} "
    }

    @Test
    fun backLeavesEachStageAndOnHomeLeavesTheApp() {
        seed(line(5, "부엌 | 열쇠"))
        g.launch()
        g.next()
        g.back()
        val home = g.screen()
        for (go in listOf({ g.tap() }, { g.tap(); g.say("열쇠 어디") }, { g.next() }, { g.hold() },
                          { g.tap(); g.say("지갑 찾아줘") })) {
            go()
            g.back()
            assertEquals(home, g.screen())
        }
        assertNull(Mem.findTarget)
        g.tap()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(g.heard("열쇠 어디"))
        assertEquals("기록을 뒤지는 중…", g.screen()[1])
        g.back()
        assertEquals(home, g.screen())
        assertFalse(g.activity.isFinishing)
        g.back()
        assertTrue(g.activity.isFinishing)
    }

    @Test
    fun linesAndSettingsSurviveARestartAndExpiredLinesGoOnLoad() {
        seed(line(5 * 1440, "오래된 줄"), line(5, "부엌 | 열쇠"))
        g.launch()
        assertEquals(listOf("부엌 | 열쇠"), Mem.all.map { it.text })
        menu(0)
        menu(5)
        g.restart()
        assertTrue(Mem.paused)
        assertEquals(7, Mem.keepDays)
        assertFalse(Watch.on)
        assertEquals(listOf("부엌 | 열쇠"), Mem.all.map { it.text })
        assertEquals("멈춤", g.screen()[0].substringAfter("· "))
    }

    @Test
    fun askWithNoLinesBlankSpeechOrNoRecognizer() {
        g.launch()
        g.tap()
        g.say("열쇠 어디 뒀지?")
        assertEquals("아직 적어 둔 것이 없습니다", g.screen()[1])
        assertTrue(asked.isEmpty())
        g.next()
        assertEquals("◆ 찾는 중 · 열쇠", g.screen()[0])
        g.tap()
        g.tap()
        g.say(" ")
        assertEquals("아무 말도 못 들었습니다", g.screen()[1])
        shadowOf(g.app.packageManager).removeResolveInfosForIntent(
            android.content.Intent(android.speech.RecognitionService.SERVICE_INTERFACE), "speech")
        g.tap()
        assertTrue(g.screen()[1].startsWith("받아 적기가 없습니다"))
    }

    @Test
    fun failedNotesBackOffAndShowOnHome() {
        g.launch()
        answer = { "없음" }
        g.see("dark hall")
        g.wait(1.0)
        assertTrue(Mem.all.isEmpty())
        answer = { throw IllegalStateException("down") }
        g.see("porch")
        g.wait(6.0)
        val failed = asked.size
        assertEquals("모델 서버에 닿지 못했습니다", g.screen()[1])
        g.see("garden")
        g.wait(9.0)
        assertEquals(failed, asked.size)
        g.wait(2.0)
        assertTrue(asked.size > failed)
    }
}
