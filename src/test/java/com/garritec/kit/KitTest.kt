package com.garritec.kit

import android.os.Looper
import android.speech.SpeechRecognizer
import com.garritec.recall.Glasses
import com.garritec.recall.ModelServer
import com.garritec.recall.R
import com.garritec.recall.picture
import com.garritec.recall.text
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

// The kit's devices and servers under Robolectric's shadows.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Glasses.LensCamera::class])
class KitTest {

    private val g = Glasses()
    private val got = mutableListOf<String>()

    @Test
    fun eyeMeasuresTheFramesLumaAndCells() {
        var frame: Eye.Frame? = null
        Eye(g.app).start({ frame = it }, {})
        g.frame { cell -> if (cell % 8 < 4) 20 else 220 }
        assertEquals(120.0, frame!!.luma, 1e-9)
        assertEquals(List(8) { listOf(20, 20, 20, 20, 220, 220, 220, 220) }.flatten(), frame!!.sig.toList())
    }

    @Test
    fun earsPassPartialFinalAndFailedAndNothingAfterStop() {
        val ears = Ears(g.app)
        val to = object : Ears.To {
            override fun hearing(said: String) { got += "~$said" }
            override fun heard(said: String) { got += said }
            override fun failed(reason: String) { got += "!$reason" }
        }
        fun latest() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        ears.once("ko-KR", to)
        latest().triggerOnPartialResults(g.heard("열쇠"))
        latest().triggerOnResults(g.heard("열쇠 어디"))
        ears.once("ko-KR", to)
        latest().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        ears.once("ko-KR", to)
        val last = latest()
        ears.stop()
        last.triggerOnResults(g.heard("늦은 말"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("~열쇠", "열쇠 어디", "!알아듣지 못했습니다"), got)
    }

    @Test
    fun mindAsksTheServerAndCallsBackOncePerAsk() {
        val port = URL(g.app.getString(R.string.model_url)).port
        var asked: JSONObject? = null
        val to = object : Mind.To {
            override fun done(whole: String) { got += whole }
            override fun failed(reason: String) { got += "!$reason" }
        }
        val mind = Mind(g.app)
        var server = ModelServer(port) { asked = it; "부엌에 있습니다 [1]" }
        mind.ask("기록만 보고 답한다", "열쇠 어디", byteArrayOf(1, 2, 3), 50, 20, answer = to)
        g.settle()
        assertEquals(listOf("부엌에 있습니다 [1]"), got)
        val messages = asked!!.getJSONArray("messages")
        assertEquals("기록만 보고 답한다", messages.getJSONObject(0).getString("content"))
        assertEquals("열쇠 어디", text(asked!!))
        assertArrayEquals(byteArrayOf(1, 2, 3), picture(asked!!))
        assertEquals(50, asked!!.getInt("max_tokens"))
        mind.ask("s", "q", maxTokens = 10, timeoutTenths = 20, answer = to)
        mind.cancel()
        g.settle()
        assertEquals(1, got.size)
        server.stop()
        mind.ask("s", "q", maxTokens = 10, timeoutTenths = 20, answer = to)
        g.settle()
        assertEquals("!모델 서버에 닿지 못했습니다", got.last())
        server = ModelServer(port) { Thread.sleep(1_500); "늦은 답" }
        mind.ask("s", "q", maxTokens = 10, timeoutTenths = 5, answer = to)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals("!모델의 답이 늦어 그만두었습니다", got.last())
        g.settle()
        assertEquals(3, got.size)
        server.stop()
    }

    @Test
    fun serveRefusesRequestsWithoutTheKeyAndDecodesTheForm() {
        var request: Serve.Request? = null
        val serve = Serve(8730, "key1") { request = it; Serve.Reply(303, "/?k=key1") }
        assertTrue(serve.start())
        assertFalse(Serve(8730, "key2") { Serve.Reply(200, "") }.start())
        fun open(path: String) = (URL("http://127.0.0.1:8730$path").openConnection() as HttpURLConnection)
            .apply { instanceFollowRedirects = false }
        assertEquals(403, open("/?q=1").responseCode)
        assertEquals(403, open("/?k=nope").responseCode)
        assertEquals(null, request)
        val post = open("/ask")
        post.doOutput = true
        post.outputStream.use { it.write("k=key1&q=%EC%97%B4%EC%87%A0+%EC%96%B4%EB%94%94%3F&x=a%2Bb".toByteArray()) }
        assertEquals(303, post.responseCode)
        assertEquals("/?k=key1", post.getHeaderField("Location"))
        assertEquals(listOf("POST", "/ask", "열쇠 어디?", "a+b"),
            listOf(request!!.method, request!!.path, request!!.form["q"], request!!.form["x"]))
        serve.stop()
    }
}
