/*
 * Drives the app end to end under Robolectric. WhatsApp notifications go to new AutoReplyService
 * instances, incoming SMS arrive through a real broadcast, and settings go through the module as
 * the JS screen would call it. The tests check the SMS recorded by the shadow SmsManager, the
 * notifications posted, and the values the module reads back. watch registers the group and grants
 * SEND_SMS. reply posts a notification and formats any SMS sent as "number: text". smsReceived
 * encodes a PDU and drains the main looper so the receiver has run.
 */
package com.syrevan

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.SmsManager
import android.telephony.SmsMessage
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService

/** What the app does, each through its own wiring: Android starts the service and the receiver, the JS screen calls the module. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  private val app = Host.app
  private val module = Host.module()
  /**
   * This is a getter, so each read sees the notifications posted up to that moment.
   */
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  /** The phone book: the sender's contact URI gives contact 7, whose phone is 06 11 22 33 44. */
  class Contacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * A contacts path gives contact id 7. A phone query for id 7 gives the number with spaces and
     * a dash, which the tests expect sent as 0611223344. Every other query gives an empty cursor
     * with the requested columns.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
      MatrixCursor(projection).apply {
        if (uri.pathSegments[0] == "contacts") addRow(arrayOf("7"))
        else if (selection == "contact_id = ?" && args!![0] == "7") addRow(arrayOf("06 11-22 33 44"))
      }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  }

  /** Posts a message of the watched group "Courses 92" to a new service; the SMS it sent, if any. */
  private fun reply(text: String, sbn: StatusBarNotification = Host.whatsApp("Courses 92 Paris", text)): String? {
    // Clearing first means a null result shows that this post sent nothing.
    Host.clearSms()
    Host.service().onNotificationPosted(sbn)
    return Host.lastSms()?.let { "${it.destinationAddress}: ${it.text}" }
  }

  private fun watch() {
    module.addTargetGroup("Courses 92")
    Host.grant(SEND_SMS)
  }

  private fun smsReceived(from: String, body: String) {
    // getSmsPdu gives the message without its service-centre part. The leading 0 is that part's
    // length, which makes a full 3GPP PDU.
    val pdu = byteArrayOf(0) + SmsMessage.getSmsPdu(1, SmsManager.STATUS_ON_ICC_READ, null, from, body, 0).encodedMessage
    app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
    // Running the main looper delivers the queued broadcast, so the receiver has acted before the
    // caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * The shared end of both confirmation tests, whichever channel the ok came by.
   */
  private fun assertConfirmed() {
    assertFalse(module.isServiceEnabled)
    assertEquals("Course confirmee", notifications.last().extras.getString(NotificationCompat.EXTRA_TITLE))
    // The number is forgotten: a later "ok" acts no more.
    module.setServiceEnabled(true)
    smsReceived("0612345678", "ok")
    assertTrue(module.isServiceEnabled)
  }

  @Test
  fun `a course gets ok and the course by SMS, to the number in it`() {
    watch()
    // The reply is "ok — " followed by the course with its line breaks turned into spaces, and it
    // goes to the number found in the message.
    assertEquals("0612345678: ok — HEGP ▶ Domicile Boulogne 0612345678", reply("HEGP ▶ Domicile Boulogne\n0612345678"))
    // Beyond one Unicode segment (70 characters) the reply goes in parts, whole.
    val long = "HEGP ▶ Domicile 12 avenue du Général Leclerc\nBoulogne-Billancourt, 3e étage\n0612345678"
    assertEquals("0612345678: ok — ${long.replace("\n", " ")}", reply(long))
    assertEquals(2, Host.lastSms().parts.size)
  }

  @Test
  fun `a course has an arrow, an 06 or 07 number, an urgent marker beside a slash, or starts with ok, and without a number the sender's contact is answered`() {
    watch()
    // Serves the Contacts provider under the contacts authority, so the app's lookups of the
    // sender reach it.
    Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
    fun fromContact(text: String) = reply(text, Host.whatsApp("Courses 92", text, "content://com.android.contacts/contacts/7"))
    // Neither text holds a number, so the phone comes from the sender's contact. A bare "ok" is
    // answered with no course after it.
    assertEquals("0611223344: ok", fromContact("ok"))
    assertEquals("0611223344: ok — Bichat / Clichy", fromContact("IMMÉDIAT\nBichat / Clichy"))
    for (text in listOf("Boulogne ► Paris", "🔴 Bichat / Clichy", "Immédiat Necker / Paris", "Appel 0712345678")) {
      assertNotNull(text, fromContact(text))
    }
    // Each text lacks one condition: a marker without a slash, a slash without a marker, or a
    // number starting with 05.
    for (text in listOf("IMMÉDIAT Bichat", "🔴 Bichat", "Bonjour / merci", "Appel 0512345678")) assertNull(text, fromContact(text))
  }

  @Test
  fun `nothing is sent without SEND_SMS, when off, unwatched, without actions, within 5 s or for no course`() {
    module.addTargetGroup("Courses 92")
    val course = "HEGP ▶ Domicile 0612345678"
    // SEND_SMS is not granted yet.
    assertNull(reply(course))
    Host.grant(SEND_SMS)
    // The next three posts fail in turn on the group, the package, and the missing reply action.
    assertNull(reply(course, Host.whatsApp("Autre groupe", course)))
    assertNull(reply(course, Host.whatsApp("Courses 92", course, pkg = "org.telegram.messenger")))
    assertNull(reply(course, Host.whatsApp("Courses 92", course, actions = false)))
    assertNull(reply("Bonjour à tous"))
    val service = Host.service()
    // The same service is given the same course twice in a row, and only the first post sends.
    service.onNotificationPosted(Host.whatsApp("Courses 92", course))
    Host.clearSms()
    service.onNotificationPosted(Host.whatsApp("Courses 92", course))
    assertNull(Host.lastSms())
    // Off blocks the reply even with every other condition met.
    module.setServiceEnabled(false)
    assertNull(reply(course))
  }

  @Test
  fun `a single course beyond maxDistance gets no reply`() {
    watch()
    Host.grant(ACCESS_FINE_LOCATION)
    Host.locate(48.8986, 2.3321) // Bichat, 8 km from HEGP
    // At 5 km, HEGP, about 8 km away, is out of reach, while Bichat, at the phone's own position,
    // is in reach.
    module.setMaxDistance(5.0)
    assertNull(reply("HEGP ▶ Domicile 0612345678"))
    assertEquals("0612345678: ok — Bichat ▶ Domicile 0612345678", reply("Bichat ▶ Domicile 0612345678"))
  }

  @Test
  fun `of several courses GPS takes the closest hospital, and two at one hospital go to the picker`() {
    // maxDistance keeps its default of 0 here, and the closest course is still answered, so 0 sets
    // no limit.
    watch()
    Host.grant(ACCESS_FINE_LOCATION)
    Host.locate(48.8986, 2.3321)
    // Bichat is at the phone, so its course is sent. The number comes from another course's line
    // and still addresses the SMS.
    assertEquals("0612345678: ok — Bichat ▶ Clichy", reply("HEGP ▶ Boulogne\nBichat ▶ Clichy\nLari ▶ Paris 10 0612345678"))
    // HEGP appears twice, in different case, so nothing is sent and those two courses, not
    // Bichat's, are offered for picking.
    assertNull(reply("HEGP ▶ Boulogne\nBichat ▶ Clichy\nhegp ▶ Paris 15 0612345678"))
    assertEquals("[\"HEGP ▶ Boulogne\",\"hegp ▶ Paris 15 0612345678\"]", module.pendingCourses)
    val picker = notifications.last()
    assertEquals("2 courses disponibles", picker.extras.getString(NotificationCompat.EXTRA_TITLE))
    // Tapping the picker notification opens the main screen.
    assertEquals(MainActivity::class.java.name, shadowOf(picker.contentIntent).savedIntent.component!!.className)
  }

  @Test
  fun `without a location, a known hospital or one within maxDistance, the courses go to the picker`() {
    watch()
    // Clears the pending list so each count covers one message only, and checks that nothing was
    // sent.
    fun offered(text: String): Int {
      module.clearPendingCourses()
      assertNull(reply(text))
      return JSONArray(module.pendingCourses).length()
    }
    // No location permission yet.
    assertEquals(2, offered("HEGP ▶ Boulogne\nBichat ▶ Clichy 0612345678"))
    Host.grant(ACCESS_FINE_LOCATION)
    Host.locate(48.8986, 2.3321)
    // Neither facility is a known hospital.
    assertEquals(2, offered("Domicile ▶ Boulogne\nMairie ▶ Clichy 0612345678"))
    module.setMaxDistance(1.0)
    // Both known hospitals lie beyond 1 km.
    assertEquals(2, offered("HEGP ▶ Boulogne\nLari ▶ Paris 10 0612345678"))
  }

  @Test
  fun `an ok by SMS from the number last answered turns auto-reply off`() {
    watch()
    reply("HEGP ▶ Domicile 0612345678")
    // Only an SMS from the number last answered counts, even when it arrives in +33 form for
    // 06..., and only when its text starts with ok, in any case.
    smsReceived("+33612345678", "Merci")
    smsReceived("+33699999999", "ok")
    assertTrue(module.isServiceEnabled)
    smsReceived("+33612345678", "OK merci")
    assertConfirmed()
  }

  @Test
  fun `the number last answered may come back in the 33 form`() {
    watch()
    reply("HEGP ▶ Domicile 0612345678")
    // The 33 form without a plus matches too.
    smsReceived("33612345678", "ok")
    assertFalse(module.isServiceEnabled)
  }

  @Test
  fun `an ok seen in an SMS app's notification turns auto-reply off`() {
    watch()
    reply("HEGP ▶ Domicile 0612345678")
    // Imitates an SMS app's notification: the title is the sender, written with spaces, and the
    // text is the message.
    fun sms(text: String, from: String = "+33 6 12 34 56 78") = Host.posted(
      "com.google.android.apps.messaging",
      NotificationCompat.Builder(app, "sms").setContentTitle(from).setContentText(text).setSmallIcon(R.mipmap.ic_launcher).build(),
    )
    // "Non merci" does not start with ok, and the next "ok" comes from another number, so neither
    // confirms the course.
    Host.service().onNotificationPosted(sms("Non merci"))
    Host.service().onNotificationPosted(sms("ok", from = "06 99 99 99 99"))
    assertTrue(module.isServiceEnabled)
    Host.service().onNotificationPosted(sms("Ok c'est noté"))
    assertConfirmed()
  }

  @Test
  fun `the service shows its status and asks to be rebound`() {
    module.setTargetGroup("Courses 92")
    val service = Host.service()
    // Creating the service puts it in the foreground, with a status that names the watched group.
    val status = shadowOf(service).lastForegroundNotification.extras
    assertEquals("SyreVan Active", status.getString(NotificationCompat.EXTRA_TITLE))
    assertEquals("Watching: Courses 92", status.getString(NotificationCompat.EXTRA_TEXT))
    module.setTargetGroup("")
    // Reconnecting refreshes the status, and with no group set it reads "Monitoring WhatsApp".
    service.onListenerConnected()
    assertEquals("Monitoring WhatsApp", shadowOf(service).lastForegroundNotification.extras.getString(NotificationCompat.EXTRA_TEXT))
    // On disconnect, the service asks the system to rebind it, and exactly one request is
    // recorded.
    service.onListenerDisconnected()
    assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
  }

  @Test
  fun `sendReply answers through the notification's reply action`() {
    val service = Host.service()
    // Gives true once the reply action's intent is sent with the text under the remote input key
    // "reply".
    assertTrue(service.sendReply(Host.whatsApp("Courses 92", "x").notification, "ok — HEGP"))
    val sent = shadowOf(app).broadcastIntents.last()
    assertEquals("ok — HEGP", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("reply"))
    // Without a reply action, nothing is sent and the result is false.
    assertFalse(service.sendReply(Host.whatsApp("Courses 92", "x", actions = false).notification, "ok"))
  }

  @Test
  fun `watched groups`() {
    module.setTargetGroup("Courses 92")
    assertEquals("Courses 92", module.targetGroup)
    assertEquals("[\"Courses 92\"]", module.targetGroups)
    module.addTargetGroup("Urgences 75")
    assertEquals("[\"Courses 92\",\"Urgences 75\"]", module.targetGroups)
    // Indices arrive as Double, as JS numbers do. After the first group is removed, targetGroup
    // reads the one that remains first.
    module.removeTargetGroup(0.0)
    assertEquals("[\"Urgences 75\"]", module.targetGroups)
    assertEquals("Urgences 75", module.targetGroup)
  }

  @Test
  fun `the picked course is answered by SMS and the picker cleared`() {
    watch()
    reply("HEGP ▶ Boulogne\nHEGP ▶ Paris 15\n0612345678")
    // Index 1 picks the second course, and the SMS goes to the number from the message.
    module.acceptCourse(1.0)
    assertEquals("0612345678", Host.lastSms().destinationAddress)
    assertEquals("ok — HEGP ▶ Paris 15 0612345678", Host.lastSms().text)
    assertEquals("[]", module.pendingCourses)
    reply("HEGP ▶ Boulogne\nHEGP ▶ Paris 15\n0612345678")
    // Clearing also drops the phone kept for the pending courses.
    module.clearPendingCourses()
    assertEquals("[]", module.pendingCourses)
    assertNull(AutoReplyService.pendingPhone)
  }

  @Test
  fun `settings`() {
    assertTrue(module.isServiceEnabled)
    module.setServiceEnabled(false)
    assertFalse(module.isServiceEnabled)
    // maxDistance starts at 0.
    assertEquals(0.0, module.maxDistance, 0.0)
    module.setMaxDistance(12.3)
    assertEquals(12.3, module.maxDistance, 0.0)
    module.setTargetHospital("HEGP")
    assertEquals("HEGP", module.targetHospital)
  }

  @Test
  fun `permissions are checked, and requested from the current activity only`() {
    val context = BridgeReactContext(app)
    val module = Host.module(context)
    assertFalse(module.hasSmsPermission())
    Host.grant(SEND_SMS)
    assertTrue(module.hasSmsPermission())
    // No activity is resumed yet. Only the request made after onHostResume reaches an activity.
    module.requestLocationPermission()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // onHostResume makes this activity the context's current one.
    context.onHostResume(activity)
    module.requestLocationPermission()
    assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    module.requestNotificationPermission()
    assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
  }

  @Test
  fun `system settings are read and opened`() {
    assertFalse(module.isNotificationAccessGranted)
    // Notification access is read from the secure list of enabled listeners, which must name the
    // app's service component.
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "com.syrevan/com.syrevan.AutoReplyService")
    assertTrue(module.isNotificationAccessGranted)
    assertFalse(module.isAccessibilityServiceEnabled)
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.syrevan/com.syrevan.AutoReplyAccessibilityService")
    assertTrue(module.isAccessibilityServiceEnabled)
    assertFalse(module.isIgnoringBatteryOptimizations)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("com.syrevan", true)
    assertTrue(module.isIgnoringBatteryOptimizations)
    module.openNotificationAccessSettings()
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
    module.openAccessibilitySettings()
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    module.openBatteryOptimizationSettings()
    // Battery settings open for this package's own URI.
    assertEquals(Uri.parse("package:com.syrevan"), shadowOf(app).nextStartedActivity.data)
  }
}
