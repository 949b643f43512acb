/*
 * Bridges a React Native spec to native Android state. Settings such as target groups, a target
 * hospital, a service on/off flag and a maximum distance live in the default MMKV store, and the
 * module also checks and requests runtime permissions and opens the matching system settings
 * screens. Pending courses are read from the "pendingCourses" key as a JSON array string, and
 * accepting one sends an SMS to AutoReplyService.pendingPhone. After a send it writes the
 * "lastSmsPhone" key, which SmsReceiver reads and removes while setting "serviceEnabled" to false.
 * When the default MMKV instance is null, writes are skipped and reads return their default.
 */
package com.syrevan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SmsManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.tencent.mmkv.MMKV
import org.json.JSONArray

class NativeAutoReplyModule(reactContext: ReactApplicationContext) :
    NativeAutoReplyModuleSpec(reactContext) {

  companion object {
    const val NAME = "NativeAutoReplyModule"
  }

  override fun getName(): String = NAME

  /**
   * Writes only the single "targetGroup" key and leaves the "targetGroups" list as it is.
   */
  override fun setTargetGroup(group: String) {
    MMKV.defaultMMKV()?.encode("targetGroup", group)
  }

  override fun getTargetGroup(): String {
    return MMKV.defaultMMKV()?.decodeString("targetGroup") ?: ""
  }

  /**
   * Returns the "targetGroups" JSON array string. When that list is empty but a single
   * "targetGroup" is set, the value becomes the list's only entry and is saved. For example, an
   * empty list with targetGroup "A" returns and stores ["A"]. A stored value that is not a JSON
   * array makes the JSONArray constructor throw.
   */
  override fun getTargetGroups(): String {
    val mmkv = MMKV.defaultMMKV()
    val raw = mmkv?.decodeString("targetGroups") ?: "[]"
    val arr = JSONArray(raw)
    if (arr.length() == 0) {
      val single = getTargetGroup()
      if (single.isNotEmpty()) {
        arr.put(single)
        MMKV.defaultMMKV()?.encode("targetGroups", arr.toString())
      }
    }
    return arr.toString()
  }

  /**
   * Appends without checking for duplicates, so adding "A" twice gives ["A","A"]. The single
   * "targetGroup" key is written only when the new group is the first entry, so it matches the
   * head of the list.
   */
  override fun addTargetGroup(group: String) {
    val mmkv = MMKV.defaultMMKV()
    val raw = mmkv?.decodeString("targetGroups") ?: "[]"
    val arr = JSONArray(raw)
    arr.put(group)
    MMKV.defaultMMKV()?.encode("targetGroups", arr.toString())
    if (arr.length() == 1) {
      MMKV.defaultMMKV()?.encode("targetGroup", group)
    }
  }

  /**
   * The index arrives from JavaScript as a Double and is truncated, so 1.9 removes entry 1. An
   * out-of-range index changes nothing.
   */
  override fun removeTargetGroup(index: Double) {
    val idx = index.toInt()
    val mmkv = MMKV.defaultMMKV()
    val raw = mmkv?.decodeString("targetGroups") ?: "[]"
    val arr = JSONArray(raw)
    if (idx >= 0 && idx < arr.length()) {
      val newArr = JSONArray()
      for (i in 0 until arr.length()) {
        if (i != idx) newArr.put(arr.getString(i))
      }
      MMKV.defaultMMKV()?.encode("targetGroups", newArr.toString())
      // After a removal the single key is reset to the new head, or to the empty string once the
      // list is empty.
      MMKV.defaultMMKV()?.encode("targetGroup", if (newArr.length() > 0) newArr.getString(0) else "")
    }
  }

  override fun isNotificationAccessGranted(): Boolean {
    // Any enabled listener whose package name equals this app's counts, whatever its class.
    val flat = NotificationManagerCompat.getEnabledListenerPackages(reactApplicationContext)
    return flat.contains(reactApplicationContext.packageName)
  }

  override fun isIgnoringBatteryOptimizations(): Boolean {
    val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName)
  }

  /**
   * NEW_TASK is needed because the activity is started from the application context rather than
   * from an Activity.
   */
  override fun openNotificationAccessSettings() {
    val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    reactApplicationContext.startActivity(intent)
  }

  override fun setTargetHospital(hospital: String) {
    MMKV.defaultMMKV()?.encode("targetHospital", hospital)
  }

  override fun getTargetHospital(): String {
    return MMKV.defaultMMKV()?.decodeString("targetHospital") ?: ""
  }

  override fun openAccessibilitySettings() {
    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    reactApplicationContext.startActivity(intent)
  }

  override fun isAccessibilityServiceEnabled(): Boolean {
    // The secure setting is a colon-separated list of component names and is null when no service
    // is enabled, which returns false.
    val enabled = Settings.Secure.getString(
      reactApplicationContext.contentResolver,
      Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    ) ?: return false
    val serviceName = "com.syrevan/com.syrevan.AutoReplyAccessibilityService"
    // Matching is a substring test against this package's AutoReplyAccessibilityService component
    // name.
    return enabled.contains(serviceName)
  }

  override fun areNotificationsEnabled(): Boolean {
    return NotificationManagerCompat.from(reactApplicationContext).areNotificationsEnabled()
  }

  /**
   * Below Android 13 posting notifications is not a runtime permission, so nothing is requested.
   * With no current Activity the call returns silently, as do the other request methods. Results
   * go to the Activity's permission callback under the request codes 1001 to 1005.
   */
  override fun requestNotificationPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val activity = currentActivity ?: return
      ActivityCompat.requestPermissions(
        activity,
        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        1001
      )
    }
  }

  override fun hasSmsPermission(): Boolean {
    return ActivityCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.SEND_SMS
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
  }

  override fun requestSmsPermission() {
    val activity = currentActivity ?: return
    ActivityCompat.requestPermissions(
      activity,
      arrayOf(Manifest.permission.SEND_SMS),
      1002
    )
  }

  override fun hasLocationPermission(): Boolean {
    return ActivityCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.ACCESS_FINE_LOCATION
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
  }

  /**
   * Requests fine and coarse location together, but hasLocationPermission checks only fine
   * location, so a grant of approximate location alone still reads false.
   */
  override fun requestLocationPermission() {
    val activity = currentActivity ?: return
    ActivityCompat.requestPermissions(
      activity,
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
      1003
    )
  }

  override fun hasSmsReceivePermission(): Boolean {
    return ActivityCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.RECEIVE_SMS
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
  }

  override fun requestSmsReceivePermission() {
    val activity = currentActivity ?: return
    ActivityCompat.requestPermissions(
      activity,
      arrayOf(Manifest.permission.RECEIVE_SMS),
      1005
    )
  }

  override fun hasContactsPermission(): Boolean {
    return ActivityCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.READ_CONTACTS
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
  }

  override fun requestContactsPermission() {
    val activity = currentActivity ?: return
    ActivityCompat.requestPermissions(
      activity,
      arrayOf(Manifest.permission.READ_CONTACTS),
      1004
    )
  }

  override fun openBatteryOptimizationSettings() {
    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
      // The package: URI points the system dialog at this app.
      data = Uri.parse("package:${reactApplicationContext.packageName}")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    reactApplicationContext.startActivity(intent)
  }

  override fun getPendingCourses(): String {
    // Returns the raw stored string, or "[]" when the key is absent.
    return MMKV.defaultMMKV()?.decodeString("pendingCourses") ?: "[]"
  }

  /**
   * The index is truncated like in removeTargetGroup. A missing store, a missing list or an
   * out-of-range index returns before any state changes.
   */
  override fun acceptCourse(index: Double) {
    val idx = index.toInt()
    val mmkv = MMKV.defaultMMKV() ?: return
    val raw = mmkv.decodeString("pendingCourses") ?: return
    val arr = JSONArray(raw)
    if (idx < 0 || idx >= arr.length()) return
    val course = arr.getString(idx)
    val phone = AutoReplyService.pendingPhone
    // For example, accepting course "X" sends "ok — X".
    val message = "ok — $course"
    // The send is skipped, but the pending state is still cleared, when there is no pending phone
    // or SEND_SMS is not granted.
    if (phone != null && hasSmsPermission()) {
      try {
        val smsManager = SmsManager.getDefault()
        // divideMessage splits long text so it goes out as a multipart SMS.
        smsManager.sendMultipartTextMessage(phone, null, smsManager.divideMessage(message), null, null)
        // This is stored only after the send returns without throwing. SmsReceiver waits
        // for a reply from this number.
        MMKV.defaultMMKV()?.encode("lastSmsPhone", phone)
      } catch (_: Exception) {
        // A failed send keeps the pending courses and phone, so the course can be accepted again.
        return
      }
    }
    // The pending courses and phone are cleared even when no SMS was sent, because there was no
    // phone or no permission.
    MMKV.defaultMMKV()?.encode("pendingCourses", "[]")
    // Both AutoReplyService fields are reset along with the stored list, the same three steps
    // clearPendingCourses performs.
    AutoReplyService.pendingNotification = null
    AutoReplyService.pendingPhone = null
  }

  override fun isServiceEnabled(): Boolean {
    // Defaults to true when the key was never written or the store is unavailable. It reads false
    // only after setServiceEnabled(false) or a confirmation SMS handled by SmsReceiver.
    return MMKV.defaultMMKV()?.decodeBool("serviceEnabled", true) ?: true
  }

  override fun setServiceEnabled(enabled: Boolean) {
    MMKV.defaultMMKV()?.encode("serviceEnabled", enabled)
  }

  override fun getMaxDistance(): Double {
    // Returns 0.0 when no distance has been stored.
    return MMKV.defaultMMKV()?.decodeDouble("maxDistance", 0.0) ?: 0.0
  }

  override fun setMaxDistance(km: Double) {
    MMKV.defaultMMKV()?.encode("maxDistance", km)
  }

  /**
   * Drops the pending course the same way acceptCourse does, but sends no reply.
   */
  override fun clearPendingCourses() {
    MMKV.defaultMMKV()?.encode("pendingCourses", "[]")
    AutoReplyService.pendingNotification = null
    AutoReplyService.pendingPhone = null
  }
}
