/*
 * Plays the part of Android and React Native around the app under Robolectric. It hands out the
 * application, a module built through the registered package, and newly created AutoReplyService
 * instances. Its helpers grant permissions, set the last known location, build WhatsApp-style
 * group notifications, and read or clear the last multipart SMS that Robolectric's SmsManager
 * shadow records. Touching any member of Host first runs init, which registers the SMS service
 * that sending needs.
 */
package com.syrevan

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.Process
import android.service.notification.StatusBarNotification
import android.telephony.SmsManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.android.internal.telephony.ISms
import com.facebook.react.bridge.BridgeReactContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers

/** What Android and React Native do around the app, for the start and the tests. */
object Host {
  val app: Application get() = RuntimeEnvironment.getApplication()

  init {
    // The phone's SMS service, which SmsManager asks for the subscription when it divides a text.
    // Robolectric keeps it registered for every test of this sandbox.
    val binder = Binder()
    // The proxy answers asBinder with the local Binder, and the service is registered under the
    // name "isms".
    ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createDelegatingProxy(ISms::class.java, object { fun asBinder() = binder }))
  }

  /** The module as React Native takes it from the package that the app registers. */
  fun module(context: BridgeReactContext = BridgeReactContext(app)) =
    NativeAutoReplyPackage().getModule(NativeAutoReplyModule.NAME, context) as NativeAutoReplyModule

  /**
   * Each call creates a new service and runs its onCreate, so nothing kept in a previous
   * instance's fields carries over.
   */
  fun service(): AutoReplyService = Robolectric.buildService(AutoReplyService::class.java).create().get()

  fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

  /** Makes this the phone's last known location. */
  fun locate(lat: Double, lng: Double) {
    val location = Location(LocationManager.GPS_PROVIDER)
    location.latitude = lat
    location.longitude = lng
    // Stamping the current time makes this fix the newest one, and that is the fix
    // getLastKnownLocation picks.
    location.time = System.currentTimeMillis()
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
  }

  /**
   * Wraps the notification as if pkg had posted it, with id 1, no tag, the current user and the
   * current time.
   */
  fun posted(pkg: String, notification: Notification) =
    StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis())

  /** A message of a WhatsApp group, as WhatsApp notifies it: MessagingStyle, with a reply action. */
  fun whatsApp(
    group: String,
    text: String,
    senderUri: String? = null,
    pkg: String = "com.whatsapp",
    actions: Boolean = true,
  ): StatusBarNotification {
    // When senderUri is given, it carries a contact URI, and the tests use it to make the app look
    // the sender up in the phone book.
    val sender = Person.Builder().setName("Dispatch").setUri(senderUri).build()
    // The conversation title is the group name, which the tests vary to post in watched or
    // unwatched groups.
    val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Moi").build())
      .setConversationTitle(group)
      .setGroupConversation(true)
      .addMessage(text, System.currentTimeMillis(), sender)
    val builder = NotificationCompat.Builder(app, "wa").setSmallIcon(R.mipmap.ic_launcher).setStyle(style)
    if (actions) {
      // FLAG_MUTABLE lets the reply text be added to the intent when the action fires. The
      // sendReply test reads that text back from the broadcast.
      val reply = PendingIntent.getBroadcast(app, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE)
      builder.addAction(NotificationCompat.Action.Builder(0, "Répondre", reply).addRemoteInput(RemoteInput.Builder("reply").build()).build())
    }
    return posted(pkg, builder.build())
  }

  /**
   * Only multipart sends are read here. The tests expect every reply to appear here, short or
   * long, and null means nothing was sent.
   */
  fun lastSms() = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams

  /**
   * The shadow keeps the last send until it is cleared, so clearing lets a test tell a new send
   * from an earlier one.
   */
  fun clearSms() = shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams()
}

/** The whole text of an SMS sent in parts. */
val ShadowSmsManager.TextMultipartParams.text: String get() = parts.joinToString("")
