// Stand-in for com.tencent.mmkv.MMKV: the real store is JNI code built for Android devices only,
// which can't load on the JVM that runs this project. It keeps the members that SyreVan calls,
// over the app's SharedPreferences, so that the service, the receiver and the module share them.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

  fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

  fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

  fun encode(key: String, value: Double): Boolean = prefs.edit().putLong(key, value.toRawBits()).commit()

  fun decodeString(key: String): String? = prefs.getString(key, null)

  fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

  fun decodeDouble(key: String, defaultValue: Double): Double =
    if (prefs.contains(key)) Double.fromBits(prefs.getLong(key, 0)) else defaultValue

  fun remove(key: String) {
    prefs.edit().remove(key).commit()
  }

  companion object {
    private var context: Context? = null

    @JvmStatic
    fun initialize(context: Context): String {
      this.context = context.applicationContext
      // This stub never creates or uses the returned directory and keeps values in
      // SharedPreferences, whereas MMKV stores its files there.
      return context.filesDir.absolutePath + "/mmkv"
    }

    @JvmStatic
    fun defaultMMKV(): MMKV? {
      val c = context ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
      return MMKV(c.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
    }
  }
}
