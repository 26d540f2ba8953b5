package com.garritec.kit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

// 말을 글로: 한 마디를 듣고, 듣는 중의 글과 마지막 글, 또는 안 된 까닭을 건넨다.
class Ears(private val ctx: Context) {

    interface To {
        fun hearing(said: String)
        fun heard(said: String)
        fun failed(reason: String)
    }

    val available: Boolean get() = SpeechRecognizer.isRecognitionAvailable(ctx)

    private var recognizer: SpeechRecognizer? = null

    fun once(lang: String, to: To) {
        stop()
        val r = SpeechRecognizer.createSpeechRecognizer(ctx)
        recognizer = r
        r.setRecognitionListener(object : RecognitionListener {
            fun best(b: Bundle?) = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""

            override fun onPartialResults(b: Bundle?) { if (recognizer === r) to.hearing(best(b)) }
            override fun onResults(b: Bundle?) { if (recognizer === r) { stop(); to.heard(best(b)) } }
            override fun onError(code: Int) { if (recognizer === r) { stop(); to.failed(reason(code)) } }
            override fun onReadyForSpeech(b: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(db: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(type: Int, b: Bundle?) {}
        })
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
    }

    // 듣기를 그친다. 그 뒤로는 아무것도 건네지 않는다.
    fun stop() {
        recognizer?.destroy()
        recognizer = null
    }

    private fun reason(code: Int) = when (code) {
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "알아듣지 못했습니다"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "마이크 권한이 없습니다"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "받아 적기가 망에 닿지 못했습니다"
        else -> "받아 적지 못했습니다 ($code)"
    }
}
