/*
 * Gives the phone's newest known position and the great-circle distance between two coordinates,
 * so a caller can tell how far a place lies from the device. Both functions are stateless.
 * getLastKnownLocation gives null when neither location permission is granted or no enabled
 * provider holds a fix.
 */
package com.syrevan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GpsHelper {

  private const val EARTH_RADIUS_KM = 6371.0

  /** The newest last known location of the enabled providers, or null without a location permission. */
  fun getLastKnownLocation(context: Context): Location? {
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
      .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) return null
    val lm = context.getSystemService(LocationManager::class.java) ?: return null
    // Each enabled provider keeps its own last fix, and the one with the latest time wins. If no
    // provider has a fix, the list is empty and maxByOrNull gives null.
    return lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
  }

  /** Great-circle distance in km. */
  fun haversineDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
      cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    // For two points one degree of longitude apart on the equator, a is sin²(0.5°) ≈ 7.6e-5, and
    // the result is about 111.195 km.
    return 2 * EARTH_RADIUS_KM * asin(sqrt(a))
  }
}
