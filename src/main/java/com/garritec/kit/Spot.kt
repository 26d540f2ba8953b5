package com.garritec.kit

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

// 한 번 잡힌 자리.
data class Fix(val at: Geo.At)

// 지금 있는 곳: 위치 제공자들이 마지막으로 안 자리 중 가장 새것을 바로 준다.
class Spot(private val ctx: Context) {

    fun peek(): Fix? {
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val places = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return places.getProviders(true).mapNotNull { places.getLastKnownLocation(it) }
            .maxByOrNull { it.time }?.let { Fix(Geo.At(it.latitude, it.longitude)) }
    }
}
