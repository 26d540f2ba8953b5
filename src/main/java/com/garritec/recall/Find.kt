package com.garritec.recall

// 사진에서 물건을 찾아 그 자리(아홉 칸 중 하나)와 짧은 메모를 돌려준다.
// 형식에 맞지 않는 답이면 아무것도 돌려주지 않는다.
object Find {

    const val ASK = "보여?"

    // 자리 이름 → 방향 표시
    private val ARROW = linkedMapOf(
        "왼쪽 위" to "↖", "오른쪽 위" to "↗", "왼쪽 아래" to "↙",
        "오른쪽 아래" to "↘", "가운데" to "●", "왼쪽" to "←",
        "오른쪽" to "→", "위" to "↑", "아래" to "↓"
    )

    // 보이는 경우에만 있음|자리|메모 한 줄로 답하게 하는 지시문.
    fun system(target: String) =
        "너는 사진에서 '$target' 을(를) 찾는다. 보이면 이 꼴로만 답한다: " +
            "있음|자리|무엇 옆이나 위에 있는지. " +
            "자리는 사진을 아홉 칸으로 나눈 것 중 하나: 왼쪽 위, 위, 오른쪽 위, " +
            "왼쪽, 가운데, 오른쪽, 왼쪽 아래, 아래, 오른쪽 아래. " +
            "예: 있음|왼쪽 아래|소파 쿠션 사이. " +
            "비슷하지만 다른 물건이면 있다고 하지 않는다. " +
            "안 보이면 '없음' 이라고만 답한다."

    data class Seen(val where: String, val arrow: String, val note: String)

    // 답의 첫 줄 → Seen. 형식이 안 맞으면 null.
    fun parse(reply: String): Seen? {
        val parts = reply.trim().lines().firstOrNull { it.isNotBlank() }?.trim()
            ?.split('|')?.map { it.trim().trim('"', '\'', '“', '”', '.') } ?: return null
        if (!parts[0].replace(" ", "").startsWith("있음")) return null
        val where = parts.getOrNull(1) ?: ""
        val key = where.replace(Regex("\\s+"), " ")
        val hit = ARROW.keys.firstOrNull { key.contains(it) || key.replace(" ", "")
            .contains(it.replace(" ", "")) } ?: "가운데"
        val arrow = ARROW[hit]!!
        val note = (parts.getOrNull(2) ?: "").take(40)
        return Seen(hit, arrow, note)
    }

    // 저장할 메모 — 방향 표시 없는 말.
    fun note(target: String, seen: Seen): String =
        buildString {
            append("찾음: ").append(target)
            if (seen.note.isNotEmpty()) append(", ").append(seen.note)
        }

    // 작은 자막 글귀(OSD)
    fun say(target: String, seen: Seen): String =
        buildString {
            append(target).append(" 보임, ")
            append(if (seen.where == "가운데") "바로 앞" else seen.where)
            if (seen.note.isNotEmpty()) append(", ").append(seen.note)
        }

    const val GAP_MS = 1200L
    const val STEADY_MS = 350L
}
