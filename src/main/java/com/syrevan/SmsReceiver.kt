/*
 * Waits for a reply from the number that NativeAutoReplyModule.acceptCourse stored under
 * "lastSmsPhone". Both numbers are normalised to the national 0-prefixed form before comparing. If
 * the reply begins with "ok" in any case, it sets serviceEnabled to false, removes the stored
 * number and posts a notification. With no stored number every message is ignored.
 */
package com.syrevan

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log
import androidx.core.app.NotificationCompat
import com.tencent.mmkv.MMKV

class SmsReceiver : BroadcastReceiver() {

  companion object {
    private const val TAG = "SmsReceiver"
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

    // MMKV is initialised with the broadcast's context because the receiver may run in a process
    // where the app has not initialised it.
    MMKV.initialize(context)
    val mmkv = MMKV.defaultMMKV() ?: return

    val lastPhone = mmkv.decodeString("lastSmsPhone") ?: return

    val bundle = intent.extras ?: return
    val pdus = bundle.get("pdus") as? Array<*> ?: return
    // Each pdu is one raw message part, and "format" tells createFromPdu how to decode it.
    val format = bundle.getString("format") ?: return

    for (pdu in pdus) {
      val sms = SmsMessage.createFromPdu(pdu as ByteArray, format)
      // Spaces, dashes and parentheses are stripped. A part without a sender or body is skipped.
      val from = sms.originatingAddress?.replace(Regex("[\\s\\-()]"), "") ?: continue
      val body = sms.messageBody?.trim() ?: continue

      Log.d(TAG, "SMS from $from: '$body'")

      if (normalizePhone(from) != normalizePhone(lastPhone)) continue
      // A case-insensitive prefix test on the trimmed body, so "OK merci" and "okay" both match.
      if (!body.lowercase().startsWith("ok")) continue

      Log.d(TAG, "Confirmation SMS received — disabling service")
      mmkv.encode("serviceEnabled", false)
      mmkv.remove("lastSmsPhone")

      val nm = context.getSystemService(NotificationManager::class.java)
      // The fixed id 3001 replaces an earlier confirmation notification instead of stacking a new
      // one.
      nm.notify(
        3001,
        NotificationCompat.Builder(context, "auto_reply_service")
          .setContentTitle("Course confirmee")
          .setContentText("Auto-reply desactive")
          .setSmallIcon(R.mipmap.ic_launcher)
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setAutoCancel(true)
          .build(),
      )
      // Only the first matching part is acted on.
      return
    }
  }

  // Converts +33 / 33 prefixed numbers to the national 0-prefixed form
  private fun normalizePhone(phone: String): String {
    val clean = phone.replace(Regex("[\\s\\-()]"), "")
    // For example, "+33612345678" becomes "0612345678", and "33612345678" (11 characters) becomes
    // the same. Any other form is returned cleaned but otherwise unchanged.
    if (clean.startsWith("+33")) return "0${clean.substring(3)}"
    if (clean.startsWith("33") && clean.length == 11) return "0${clean.substring(2)}"
    return clean
  }
}
