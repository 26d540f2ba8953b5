package com.garritec.kit

// 렌즈에 맞춘 글 다듬기.
object Lens {

    // 렌즈 한 줄에 드는 글자 수
    const val WIDTH = 24

    // n자까지 자르고, 잘렸으면 …을 붙인다.
    fun clip(text: String, n: Int): String = if (text.length <= n) text else text.take(n - 1) + "…"

    // 빈칸에서 끊어 렌즈 폭에 맞는 줄들로 나눈다. 빈칸 없이 긴 낱말은 폭에서 자른다.
    fun wrap(text: String): List<String> {
        val lines = mutableListOf<String>()
        var line = ""
        for (word in text.trim().split(Regex("\\s+")).flatMap { it.chunked(WIDTH) }) {
            if (line.isNotEmpty() && line.length + 1 + word.length > WIDTH) {
                lines += line
                line = word
            } else line = if (line.isEmpty()) word else "$line $word"
        }
        if (line.isNotEmpty()) lines += line
        return lines
    }
}
