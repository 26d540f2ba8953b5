/*
 * Keeps the journal entries in memory, read once from journal.tsv in the app's files folder, with
 * the keep days and the paused flag stored in the "recall" settings. Each change goes through
 * Journal, marks the list dirty and calls changed() so the onChange listener can refresh. add
 * writes to disk at most once every 30 seconds, while the other changes save at once. load should
 * come first: a later first load replaces all with the file's entries.
 */
package com.garritec.recall

import android.content.Context
import android.content.SharedPreferences
import java.io.File

// 기억 일지를 메모리에 들고 journal.tsv에 저장한다.
object Mem {

    var all: List<Journal.Entry> = emptyList(); private set
    var keepDays = 3; private set       // 보존 일수. 설정에서 바꾼다.
    var paused = false; private set     // 기록 멈춤 여부

    private var loaded = false
    private var dirty = false
    private var savedAt = 0L

    // 현재 상태 글귀
    var status = ""
    var looks = 0

    // 찾기 상태
    var findTarget: String? = null   // 찾는 중인 목표(null = 안 찾음)
    var findLooks = 0                // 몇 번 봤는지
    var findSeen: Find.Seen? = null  // 마지막으로 본 결과

    var onChange: (() -> Unit)? = null
    fun changed() { onChange?.invoke() }

    private fun file(ctx: Context) = File(ctx.filesDir, "journal.tsv")
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("recall", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        if (loaded) return
        loaded = true
        keepDays = prefs(ctx).getInt("keep", 3)
        paused = prefs(ctx).getBoolean("paused", false)
        // A missing or unreadable file gives an empty list.
        val raw = try { Journal.read(file(ctx).readText()) } catch (e: Exception) { emptyList() }
        all = Journal.expire(raw, System.currentTimeMillis(), keepDays)
        // Dirty only when expiry dropped entries, so an unchanged file is not rewritten.
        dirty = all.size != raw.size
    }

    fun add(ctx: Context, text: String, now: Long, lat: Double?, lon: Double?) {
        all = Journal.add(all, text, now, lat, lon)
        all = Journal.expire(all, now, keepDays)
        dirty = true
        // With savedAt at 0 the first add saves at once; adds within the next 30 seconds only mark
        // the list dirty.
        if (now - savedAt > 30_000) save(ctx)
        changed()
    }

    fun forget(ctx: Context, since: Long) {
        all = Journal.forget(all, since)
        dirty = true; save(ctx); changed()
    }

    fun wipe(ctx: Context) { all = emptyList(); dirty = true; save(ctx); changed() }

    fun keep(ctx: Context, days: Int) {
        keepDays = days; prefs(ctx).edit().putInt("keep", days).apply()
        all = Journal.expire(all, System.currentTimeMillis(), days)
        dirty = true; save(ctx); changed()
    }

    // 기록 멈춤/재개 — 설정에 남긴다
    fun pause(ctx: Context, on: Boolean) {
        paused = on
        prefs(ctx).edit().putBoolean("paused", on).apply()
        changed()
    }

    fun save(ctx: Context) {
        if (!dirty) return
        try {
            file(ctx).writeText(Journal.write(all))
            dirty = false; savedAt = System.currentTimeMillis()
        } catch (e: Exception) {
            // dirty stays true, so the next save tries again.
            status = "기록을 저장하지 못했습니다"
        }
    }
}
