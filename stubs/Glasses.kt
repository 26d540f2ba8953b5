/*
 * Stand-in for the glasses and for Android, which host the app: under Robolectric, its shadows
 * stand in for the touchpad, camera, head sensor, microphone, speaker and location. Glasses sets
 * the device up as the app expects, launches MainActivity, creates and destroys Watch as Android
 * would when the app starts or stops it, and turns what a wearer does into the events that the
 * glasses send. The console (Console.kt) and the job tests drive the app through it.
 */
package com.garritec.recall

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Random
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@Suppress("DEPRECATION")
class Glasses {

    // The camera as the lens app sees it: stills are JPEGs whose comment is the scene's caption.
    @Implements(Camera::class)
    class LensCamera : ShadowCamera() {
        @field:RealObject lateinit var real: Camera

        @Implementation
        override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
            super.setPreviewCallback(cb)
            live = if (cb != null) real else null
        }

        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?,
                                 jpeg: Camera.PictureCallback?) {
            jpeg?.onPictureTaken(still(scene), real)
        }
    }

    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var lens: ActivityController<MainActivity>
    private var watch: ServiceController<Watch>? = null
    private var tts: TextToSpeech? = null
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var yaw = 0.0

    init {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "speech.Service" } })
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        scene = ""
        live = null
        reboot()
    }

    // What a reboot clears: the app's process state.
    private fun reboot() {
        ReflectionHelpers.setField(Mem, "loaded", false)
        ReflectionHelpers.setField(Mem, "savedAt", 0L)
        ReflectionHelpers.setStaticField(Watch::class.java, "on", false)
        Mem.findTarget = null
        Mem.findSeen = null
        Mem.status = ""
    }

    val activity: MainActivity get() = lens.get()

    fun launch() {
        lens = Robolectric.buildActivity(MainActivity::class.java).setup()
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        settle()
    }

    // The app and Watch close and start again, as after a reboot.
    fun restart() {
        lens.pause().stop().destroy()
        watch?.destroy()
        watch = null
        settle()
        reboot()
        launch()
    }

    // Runs the main looper and the services until no model request is in flight.
    fun settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val stopped = shadowOf(app).nextStoppedService
            val started = shadowOf(app).nextStartedService
            if (stopped != null) { watch?.destroy(); watch = null }
            if (started != null && watch == null) watch = Robolectric.buildService(Watch::class.java, started).create()
            if (stopped != null || started != null) continue
            if (!asking()) return
            Thread.sleep(5)
        }
    }

    // A Mind request is in flight while its deadline or its answer waits in the main queue.
    private fun asking(): Boolean {
        val queue = Looper.getMainLooper().queue
        synchronized(queue) {
            var m = ReflectionHelpers.getField<Message?>(queue, "mMessages")
            while (m != null) {
                if (m.callback?.javaClass?.name?.startsWith("com.garritec.kit.Mind") == true) return true
                m = ReflectionHelpers.getField(m, "next")
            }
        }
        return false
    }

    // Touchpad gestures, as the key events that the glasses send.
    fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }

    fun tap() = key(KeyEvent.KEYCODE_DPAD_CENTER)
    fun next() = key(KeyEvent.KEYCODE_DPAD_RIGHT)
    fun prev() = key(KeyEvent.KEYCODE_DPAD_LEFT)
    fun back() = key(KeyEvent.KEYCODE_BACK)

    fun hold() {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        activity.dispatchKeyEvent(down)
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.eventTime + 600, 1,
            down.flags or KeyEvent.FLAG_LONG_PRESS))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        settle()
    }

    // The recognizer hears the words: a partial result first, then the final one.
    fun say(words: String) {
        val r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return)
        r.triggerOnPartialResults(heard(words.substringBefore(' ')))
        r.triggerOnResults(heard(words))
        settle()
    }

    fun heard(words: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words))
    }

    // The camera faces a new scene.
    fun see(caption: String) {
        scene = caption
        frame()
    }

    // Time passes with the head still and the camera running: four samples and frames a second.
    fun wait(seconds: Double) {
        repeat((seconds * 4).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS)
            look()
            frame()
        }
    }

    fun turn(degrees: Double) {
        yaw += degrees
        look()
    }

    fun at(lat: Double, lon: Double) {
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; time = System.currentTimeMillis()
            })
    }

    // A head sample: the rotation vector of a turn by yaw about the vertical.
    private fun look() {
        val half = Math.toRadians(-yaw) / 2
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!)
            .setValues(floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())).build())
        settle()
    }

    // A 640×480 NV21 preview frame of the scene: each caption gives its own pattern of 8×8 cells.
    fun frame(luma: (Int) -> Int = { cell -> Random(scene.hashCode().toLong() + cell).nextInt(180) + 50 }) {
        val camera = live ?: return
        val bytes = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        for (y in 0 until 480) for (x in 0 until 640) bytes[y * 640 + x] = luma(y / 60 * 8 + x / 80).toByte()
        shadowOf(camera).invokePreviewCallback(bytes)
        settle()
    }

    // The lens screen: title, big line, body, fill and hint.
    fun screen(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: android.view.View) {
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.findViewById<android.view.View>(android.R.id.content)!!)
        return out
    }

    fun spoken(): List<String> = tts?.let { shadowOf(it).spokenTextList } ?: emptyList()

    companion object {
        var scene = ""
        var live: Camera? = null

        // A small JPEG with the caption as its comment segment.
        fun still(caption: String): ByteArray {
            val out = ByteArrayOutputStream()
            ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "jpg", out)
            val jpeg = out.toByteArray()
            if (caption.isEmpty()) return jpeg
            val text = caption.toByteArray()
            return jpeg.copyOf(2) + byteArrayOf(0xFF.toByte(), 0xFE.toByte(),
                ((text.size + 2) shr 8).toByte(), (text.size + 2).toByte()) + text + jpeg.copyOfRange(2, jpeg.size)
        }
    }
}
