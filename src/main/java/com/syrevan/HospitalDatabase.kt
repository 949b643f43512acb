/*
 * Loads hospitals with their coordinates from a bundled JSON asset and looks one up from free
 * text. init must run before findHospital, which otherwise finds nothing. Short names and searched
 * text both go through normalize, so case, accents and punctuation never decide a match.
 */
package com.syrevan

import android.content.Context
import java.text.Normalizer
import org.json.JSONArray

object HospitalDatabase {

  /** shortNames are kept normalized, as findHospital compares them. */
  class Hospital(val name: String, val lat: Double, val lng: Double, val shortNames: List<String>)

  private var hospitals: List<Hospital>? = null

  /** Loads assets/hospitals.json, once. */
  fun init(context: Context) {
    // A second call keeps the first list, so the asset is parsed at most once per process.
    if (hospitals != null) return
    val arr = JSONArray(context.assets.open("hospitals.json").bufferedReader().use { it.readText() })
    hospitals = (0 until arr.length()).map { i ->
      val h = arr.getJSONObject(i)
      val names = h.getJSONArray("shortNames")
      Hospital(h.getString("name"), h.getDouble("lat"), h.getDouble("lng"), (0 until names.length()).map { normalize(names.getString(it)) })
    }
  }

  /** The hospital whose short name stands as whole words in a course's facility text, ignoring case and accents. */
  fun findHospital(name: String): Hospital? {
    // The spaces around the text let a short name match at either end as well as in the middle.
    // "HEGPX DOMICILE" does not contain " HEGP ".
    val text = " ${normalize(name)} "
    return hospitals.orEmpty().firstOrNull { h -> h.shortNames.any { text.contains(" $it ") } }
  }

  /**
   * For "Pitié-Salpêtrière", NFD splits each accent into its own mark, which is then dropped, and
   * the split on the dash gives "PITIE SALPETRIERE". An empty string gives "".
   */
  private fun normalize(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD)
      .replace(Regex("\\p{M}"), "")
      .uppercase()
      .split(Regex("[^A-Z0-9]+"))
      .filter { it.isNotEmpty() }
      .joinToString(" ")
}
