package com.garritec.kit

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

// 글을 한국말 소리로. 엔진이 준비되기 전에 받은 말은 준비되면 한다.
class Voice(ctx: Context) : TextToSpeech.OnInitListener {

    private var ready = false
    private var waiting: String? = null
    private val tts = TextToSpeech(ctx, this)

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        if (ready) tts.language = Locale.KOREAN
        waiting?.let { if (ready) say(it) }
        waiting = null
    }

    // 하던 말을 끊고 이 말을 한다.
    fun say(text: String) {
        if (!ready) { waiting = text; return }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "voice")
    }

    fun shut() = tts.shutdown()
}
