package com.garritec.kit

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.garritec.recall.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Base64
import kotlin.concurrent.thread

// 모델에게 묻는다: OpenAI 꼴의 chat completions 서버에 글과 사진을 보내고 답을 받는다.
// 답이나 실패는 물음마다 한 번, 주 스레드로 온다. cancel() 뒤에는 오지 않는다.
class Mind(private val ctx: Context) {

    interface To {
        fun done(whole: String)
        fun failed(reason: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private var era = 0

    // maxTokens: 답이 쓸 수 있는 토큰 수, timeoutTenths: 그만둘 때까지의 시간(0.1초 단위).
    // wireless: 여기서는 모든 물음이 기기의 한 망으로 가므로 받기만 하고 쓰지 않는다.
    fun ask(system: String, ask: String, pics: ByteArray? = null, maxTokens: Int, timeoutTenths: Int,
            wireless: Boolean = false, answer: To) {
        val mine = era
        var over = false
        fun end(then: () -> Unit) { if (!over && era == mine) { over = true; then() } }
        val late = Runnable { end { answer.failed(LATE) } }
        main.postDelayed(late, timeoutTenths * 100L)

        val user = JSONArray().put(JSONObject().put("type", "text").put("text", ask))
        if (pics != null) user.put(JSONObject().put("type", "image_url").put("image_url",
            JSONObject().put("url", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(pics))))
        val body = JSONObject()
            .put("model", ctx.getString(R.string.model_name))
            .put("max_tokens", maxTokens)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", user)))
            .toString()
        val url = URL(ctx.getString(R.string.model_url))

        thread(isDaemon = true) {
            val reply: () -> Unit = try {
                val c = url.openConnection() as HttpURLConnection
                c.connectTimeout = timeoutTenths * 100
                c.readTimeout = timeoutTenths * 100
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
                if (c.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${c.responseCode}")
                val whole = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                    .getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
                ({ answer.done(whole) })
            } catch (e: SocketTimeoutException) {
                ({ answer.failed(LATE) })
            } catch (e: IOException) {
                ({ answer.failed("모델 서버에 닿지 못했습니다") })
            } catch (e: Exception) {
                ({ answer.failed("모델의 답을 읽지 못했습니다") })
            }
            main.post { main.removeCallbacks(late); end(reply) }
        }
    }

    fun cancel() { era++ }

    private companion object {
        const val LATE = "모델의 답이 늦어 그만두었습니다"
    }
}
