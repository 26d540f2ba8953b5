/*
 * Runs a lens screen that turns what the glasses watch into text records, then answers spoken
 * questions from them, searches for objects with the camera, and pages through past records. A
 * `Stage` value decides what `tap`, `next`, `prev`, `back` and `draw` do, and every action ends by
 * setting a stage and redrawing. Speech from `Ears` goes through `take`, which either starts a
 * search or sends the records chosen by `Journal.pick` to `Mind` and shows and speaks the parsed
 * answer. Records, pause state and search state live in `Mem`, which calls back through `onChange`
 * only while the screen is resumed. `sync` keeps `Watch` running only when it is needed, and the
 * optional `Serve` page lets a phone browse the records and pass questions into the same `take`
 * path.
 */
package com.garritec.recall

import android.os.Bundle
import com.garritec.kit.Ears
import com.garritec.kit.Geo
import com.garritec.kit.Lens
import com.garritec.kit.LensActivity
import com.garritec.kit.Mind
import com.garritec.kit.Serve
import com.garritec.kit.Spot
import com.garritec.kit.Voice
import java.util.TimeZone

/** 안경이 본 것을 글로 적어 두고, 묻거나 찾을 때 꺼내 보는 화면. */
class MainActivity : LensActivity() {

    /**
     * These are assigned in `onCreate`, so no handler may run before it.
     */
    private lateinit var ears: Ears
    private lateinit var mind: Mind
    private lateinit var voice: Voice
    private lateinit var spot: Spot

    /** 화면 단계: 처음, 듣기, 생각, 답, 찾기, 지난 기록 보기. */
    private enum class Stage { HOME, HEAR, THINK, ANSWER, FIND, BROWSE }
    /**
     * The current stage selects the branch in every input handler and in `draw`.
     */
    private var stage = Stage.HOME

    /**
     * Set by `ask`. When true, `take` starts a search whatever was said, and the phone question
     * path clears it.
     */
    private var toFind = false
    private var question = ""
    private var answer: Journal.Answer? = null
    private var heard = ""
    private var note = ""
    /**
     * Index into `Mem.all`. `browse`, `next` and `prev` keep it between 0 and size−1, and `draw`
     * falls back to HOME if it no longer points at a record.
     */
    private var at = 0                 // 보는 중인 기록
    private var camera = true
    private var serve: Serve? = null
    /**
     * Makes the found sound play once per sighting. It is reset when a search starts and when
     * `next` clears the sighting.
     */
    private var saidSeen = false

    /**
     * Read fresh on every use, so a change of device zone shows up in the next time label.
     */
    private val zone: TimeZone
        get() = TimeZone.getDefault()

    /** 시작. */
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        ears = Ears(this)
        mind = Mind(this)
        voice = Voice(this)
        spot = Spot(this)
        Mem.load(this)
        // Redraws HOME every 20 s, so relative times such as `Journal.ago` stay current while
        // nothing else changes.
        every(20_000) { if (stage == Stage.HOME) redraw() }
        draw()
    }

    /** 돌아오면 기억의 변화를 받고 카메라 권한을 묻는다. */
    override fun onResume() {
        super.onResume()
        // The listener is attached only while resumed, and `onPause` removes it.
        Mem.onChange = { changed() }
        // The permission result is stored before `sync`, so the watcher starts or stops to match
        // it.
        need("android.permission.CAMERA") {
            camera = it
            sync()
            draw()
        }
    }

    private fun changed() {
        // 찾는 중에 처음 보이면 한 번 소리로 알린다.
        val s = Mem.findSeen
        // Speaks only while searching, only once a sighting exists, and only if it has not already
        // been spoken.
        if (stage == Stage.FIND && s != null && !saidSeen) {
            saidSeen = true
            voice.say(Find.say(Mem.findTarget ?: "", s))
        }
        redraw()
    }

    /** 두 눈: 기록할 때와 찾을 때만 켠다. */
    private fun sync() {
        // Example: camera granted, paused, target "리모컨" gives on = true, so searching overrides
        // pause. Paused with no target gives off.
        val on = camera && (!Mem.paused || Mem.findTarget != null)
        if (on && !Watch.on) Watch.start(this)
        else if (!on && Watch.on) Watch.stop(this)
    }

    override fun onPause() {
        // The listener is detached first, so saving or stopping cannot trigger a redraw of a
        // paused screen.
        Mem.onChange = null
        ears.stop()
        Mem.save(this)
        super.onPause()
    }

    override fun onDestroy() {
        voice.shut()
        serve?.stop()
        super.onDestroy()
    }

    // ── 듣기 → 생각 → 답 ──

    /** 말을 듣는다. 다 되면 갈 길을 나눈다(기억을 물을 것인가, 물건을 찾을 것인가). */
    private fun ask(find: Boolean = false) {
        toFind = find
        note = ""
        need("android.permission.RECORD_AUDIO") {
            // A denied microphone or missing recogniser returns to HOME with a hint and never
            // enters HEAR.
            if (!it || !ears.available) {
                note = "받아 적기가 없습니다. 두 번 톡 해서 '휴대폰에서 보기·묻기' 를 쓰세요"
                stage = Stage.HOME
                draw()
                return@need
            }
            stage = Stage.HEAR
            heard = ""
            draw()
            // `hearing` only shows partial text. `heard` and `failed` check for HEAR, so results
            // that arrive after a tap or back has left the stage are dropped.
            ears.once("ko-KR", object : Ears.To {
                override fun hearing(said: String) {
                    heard = said
                    redraw()
                }

                override fun heard(said: String) {
                    if (stage != Stage.HEAR) return
                    take(said)
                }

                override fun failed(reason: String) {
                    if (stage != Stage.HEAR) return
                    stage = Stage.HOME
                    note = reason
                    redraw()
                }
            })
        }
    }

    /** 들은 말로 갈 길을 나눈다. */
    private fun take(q: String) {
        // Listening is stopped before branching, so no further results reach this screen.
        ears.stop()
        if (q.isBlank()) {
            stage = Stage.HOME
            note = "아무 말도 못 들었습니다"
            redraw()
            return
        }
        question = q.trim()
        // A find request, either flagged or detected in the words, skips `Mind` and searches for
        // `Journal.target(q)`.
        if (toFind || Journal.wantsFind(q)) return find(Journal.target(q))

        // With no chosen records, a `missing` answer appears at once without a `Mind` call. That
        // also lets `next` offer a search.
        val pick = Journal.pick(Mem.all, q)
        if (pick.isEmpty()) {
            // 고를 기록이 없으면 묻지 않고 바로 답한다.
            answer = Journal.Answer("아직 적어 둔 것이 없습니다", null, missing = true)
            stage = Stage.ANSWER
            redraw()
            return
        }
        stage = Stage.THINK
        redraw()
        // `Journal.question` uses it with `zone` to describe the records relative to now.
        val now = System.currentTimeMillis()
        // The prompt asks for a trailing record number, and `Journal.answer(whole, pick)` turns
        // the reply into text plus the cited entry from `pick`.
        mind.ask(
            Journal.ANSWER_SYSTEM,
            Journal.question(q, pick, now, zone),
            maxTokens = 160, timeoutTenths = 260,
            answer = object : Mind.To {
                override fun done(whole: String) {
                    val a = Journal.answer(whole, pick)
                    answer = a
                    stage = Stage.ANSWER
                    // 답과 언제인지를 소리로 말한다.
                    voice.say(a.text + (a.cite?.let { " ${Journal.ago(it.to, System.currentTimeMillis(), zone)}." } ?: ""))
                    redraw()
                }

                override fun failed(reason: String) {
                    stage = Stage.HOME
                    note = reason
                    redraw()
                }
            },
        )
    }

    /** 찾기. */
    private fun find(target: String) {
        // A blank target or no camera permission returns to HOME with a note, and `Mem` search
        // state is left untouched.
        if (target.isBlank()) {
            stage = Stage.HOME
            note = "무엇을 찾을지 말해 주세요 — \"리모컨 찾아줘\""
            redraw()
            return
        }
        if (!camera) {
            stage = Stage.HOME
            note = "카메라 권한이 없어 찾을 수 없습니다"
            redraw()
            return
        }
        // Clears any old sighting and look count before FIND, then `sync` starts `Watch` even
        // while recording is paused.
        Mem.findTarget = target
        Mem.findSeen = null
        Mem.findLooks = 0
        saidSeen = false
        stage = Stage.FIND
        sync()
        // 무엇을 찾는지 소리로 알린다.
        voice.say("$target. 천천히 둘러보세요.")
        redraw()
    }

    /** 찾기를 마친다. */
    private fun endFind() {
        // Clearing the target lets `sync` stop `Watch` again if recording is paused.
        Mem.findTarget = null
        Mem.findSeen = null
        stage = Stage.HOME
        sync()
        redraw()
    }

    // ── 손 ──

    /** 톡: 지금 자리에서 물음. */
    override fun tap() {
        // THINK falls into `else`, so a tap is ignored while `Mind` works. Only `back` cancels it.
        when (stage) {
            Stage.HOME, Stage.ANSWER -> ask()
            Stage.HEAR -> {
                ears.stop()
                stage = Stage.HOME
                draw()
            }
            Stage.FIND -> endFind()
            Stage.BROWSE -> {
                stage = Stage.HOME
                draw()
            }
            else -> {}
        }
    }

    /** 앞으로: 기억 쪽으로 간다 — 지금 답 곁으로, 보는 중이면 다음 줄로. */
    override fun next() {
        when (stage) {
            Stage.HOME -> browse(null)
            Stage.ANSWER -> {
                val a = answer
                // A missing answer turns a forward swipe into a search for the question's target.
                // Otherwise it opens the records at the cited entry.
                if (a?.missing == true) find(Journal.target(question))
                else browse(a?.cite)
            }
            Stage.FIND -> {
                // 본 것을 지우고 다시 찾는다.
                if (Mem.findSeen != null) {
                    Mem.findSeen = null
                    saidSeen = false
                    redraw()
                }
            }
            Stage.BROWSE -> {
                // `next` moves toward the end of `Mem.all` and `prev` toward index 0. Both stop at
                // the ends rather than wrapping.
                if (at < Mem.all.size - 1) at++
                draw()
            }
            else -> {}
        }
    }

    /** 뒤로: 기억의 과거 쪽으로 되돌아간다. */
    override fun prev() {
        when (stage) {
            Stage.HOME -> browse(null)
            Stage.ANSWER -> browse(answer?.cite)
            Stage.BROWSE -> {
                if (at > 0) at--
                draw()
            }
            else -> {}
        }
    }

    /** 기억 보기. 붙잡을 것이 있으면 그 곁으로 간다(최근 곁이 아니라). */
    private fun browse(from: Journal.Entry?) {
        // With no records, nothing changes and nothing is redrawn.
        if (Mem.all.isEmpty()) return
        // Example: with 5 records and the cite at index 2, `at` becomes 2. If the cite is no
        // longer in `Mem.all`, `indexOf` returns −1 and `at` becomes 4.
        at = from?.let { Mem.all.indexOf(it).takeIf { i -> i >= 0 } } ?: Mem.all.size - 1
        stage = Stage.BROWSE
        draw()
    }

    /** 물러나기: 들을 것을 자르고, 찾기를 마치고, 기억으로 돌아올 뿐. */
    override fun back(): Boolean {
        when (stage) {
            // Only HOME leaves back unhandled. Every other stage consumes it.
            Stage.HOME -> return false
            Stage.FIND -> endFind()
            else -> {
                // Stops both listening and thinking, which covers HEAR and THINK with one branch.
                ears.stop()
                mind.cancel()
                stage = Stage.HOME
                draw()
            }
        }
        return true
    }

    /** 길게: 기억 위에 세운 도구들. */
    override fun hold() {
        // The menu is rebuilt on each hold, so labels show the current pause, size, keep period
        // and sharing state.
        val items = mutableListOf<Pair<String, () -> Unit>>()

        // Toggles pause, then `sync`, so the camera follows pause unless a search is running.
        items += (if (Mem.paused) "이어 보기" else "멈춤 (카메라까지 끕니다)") to {
            Mem.pause(this, !Mem.paused)
            sync()
            draw()
        }
        items += "지금 찾기 (말하기)" to { ask(find = true) }
        items += "오늘 하루 돌아보기" to { day() }
        // The search-by-question item appears only while an answer is on screen.
        if (question.isNotBlank() && stage == Stage.ANSWER) {
            items += "지금 찾기: ${Journal.target(question)}" to { find(Journal.target(question)) }
        }
        items += "방금 10분 본 것 지우기" to {
            // The cutoff is now minus 600,000 ms.
            Mem.forget(this, System.currentTimeMillis() - 10 * 60_000)
            note = "지난 10분을 지웠습니다"
            stage = Stage.HOME
            draw()
        }
        items += "모두 지우기 (${Mem.all.size}줄)" to {
            Mem.wipe(this)
            note = "모두 지웠습니다"
            stage = Stage.HOME
            draw()
        }
        // Cycles the keep period 1→3→7→1, and any other value goes to 1. The label and the action
        // repeat the same `when`, so they must change together.
        items += "기억하는 기간: ${Mem.keepDays}일 → ${
            when (Mem.keepDays) {
                1 -> 3
                3 -> 7
                else -> 1
            }
        }일" to {
            Mem.keep(this, when (Mem.keepDays) {
                1 -> 3
                3 -> 7
                else -> 1
            })
            draw()
        }
        items += (if (serve == null) "휴대폰에서 보기·묻기" else "휴대폰에서 보기 끄기") to {
            share()
        }
        tools("기억", items = items)
    }

    // ── 하루 ──

    /** 오늘 하루를 정리한다. */
    private fun day() {
        val all = Journal.today(Mem.all, System.currentTimeMillis(), zone)
        // The sheet reads `lines` and `failed` on each draw, and the `Mind` callbacks replace them
        // and redraw only while `busy` is true.
        var lines: List<String> = if (all.isEmpty()) listOf("오늘 적어 둔 것이 아직 없습니다") else emptyList()
        var failed = ""

        val sheet = object : Modal {
            override fun draw() {
                paint(
                    "◆ 기억 · 오늘 하루 · ${all.size}줄에서",
                    if (failed.isNotEmpty()) failed else lines.firstOrNull() ?: "돌아보는 중…",
                    lines.drop(1),
                    hint = "탭: 닫기",
                )
            }

            override fun tap() = close()
        }
        open(sheet)
        // With no records today, the sheet only shows its message and no `Mind` call is made.
        if (all.isEmpty()) return

        // This uses its own `Mind` instance, separate from the `mind` field that `take` uses and
        // `back` cancels.
        Mind(this).ask(
            Journal.DAY_SYSTEM,
            Journal.dayAsk(all, zone),
            pics = null, maxTokens = 200, timeoutTenths = 400,
            wireless = true, answer = object : Mind.To {
                override fun done(whole: String) {
                    // An empty parse still shows a line instead of the waiting text.
                    lines = Journal.dayLines(whole).ifEmpty { listOf("돌아볼 말을 받지 못했습니다") }
                    if (busy) sheet.draw()
                }

                override fun failed(reason: String) {
                    failed = reason
                    if (busy) sheet.draw()
                }
            },
        )
    }

    // ── 공유 ──

    /** 휴대폰에서 기록을 보고 물을 수 있는 작은 웹 자리를 켜거나 끈다. */
    private fun share() {
        // A second call stops the running host, clears it and returns, so `share` toggles.
        serve?.let {
            it.stop()
            serve = null
            draw()
            return
        }
        // A new key on each start. Every form, hidden field and redirect on the page carries it as
        // `k`.
        val key = Serve.key()
        val host = Serve(PORT, key) { r ->
            val now = System.currentTimeMillis()
            if (r.method == "POST" && r.path == "/ask") {
                // 물음을 받으면 GET 으로 돌려보낸다.
                val q = (r.form["q"] ?: "").trim().take(120)
                if (q.isNotEmpty()) ui.post {
                    if (stage == Stage.FIND) endFind()
                    toFind = false
                    take(q)
                }
                return@Serve Serve.Reply(303, "/?k=$key")
            }

            // The search word is capped at 40 characters and escaped when echoed into the input.
            val q = (r.query["q"] ?: "").trim().take(40)
            val b = StringBuilder()
            b.append("<form method=post action='/ask?k=$key'>")
                .append("<input name=q placeholder='안경에 물어보기 — 열쇠 어디 뒀지'>")
                .append("<button>안경에 묻기 (답은 렌즈에 뜹니다)</button></form>")
            b.append("<form method=get action='/'>")
                .append("<input type=hidden name=k value='$key'>")
                .append("<input name=q placeholder='기록에서 낱말 찾기' value=\"${Serve.esc(q)}\">")
                .append("<button>찾기</button></form>")

            val days = Journal.days(Mem.all, now, zone, q)
            if (days.isEmpty()) {
                b.append("<p><small>")
                    .append(if (q.isEmpty()) "아직 적어 둔 것이 없습니다." else "그 낱말이 든 줄이 없습니다.")
                    .append("</small></p>")
            }
            // 날짜별로 묶는다.
            for ((day, lines) in days) {
                b.append("<h1>").append(day).append(" <small>").append(lines.size).append("</small></h1><ul>")
                // Each day lists at most 400 entries, and entry text is escaped.
                for (e in lines.take(400)) {
                    b.append("<li><time>").append(Journal.clock(e.to, zone))
                        .append("</time> ").append(Serve.esc(e.text)).append("</li>")
                }
                b.append("</ul>")
            }
            Serve.Reply(200, Serve.page("Glim 기억 ${Mem.all.size}줄", b.toString()))
        }
        // If the port cannot be opened, `serve` stays null and the note names the port.
        if (!host.start()) {
            note = "자리($PORT)를 열지 못했습니다"
            draw()
            return
        }
        serve = host
        stage = Stage.HOME
        draw()
    }

    /** 지금 자리에서 기록한 곳까지의 거리와 방향. */
    private fun whereFrom(e: Journal.Entry): String {
        val lat = e.lat
        val lon = e.lon
        // Without stored coordinates or a current position, the result is "", and `draw` then adds
        // no line.
        if (lat == null || lon == null) return ""
        val here = spot.peek() ?: return ""
        val meters = Geo.meters(here.at, Geo.At(lat, lon))
        // Under 40 m counts as nearby. Otherwise 347 m rounds to "350m" and 1234 m prints as
        // "1.2km".
        if (meters < 40) return "이 근처에서 봄"
        val d = if (meters < 1000) "${Math.round(meters / 10) * 10}m" else "%.1fkm".format(meters / 1000)
        val dir = Geo.compass(Geo.bearing(here.at, Geo.At(lat, lon)))
        return "여기서 $d ${dir}쪽에서 봄"
    }

    // ── 그림 ──

    /** 그린다. */
    override fun draw() {
        val now = System.currentTimeMillis()
        // While sharing, the host URL replaces the HOME hint.
        val link = serve?.url()

        when (stage) {
            Stage.HOME -> {
                // Conditions are checked in order, so missing permission shows even when paused.
                val state = when {
                    !camera -> "카메라 권한 없음"
                    Mem.paused -> "멈춤"
                    Watch.on -> "보는 중 ●"
                    else -> "켜는 중"
                }
                val recent = mutableListOf<String>()
                // The three newest entries, most recent first, each as a time line plus text
                // clipped to 34.
                for (e in Mem.all.takeLast(3).reversed()) {
                    recent += "${Journal.ago(e.to, now, zone)} · ${Journal.clock(e.to, zone)}"
                    recent += "  ${Lens.clip(e.text, 34)}"
                }
                paint(
                    "◆ 기억 · $state",
                    note.ifEmpty { Mem.status.ifEmpty {
                        if (Mem.all.isEmpty()) "보는 대로 적어 둡니다" else "${Mem.all.size}줄 · 탭하고 물어보세요"
                    } },
                    recent.ifEmpty {
                        listOf(
                            "눈길이 머문 것만 한 줄씩 글로 적습니다.",
                            "사진은 남기지 않습니다.",
                            "",
                            "\"열쇠 어디 뒀지?\" · \"리모컨 찾아줘\"",
                        )
                    },
                    hint = link ?: if (Mem.paused) "길게: 이어 보기" else "탭: 묻기 · 쓸기: 지난 기록 · 길게: 멈춤",
                    alert = !camera || Mem.status.isNotEmpty() && note.isEmpty(),
                )
            }

            Stage.ANSWER -> {
                // With no stored answer, ANSWER draws nothing.
                val a = answer ?: return
                val then = a.cite
                val body = mutableListOf<String>()
                if (then != null) {
                    body += "근거 · ${Journal.whenSay(then.to, now, zone)}"
                    // Up to 3 wrapped lines of the cited entry, then the distance line when
                    // `whereFrom` gives one.
                    body += Lens.wrap(then.text).take(3)
                    whereFrom(then).takeIf { it.isNotEmpty() }?.let { body += it }
                }
                paint(
                    "◆ 기억 · \"${Lens.clip(question, 22)}\"",
                    a.text,
                    body,
                    hint = if (a.missing) "앞으로 쓸기: 지금 찾기 · 탭: 다시 묻기" else "쓸기: 앞뒤 기록 · 탭: 다시 묻기",
                    alert = a.missing,
                    fill = then?.let { Journal.ago(it.to, now, zone) } ?: "",
                )
            }

            Stage.HEAR -> paint(
                "◆ 기억 · 듣는 중",
                if (toFind) "무엇을 찾을까요?" else "무엇이 궁금한가요?",
                heard.ifEmpty {
                    if (toFind) "\"리모컨\" · \"안경\" · \"충전기\"" else
                        "\"내 열쇠 어디 뒀지?\"\n\"아까 그 가게 이름 뭐였지?\"\n\"리모컨 찾아줘\""
                },
                hint = "탭: 그만",
            )

            Stage.THINK -> paint(
                "◆ 기억",
                "기록을 뒤지는 중…",
                "\"$question\"",
                hint = "뒤로 가기: 그만",
            )

            Stage.FIND -> {
                val what = Mem.findTarget ?: ""
                val seen = Mem.findSeen
                if (seen != null) {
                    paint(
                        "▲ 찾았습니다 · $what",
                        if (seen.where == "가운데") "바로 앞" else seen.where,
                        seen.note,
                        hint = "탭: 닫기 · 앞으로 쓸기: 다른 곳 찾기",
                        fill = seen.arrow,
                        alert = true,
                    )
                } else {
                    paint(
                        "◆ 찾는 중 · $what",
                        Mem.status.ifEmpty { "천천히 둘러보세요" },
                        "고개가 멈출 때마다 한 장씩 봅니다.\n지금까지 ${Mem.findLooks}번 봤습니다.",
                        hint = "탭: 그만",
                    )
                }
            }

            Stage.BROWSE -> {
                // If a wipe or forget removed the entry, the screen returns to HOME and draws that
                // instead.
                val e = Mem.all.getOrNull(at) ?: run {
                    stage = Stage.HOME
                    return draw()
                }
                val what = mutableListOf<String>()
                what += Lens.wrap(e.text).take(5)
                // Integer minutes: 150,000 ms of viewing adds "2분 동안 봄", and 60,000 ms or less
                // adds nothing.
                if (e.to - e.from > 60_000) {
                    // 오래 본 장면은 본 시간을 붙인다.
                    what += "${(e.to - e.from) / 60_000}분 동안 봄"
                }
                paint(
                    "◆ 기록 ${at + 1}/${Mem.all.size} · ${Journal.whenSay(e.to, now, zone)}",
                    "",
                    what,
                    hint = "쓸기: 앞뒤 · 탭: 닫기",
                    fill = Journal.ago(e.to, now, zone),
                )
            }
        }
    }

    private companion object {
        /**
         * Port for the phone page, also shown in the failure note.
         */
        const val PORT = 8730
    }
}
