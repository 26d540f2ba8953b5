/*
 * Runs as a camera foreground service that turns what the wearer looks at into short text notes
 * or, while a find target is set, asks whether that target is in view and beeps with the answer.
 * Camera frames arrive in tick, which checks in turn the busy flag, find mode, pause, backoff and
 * the gaze state before it takes a still. It sends the still through mind.ask, and the answer goes
 * to Mem together with a cached location. Head orientation keeps feeding the gaze state in the
 * background. The busy flag lets only one request run at a time.
 */
package com.garritec.recall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.garritec.kit.Eye
import com.garritec.kit.Fix
import com.garritec.kit.Head
import com.garritec.kit.Mind
import com.garritec.kit.Spot

// 기억 — 눈길이 머문 것을 보고 글로 적는 포그라운드 서비스. 무엇을 찾는 중이면 적는 대신
// 그것이 보이는지 묻는다.
class Watch : Service() {

    private lateinit var eye: Eye
    private lateinit var head: Head
    private lateinit var mind: Mind
    private lateinit var spot: Spot

    /**
     * Set before every shot and cleared on every callback path, so frames that arrive during a
     * request are dropped.
     */
    private var busy = false

    // 마지막으로 잡은 위치 — 2분 동안은 다시 묻지 않는다.
    private var place: Fix? = null
    /**
     * Zero means no location has been asked for yet, so where() treats it as stale.
     */
    private var placeAt = 0L

    /**
     * Counts consecutive failed notes. A success resets it, and rest() uses it to size the
     * backoff.
     */
    private var fails = 0
    private var restUntil = 0L
    /**
     * Elapsed time of the last find request, so find requests are spaced at least 1.2 seconds
     * apart.
     */
    private var lastFind = 0L
    /**
     * Immutable snapshot that is replaced by each Gaze call and never modified in place.
     */
    private var gaze = Gaze.State()
    private var tone: ToneGenerator? = null

    private val ui = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance, so removeCallbacks can cancel any retry that is still pending.
     */
    private val reopen = Runnable { open() }

    override fun onBind(i: Intent?): IBinder? = null
    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int = START_STICKY

    override fun onCreate() {
        super.onCreate()
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "기억 — 보는 중", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, CHANNEL)
            .setContentTitle("기억 — 보는 중")
            .setContentText("눈길이 머문 것을 글로 적습니다. 사진은 남기지 않습니다")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // If this throws, the service reports the problem and stops before creating any of its
        // components.
        try {
            // 카메라를 쓰는 포그라운드 서비스로 띄운다.
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        } catch (e: Exception) {
            Mem.status = "카메라 권한이 없어 볼 수 없습니다"
            Mem.changed()
            stopSelf()
            return
        }

        Mem.load(this)
        eye = Eye(this)
        head = Head(this)
        mind = Mind(this)
        spot = Spot(this)
        // Volume is 90 of 100; if creation fails it stays null, and every use goes through tone?.
        tone = try { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90) } catch (e: Exception) { null }

        // 머리 방향을 받아 눈길 상태에 먹인다.
        head.start(false) { look, now -> gaze = Gaze.feed(gaze, look.yaw, look.pitch, now) }

        // Must be set before open(), which returns early while on is false.
        on = true
        open()
    }

    /**
     * Each call first cancels any pending retry. A camera held by another app is retried after 8
     * seconds and any other error after 15. Opening clears only a status that mentions the camera.
     */
    private fun open() {
        if (!on) return
        ui.removeCallbacks(reopen)
        eye.start({ tick(it) }, {
            Mem.status = "다른 앱이 카메라를 쓰는 중입니다"; Mem.changed()
            ui.postDelayed(reopen, 8_000)
        },
        onOpen = { if (Mem.status.contains("카메라")) { Mem.status = ""; Mem.changed() } },
        onError = { Mem.status = it; Mem.changed(); ui.postDelayed(reopen, 15_000) })
    }

    private fun tick(f: Eye.Frame) {
        if (busy) return
        val now = SystemClock.elapsedRealtime()

        // 무엇을 찾는 중이면 적는 일은 멎고, 눈길이 멎은 때에만 찾는다.
        val target = Mem.findTarget
        if (target != null) {
            // Skips dark frames with luma below 14 and waits until the gaze has been steady for
            // 350 ms. It stops asking once findSeen holds an answer.
            if (Mem.findSeen == null && f.luma >= Gaze.DARK && Gaze.steady(gaze, now, Find.STEADY_MS)
                && now - lastFind >= Find.GAP_MS) look(target, now)
            return
        }

        // The user has paused, or the backoff from rest() is still running.
        if (Mem.paused || now < restUntil) return

        if (!Gaze.due(gaze, f.sig, f.luma, now)) return

        // Records this frame's signature and time in the gaze state before the request starts.
        gaze = Gaze.shot(gaze, f.sig, now)

        note()
    }

    // 지금 있는 곳 — 한 번 물으면 2분 동안 그 값을 쓴다.
    private fun where(): Fix? {
        val now = SystemClock.elapsedRealtime()
        // Asks again only when the cached value is more than 120,000 ms old; for example, a call
        // 90 seconds after the last one reuses the cached place, even if that is null.
        if (placeAt == 0L || now - placeAt > 120_000L) { place = spot.peek(); placeAt = now }
        return place
    }

    // 기다리는 일 — 지수로 자라되 2분이 천장이다.
    private fun rest(reason: String) {
        fails++
        restUntil = SystemClock.elapsedRealtime() + minOf(120_000L, 5_000L shl minOf(fails, 5))
        Mem.status = reason; Mem.changed()
    }

    private fun note() {
        busy = true
        // The second lambda clears busy when no picture comes back.
        eye.shot({ jpeg ->
            mind.ask(Journal.SYSTEM, Journal.ASK, jpeg, 110, 160, answer = object : Mind.To {
                override fun done(whole: String) {
                    busy = false; fails = 0
                    Mem.looks++

                    if (Mem.status.isNotEmpty()) Mem.status = ""
                    val line = Journal.line(whole)
                    if (line == null) {
                        Mem.changed(); return    // 적을 만한 것이 없었다
                    }
                    val here = where()
                    Mem.add(this@Watch, line, System.currentTimeMillis(),
                        here?.at?.lat, here?.at?.lon)
                }
                override fun failed(reason: String) { busy = false; rest(reason) }
            })
        }, { busy = false })
    }

    // 찾는 중이다. 보이면 소리를 내고 찾은 것을 기억에 적는다.
    private fun look(target: String, now: Long) {
        busy = true
        lastFind = now
        eye.shot({ jpeg ->
            mind.ask(Find.system(target), Find.ASK, jpeg, 40, 80, answer = object : Mind.To {
                override fun done(whole: String) {
                    busy = false
                    // Drops the answer if the target changed or was cleared while the request was
                    // running.
                    if (Mem.findTarget != target) return    // 답이 오는 사이 찾던 것이 바뀌었다
                    Mem.findLooks++
                    val seen = Find.parse(whole)
                    if (seen != null) {
                        Mem.findSeen = seen
                        // A 300 ms beep means the target was seen; a 25 ms tick means it was not.
                        try { tone?.startTone(ToneGenerator.TONE_PROP_BEEP2, 300) } catch (_: Exception) {}
                        val here = where()
                        Mem.add(this@Watch, Find.note(target, seen), System.currentTimeMillis(),
                            here?.at?.lat, here?.at?.lon)
                    } else {
                        try { tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 25) } catch (_: Exception) {}
                        Mem.changed()
                    }
                }
                // Unlike note(), a failed find does not back off and is tried again after the
                // 1.2-second spacing.
                override fun failed(reason: String) { busy = false; Mem.status = reason; Mem.changed() }
            })
        }, { busy = false })
    }

    override fun onDestroy() {
        on = false
        // Cancels pending reopen retries so the camera is not restarted after destruction.
        ui.removeCallbacksAndMessages(null)
        // One runCatching covers all three calls, so any exception among them is swallowed and the
        // tone release and Mem.save below still run.
        runCatching { eye.stop(); head.stop(); mind.cancel() }
        tone?.release()
        Mem.save(this)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "watch"
        private const val ID = 11

        /**
         * Readable from any thread, and written only inside this class.
         */
        @Volatile var on = false; private set

        /**
         * Exceptions from starting the service are swallowed, so callers get no error.
         */
        fun start(ctx: Context) {
            try { ctx.startForegroundService(Intent(ctx, Watch::class.java)) }
            catch (e: Exception) {}
        }
        fun stop(ctx: Context) { try { ctx.stopService(Intent(ctx, Watch::class.java)) } catch (e: Exception) {} }
    }
}
