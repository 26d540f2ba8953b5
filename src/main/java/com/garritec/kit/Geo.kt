package com.garritec.kit

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// 자리와 방향의 셈: 거리, 방위, 여덟 방향, 두 각의 차이.
object Geo {

    data class At(val lat: Double, val lon: Double)

    private const val EARTH_M = 6_371_000.0
    private val POINTS = listOf("북", "북동", "동", "남동", "남", "남서", "서", "북서")

    // 두 자리 사이의 대원 거리(미터).
    fun meters(a: At, b: At): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_M * atan2(sqrt(h), sqrt(1 - h))
    }

    // a에서 b를 보는 방위, 북에서 시계 방향으로 0..360도.
    fun bearing(a: At, b: At): Double {
        val la = Math.toRadians(a.lat)
        val lb = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(lb)
        val x = cos(la) * sin(lb) - sin(la) * cos(lb) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    // 방위 → 여덟 방향 중 하나.
    fun compass(degrees: Double): String = POINTS[Math.floorMod(Math.round(degrees / 45).toInt(), 8)]

    // a에서 b로 도는 각, -180..180.
    fun delta(a: Double, b: Double): Double = ((b - a) % 360 + 540) % 360 - 180
}
