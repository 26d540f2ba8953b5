package com.garritec.kit

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera

// 뒤쪽 카메라: 미리보기 틀마다 밝기와 작은 지문을 건네고, 부르면 JPEG 한 장을 찍는다.
@Suppress("DEPRECATION")
class Eye(ctx: Context) {

    // sig: 8×8 칸의 평균 밝기(0–255), luma: 틀 전체의 평균 밝기
    class Frame(val sig: IntArray, val luma: Double)

    private var cam: Camera? = null

    fun start(frame: (Frame) -> Unit, taken: () -> Unit,
              onOpen: () -> Unit = {}, onError: (String) -> Unit = {}) {
        stop()
        val c = try { Camera.open() } catch (e: RuntimeException) { return taken() }
            ?: return onError("뒤쪽 카메라가 없습니다")
        cam = c
        try {
            val size = c.parameters.previewSize
            c.setErrorCallback { error, _ ->
                stop()
                if (error == Camera.CAMERA_ERROR_EVICTED) taken() else onError("카메라가 멈췄습니다 ($error)")
            }
            c.setPreviewTexture(SurfaceTexture(0))
            c.setPreviewCallback { data, _ -> if (data != null) frame(read(data, size.width, size.height)) }
            c.startPreview()
        } catch (e: Exception) {
            stop()
            return onError("카메라를 켜지 못했습니다")
        }
        onOpen()
    }

    // 틀의 Y 평면(앞의 w×h 바이트)을 8×8 칸으로 나누어 잰다.
    private fun read(data: ByteArray, w: Int, h: Int): Frame {
        val sums = LongArray(GRID * GRID)
        val counts = IntArray(GRID * GRID)
        for (y in 0 until h) {
            val row = y * GRID / h * GRID
            for (x in 0 until w) {
                val cell = row + x * GRID / w
                sums[cell] += (data[y * w + x].toInt() and 0xFF).toLong()
                counts[cell]++
            }
        }
        return Frame(IntArray(sums.size) { (sums[it] / counts[it]).toInt() }, sums.sum().toDouble() / (w * h))
    }

    // 한 장 찍는다. 찍은 뒤에도 미리보기는 이어진다.
    fun shot(done: (ByteArray) -> Unit, failed: () -> Unit) {
        val c = cam ?: return failed()
        try {
            c.takePicture(null, null) { jpeg, camera ->
                runCatching { camera.startPreview() }
                if (jpeg != null) done(jpeg) else failed()
            }
        } catch (e: RuntimeException) {
            failed()
        }
    }

    fun stop() {
        val c = cam ?: return
        cam = null
        runCatching { c.setPreviewCallback(null); c.stopPreview(); c.release() }
    }

    private companion object {
        const val GRID = 8
    }
}
