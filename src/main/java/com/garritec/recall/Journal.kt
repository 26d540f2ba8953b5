package com.garritec.recall

import java.util.Calendar
import java.util.TimeZone

// 시간을 물어도 받아주는, 기록만 있는 기억. 단락 기록 형식과 적는 말·묻는 말, 모든 것은 한곳에서 만든다.
object Journal {

    data class Entry(
        val from: Long,
        val to: Long,
        val text: String,
        val lat: Double? = null,
        val lon: Double? = null,
    )

    // 10분 안에 닮은 말이 이어지면 한 단락으로 잇는다.
    const val JOIN_MS = 10 * 60_000L
    const val MAX = 3_000

    val SYSTEM = "너는 안경 카메라가 방금 찍은 사진을, 나중에 그 사람이 찾아볼 수 있게 한 줄로 적는다. 꼴: 어디인지 | 눈에 띄는 물건과 그 자리 | 읽히는 글자. 예: 부엌 식탁 | 식탁 위에 열쇠와 검은 지갑, 의자에 회색 가방 | 달력 '12월'. 물건은 잃어버리기 쉬운 작은 것(열쇠, 지갑, 안경, 리모컨, 충전기, 약, 우산)부터 적고, 무엇의 위·옆·안에 있는지 적는다. 가게나 건물이면 간판의 이름을 그대로 적는다. 사람은 '사람 둘' 처럼 수만 적고 생김새, 옷차림, 이름은 적지 않는다. 카드 번호, 비밀번호, 주민등록번호, 계좌 번호처럼 보이는 숫자와 화면 속 메시지의 내용은 적지 않는다. 칠십 자를 넘기지 않는다. 흐리거나 어두워서 알 수 없으면 '없음' 이라고만 답한다."

    // 사진과 함께 보내는 요청 말.
    const val ASK = "지금 보이는 것을 적어 줘."

    const val ANSWER_SYSTEM = "너는 안경이 적어 둔 기록만 보고 답한다. 기록에 없는 것은 지어내지 않고 '기록에 없습니다' 라고 답한다. 같은 물건이 여러 번 나오면 가장 나중 기록을 따른다. 답은 한두 문장으로 짧게, 언제인지는 말하지 않는다(시각은 따로 보여 준다). 맨 끝에 근거로 삼은 기록의 번호 하나를 [3] 처럼 붙인다."

    const val DAY_SYSTEM = "너는 안경이 오늘 적어 둔 기록만 보고 하루를 돌아본다. 기록에 없는 것은 지어내지 않는다. 꼭 세 줄로 쓴다. 첫 줄은 오늘 어디서 무엇을 했는지, 둘째 줄은 눈에 띈 것, 셋째 줄은 잊지 말아야 할 것(없으면 '없음'). 줄마다 서른 자 안팎. 머리 번호, 꾸밈 기호, 다른 말을 쓰지 않는다."

    // 숫자가 일곱 자 이상 든 조각은 지운다.
    fun scrub(s: String) = s.replace(Regex("\\d[\\d -]*\\d"))
    { m -> if (m.value.count { it.isDigit() } >= 7) "" else m.value }

    // 적은 말을 한 줄만 거두어 다듬는다. 너무 짧거나 쓸 수 없는 답이면 넘긴다.
    fun line(reply: String): String? {
        val t = reply.trim().lines().firstOrNull { it.isNotBlank() }?.trim()?.trim('"', '\'', '“', '”', '`')
            ?.trimEnd('.', '。') ?: return null
        if (t.length < 4 || t.replace(" ", "").startsWith("없음")) return null
        return scrub(t.replace(Regex("\\s+"), " ")).take(120)
    }

    // 글자 쌍이 닮은 두 말은 같은 단락이다. 자모보다 듬성한, 한국말 비슷함의 눈금.
    private fun grams(s: String): Set<String> {
        val c = s.filter { it.isLetterOrDigit() }
        if (c.length < 2) return setOf(c)
        return (0 until c.length - 1).map { c.substring(it, it + 2) }.toSet()
    }

    fun alike(a: String, b: String): Boolean {
        val ga = grams(a); val gb = grams(b)
        if (ga.isEmpty() || gb.isEmpty()) return false
        val shared = ga.count { it in gb }
        return shared.toDouble() / minOf(ga.size, gb.size) >= 0.7
    }

    // 새 말 하나를 단락에 붙이거나 새 단락으로 연다. 같은 단락은 적은 글이 더 긴 쪽을 남긴다.
    fun add(all: List<Entry>, text: String, now: Long, lat: Double? = null, lon: Double? = null): List<Entry> {
        val p = all.lastOrNull()
        return if (p != null && now - p.to <= JOIN_MS && alike(p.text, text))
            all.dropLast(1) + p.copy(to = now, text = if (text.length > p.text.length) text else p.text)
        else (all + Entry(now, now, text, lat, lon)).takeLast(MAX)
    }

    // keepDays일이 지난 기록은 버린다.
    fun expire(all: List<Entry>, now: Long, keepDays: Int): List<Entry> =
        all.filter { now - it.to <= keepDays * 86_400_000L }

    // since 이후에 적힌 기록을 지우고, 그 전의 기록만 남긴다.
    fun forget(all: List<Entry>, since: Long): List<Entry> =
        all.filter { it.to < since }

    fun write(all: List<Entry>): String = all.joinToString("\n") { e ->
        listOf(
            e.from, e.to,
            e.lat?.let { "%.5f".format(it) } ?: "",
            e.lon?.let { "%.5f".format(it) } ?: "",
            e.text.replace('\t', ' ').replace('\n', ' ')
        ).joinToString("\t")
    }

    fun read(s: String?): List<Entry> = (s ?: "").split('\n').mapNotNull { ln ->
        val p = ln.split('\t')
        if (p.size < 5 || p[4].isBlank()) return@mapNotNull null
        Entry(p[0].toLongOrNull() ?: return@mapNotNull null,
              p[1].toLongOrNull() ?: return@mapNotNull null,
              p[4], p[2].toDoubleOrNull(), p[3].toDoubleOrNull())
    }

    // ── 묻기 짜기: 낱말로 집고, 시간을 말로 풀고, 답을 내리고 고른다 ──

    private val STOP = setOf(
        "어디", "어디서", "어딨지", "어딨어",
        "뒀지", "두었지", "놨지", "놓았지", "봤지", "있지",
        "있어", "있었지", "있나", "있을까", "했지",
        "찾아줘", "찾아", "찾아봐", "찾기", "찾아줄래", "알려줘", "말해줘", "보여줘",
        "언제", "무엇", "뭐였지", "뭐야", "무슨",
        "누구", "어떻게", "얼마나", "몇시", "아까", "지금",
        "그거", "이거", "저거",
    )
    private val ONE = setOf("약", "폰", "차", "돈", "책", "컵", "펜", "옷", "빵")
    // 낱말 끝에 붙는 꾸밈. 처음 맞는 하나를 떼되, 두 자 이상은 남긴다.
    private val TAILS = listOf(
        "에서는", "으로는", "에서", "으로", "이랑", "한테", "에게", "까지", "부터",
        "은", "는", "이", "가", "을", "를", "에", "의", "도", "로",
    )

    fun words(q: String): List<String> =
        q.split(Regex("\\s+"))
            .map { it.trim { c -> !c.isLetterOrDigit() } }
            .filter { it.isNotEmpty() }
            .map { w ->
                val tail = TAILS.firstOrNull { w.length > it.length + 1 && w.endsWith(it) }
                if (tail != null) w.dropLast(tail.length) else w
            }
            .filter { it !in STOP && (it.length >= 2 || it in ONE) }
            .distinct()

    // 묻는 말과 닿은 기록(낱말이 겹치는 것) n줄을 모으고, 가까운 기록 recent줄을 덧붙인다.
    // 적힌 기록이 60줄 이하면 줄이지 않고 그대로 낸다.
    fun pick(all: List<Entry>, q: String, n: Int = 30, recent: Int = 12): List<Entry> {
        if (all.size <= 60) return all
        val ws = words(q)
        val hit = all.filter { e -> ws.any { e.text.contains(it) } }.takeLast(n)
        return (hit + all.takeLast(recent)).distinct().sortedBy { it.to }
    }

    // ms 시각을 zone의 달력으로.
    private fun cal(ms: Long, zone: TimeZone) = Calendar.getInstance(zone).apply { timeInMillis = ms }

    fun clock(ms: Long, zone: TimeZone): String {
        val c = cal(ms, zone)
        val h = c.get(Calendar.HOUR_OF_DAY)
        val m = c.get(Calendar.MINUTE)
        val t = if (h < 12) "오전 " else "오후 "
        return "$t${if (h % 12 == 0) 12 else h % 12}${":%02d".format(m)}"
    }

    // 두 시각의 날짜 차이. 둘 다 정오로 맞춰 센다.
    private fun dayGap(ms: Long, now: Long, zone: TimeZone): Int {
        val a = cal(ms, zone)
        val b = cal(now, zone)
        arrayOf(a, b).forEach { it.apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) } }
        return Math.round((b.timeInMillis - a.timeInMillis) / 86_400_000.0).toInt()
    }

    private fun day(ms: Long, now: Long, zone: TimeZone): String = when (dayGap(ms, now, zone)) {
        0 -> "오늘"
        1 -> "어제"
        2 -> "그제"
        else -> cal(ms, zone).let { "${it.get(Calendar.MONTH) + 1}월 ${it.get(Calendar.DAY_OF_MONTH)}일" }
    }

    fun ago(ms: Long, now: Long, zone: TimeZone): String = (now - ms).let { d ->
        when {
            d < 90_000L -> "방금"
            d < 60 * 60_000L -> "${d / 60_000}분 전"
            dayGap(ms, now, zone) == 0 -> "${d / 3_600_000}시간 전"
            else -> day(ms, now, zone)
        }
    }

    // 날과 시각을 말로 풀어 적는다.
    fun whenSay(ms: Long, now: Long, zone: TimeZone) =
        "${day(ms, now, zone)} ${clock(ms, zone)}"

    // 지금 시각과 번호 붙인 기록, 그리고 물음을 한 글로 묶는다.
    fun question(q: String, picked: List<Entry>, now: Long, zone: TimeZone): String = buildString {
        append("지금: ").append(whenSay(now, now, zone)).append("\n기록:\n")
        picked.forEachIndexed { i, e ->
            append('[').append(i + 1).append("] ")
               .append(whenSay(e.to, now, zone)).append(" · ").append(e.text).append('\n')
        }
        append("물음: ").append(q.trim())
    }

    data class Answer(val text: String, val cite: Entry?, val missing: Boolean)

    // 답을 다듬고, 근거로 가리킨 기록과 답이 없는지를 함께 돌려준다.
    fun answer(reply: String, picked: List<Entry>): Answer {
        val hit = Regex("\\[(\\d+)]").findAll(reply).lastOrNull()
        val text = Regex("\\[\\d+]").replace(reply, "")
            .replace(Regex("\\s+"), " ").trim()
        val missing = text.replace(" ", "").contains("기록에없습니다")
        val cite = if (missing || hit == null) null
            else hit.groupValues[1].toIntOrNull()?.let { picked.getOrNull(it - 1) }
        return Answer(text.ifEmpty { "답을 받지 못했습니다" }, cite, missing || text.isEmpty())
    }

    // 오늘 0시 이후에 걸친 기록만.
    fun today(all: List<Entry>, now: Long, zone: TimeZone): List<Entry> {
        val start = cal(now, zone).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        return all.filter { it.to >= start && it.from <= now }
    }

    // 돌아보기 질문. 기록이 max보다 많으면 시간 순으로 고르게 솎아 앞과 뒤를 다 본다.
    fun dayAsk(entries: List<Entry>, zone: TimeZone, max: Int = 60): String {
        val use = if (entries.size > max) (0 until max).map { entries[it * entries.size / max] } else entries
        return "오늘의 기록(시각 순):\n" + use.joinToString("\n") { "${clock(it.from, zone)} ${it.text}" } +
            "\n\n오늘 하루를 세 줄로."
    }

    // 하루 요약의 앞 세 줄을 다듬어 자른다.
    fun dayLines(reply: String?): List<String> = (reply ?: "").lines()
        .map { it.trim().replace(Regex("^([-*•·]|\\d+[.)])\\s*"), "").trim().trim('"', '\'') }
        .filter { it.isNotEmpty() }
        .take(3).map { if (it.length > 44) it.take(43) + "…" else it }

    // 물음의 낱말들을 이어 스무 자까지 찾을 대상으로 삼는다.
    fun target(q: String): String = words(q).joinToString(" ").take(20)

    // 물건을 찾는 물음인가?
    fun wantsFind(q: String): Boolean {
        val s = q.replace(" ", "")
        return s.contains("찾아줘") || s.contains("찾아봐") || s.contains("찾아줄래")
    }

    // 기록을 최근 것부터 날짜별로 묶는다. 검색어가 있으면 그 말이 든 기록만 모은다.
    fun days(all: List<Entry>, now: Long, zone: TimeZone, q: String = ""): List<Pair<String, List<Entry>>> {
        val s = q.trim()
        val groups = LinkedHashMap<String, MutableList<Entry>>()
        for (e in all.reversed()) {
            if (s.isEmpty() || e.text.contains(s)) {
                groups.getOrPut(day(e.to, now, zone)) { mutableListOf() }.add(e)
            }
        }
        return groups.map { it.key to it.value }
    }
}
