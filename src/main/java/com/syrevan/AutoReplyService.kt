/*
 * Watches posted notifications and answers course offers from watched WhatsApp chats with an SMS
 * reading "ok" plus the chosen course. onNotificationPosted drives the flow. It filters by package
 * and conversation title, applies a cooldown and course-marker checks, and parses courses with
 * extractCourses. It then texts the sender directly, picks the nearest facility by GPS, or stores
 * the candidates for a picker notification. State is shared through MMKV keys (serviceEnabled,
 * targetGroups, maxDistance, pendingCourses, lastSmsPhone) and the companion fields
 * pendingNotification and pendingPhone. A later "ok" SMS from the number last texted switches the
 * service off.
 */
package com.syrevan

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telephony.SmsManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.tencent.mmkv.MMKV

class AutoReplyService : NotificationListenerService() {

    /**
     * Time in milliseconds of the last reply attempt, checked against COOLDOWN_MS. It lives only
     * in this instance, so it starts at 0 after the service is recreated.
     */
    private var lastReplyTime = 0L
    /**
     * Messaging apps whose notifications checkSmsConfirmation inspects for a reply to the last SMS
     * sent.
     */
    private val SMS_PACKAGES = setOf(
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
        "com.android.mms"
    )

    override fun onCreate() {
        super.onCreate()
        // MMKV must be initialized before any MMKV.defaultMMKV() call below. The channels must
        // exist before startForeground posts a notification on CHANNEL_ID.
        MMKV.initialize(applicationContext)
        HospitalDatabase.init(applicationContext)
        ensureNotificationChannel()
        ensurePickerChannel()
        startForeground(NOTIFICATION_ID, buildStatusNotification())
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Repeated on every connect. Creating a channel with an existing ID only updates it, so
        // running this again is harmless.
        ensureNotificationChannel()
        ensurePickerChannel()
        startForeground(NOTIFICATION_ID, buildStatusNotification())
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        // Asks the system to bind the listener again so notifications keep arriving.
        requestRebind(ComponentName(this, AutoReplyService::class.java))
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Runs before every other filter, so SMS-app notifications are checked even though the
        // WhatsApp checks below reject them.
        checkSmsConfirmation(sbn)

        val mmkv = MMKV.defaultMMKV() ?: return
        // The service counts as enabled when the key was never written.
        if (!mmkv.decodeBool("serviceEnabled", true)) return

        // A missing title becomes empty, which shouldReplyAny never matches against a non-empty
        // group name.
        val convTitle = extractTitle(sbn.notification) ?: ""

        if (!shouldReplyAny(sbn.packageName, convTitle)) return
        // Notifications without any action are skipped, even though the reply itself goes out by
        // SMS.
        if (sbn.notification.actions.isNullOrEmpty()) return

        val now = System.currentTimeMillis()
        // Any message arriving within 5000 ms of the last reply attempt is dropped without
        // parsing.
        if (now - lastReplyTime < COOLDOWN_MS) return

        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.notification) ?: return
        // Only the newest message in the MessagingStyle history is considered.
        val lastMsg = style.messages?.lastOrNull() ?: return
        val messageText = lastMsg.text?.toString()?.trim() ?: return
        val sender = lastMsg.person
        val senderName = sender?.name?.toString()
        val senderKey = sender?.key
        val senderUri = sender?.uri

        android.util.Log.d(TAG, "Sender: name='$senderName' key='$senderKey' uri='$senderUri'")

        // Matches ten digits starting with 06 or 07, for example "0612345678".
        val phoneRegex = Regex("0[67]\\d{8}")
        // Messages starting with "ok" skip the course-marker check
        if (!messageText.lowercase().startsWith("ok")) {
            // Counts as a course when the text has an arrow marker, a 06/07 number, IMMÉDIAT
            // together with a slash, or the red circle together with a slash.
            val isCourse = messageText.contains("▶") || messageText.contains("►") || phoneRegex.containsMatchIn(messageText) || (messageText.uppercase().contains("IMMÉDIAT") && messageText.contains("/")) || (messageText.contains("🔴") && messageText.contains("/"))
            if (!isCourse) return
        }

        val courses = extractCourses(messageText)
        android.util.Log.d(TAG, "Parsed ${courses.size} courses from message")

        // A number written in the message wins over the sender's contact entry.
        val phone = phoneRegex.find(messageText)?.value ?: resolvePhoneFromUri(senderUri)

        // Stored for every message that passes the marker check, overwriting the previous values,
        // even if no reply follows.
        pendingNotification = sbn.notification
        pendingPhone = phone

        // A value of 0 or less means no distance limit.
        val maxDistKm = MMKV.defaultMMKV()?.decodeDouble("maxDistance", 0.0) ?: 0.0

        if (courses.size > 1) {
            // The cooldown starts here whether the outcome is an SMS or a picker.
            lastReplyTime = now
            // Courses are grouped by facility name, ignoring case. "CHU ▶ A" and "chu ▶ B" share
            // the key "CHU", so only those two go to the picker and the rest are dropped.
            val byHospital = courses.groupBy { extractCourseName(it).uppercase() }
            val conflicts = byHospital.filter { it.value.size > 1 }
            if (conflicts.isNotEmpty()) {
                val conflictCourses = conflicts.values.flatten()
                showCoursePicker(conflictCourses)
                android.util.Log.d(TAG, "Same hospital conflict, showing picker for ${conflictCourses.size} courses")
                return
            }
            // Null when there is no location fix or when no course maps to a known hospital within
            // the limit. In that case every course goes to the picker.
            val bestCourse = selectClosestCourse(courses)
            if (bestCourse != null) {
                val reply = "ok — $bestCourse"
                // Without a phone number nothing is sent, but the cooldown has already started.
                if (phone != null) {
                    sendSms(phone, reply)
                }
                android.util.Log.d(TAG, "GPS auto-selected: '$reply'")
            } else {
                showCoursePicker(courses)
                android.util.Log.d(TAG, "GPS unavailable, showing picker for ${courses.size} courses")
            }
            return
        }

        // Zero parsed courses, for example an "ok" message without markers, falls back to the
        // first address-like line.
        val course = if (courses.size == 1) courses[0] else {
            extractDestination(messageText)
        }

        // The trip is skipped only when its distance is known. A missing fix or an unknown
        // facility does not block the reply.
        if (maxDistKm > 0 && course != null) {
            val distKm = getDistanceToCourse(course)
            if (distKm != null && distKm > maxDistKm) {
                android.util.Log.d(TAG, "Course too far (%.1f km > $maxDistKm km), skipping".format(distKm))
                return
            }
        }

        // Produces, for example, "ok — CHU Nord / Gare", or a bare "ok" when no destination was
        // found.
        val replyText = if (course != null) "ok — $course" else "ok"
        lastReplyTime = now

        if (phone != null) {
            sendSms(phone, replyText)
            android.util.Log.d(TAG, "SMS sent: '$replyText'")
        } else {
            android.util.Log.w(TAG, "No phone number found, cannot send SMS")
        }
    }

    /**
     * Saves the candidates as a JSON array string under pendingCourses, replacing any earlier
     * list. It then posts a high-priority notification that opens the app's launcher activity.
     * Reusing PICKER_NOTIFICATION_ID replaces an earlier picker notification instead of stacking a
     * new one.
     */
    private fun showCoursePicker(courses: List<String>) {
        val json = org.json.JSONArray()
        for (c in courses) json.put(c)
        MMKV.defaultMMKV()?.encode("pendingCourses", json.toString())
        android.util.Log.d(TAG, "Stored ${courses.size} pending courses for UI picker")

        val nm = getSystemService(NotificationManager::class.java)
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val openPending = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val pickerNotif = NotificationCompat.Builder(this, PICKER_CHANNEL_ID)
            .setContentTitle("${courses.size} courses disponibles")
            .setContentText("Ouvrir SyreVan pour choisir")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openPending)
            .build()

        nm.notify(PICKER_NOTIFICATION_ID, pickerNotif)
    }

    /**
     * Group chats carry the conversation title, so it is preferred over the plain notification
     * title.
     */
    private fun extractTitle(notification: Notification): String? {
        val extras = notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
            ?: extras.getCharSequence(Notification.EXTRA_TITLE)
        return title?.toString()?.trim()
    }

    /**
     * Resolves a sender URI in two steps. It reads the contact's _id, then reads the first phone
     * row for that contact_id and strips spaces, dashes and parentheses. Any exception is logged
     * and gives null, as do an empty URI and a contact without rows.
     */
    private fun resolvePhoneFromUri(uri: String?): String? {
        if (uri.isNullOrEmpty()) return null
        try {
            val contentUri = android.net.Uri.parse(uri)
            val contactId: String? = contentResolver.query(
                contentUri, arrayOf("_id"), null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }

            if (contactId != null) {
                val phones = contentResolver.query(
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf("data1"),
                    "contact_id = ?",
                    arrayOf(contactId),
                    null
                )
                val phone: String? = phones?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0)?.replace(Regex("[\\s\\-()]"), "") else null
                }
                android.util.Log.d(TAG, "Resolved phone from contact URI: $phone")
                return phone
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Failed to resolve phone from URI: ${e.message}")
        }
        return null
    }

    /**
     * Fires only for SMS-app notifications, only after an SMS has been sent (lastSmsPhone is set),
     * and only while the service is enabled. If the text starts with "ok" and the title normalizes
     * to the last texted number, auto-reply is turned off. lastSmsPhone is removed, so the same
     * confirmation cannot trigger twice. A title showing a contact name instead of a number never
     * matches.
     */
    private fun checkSmsConfirmation(sbn: StatusBarNotification) {
        if (sbn.packageName !in SMS_PACKAGES) return
        val lastSmsPhone = MMKV.defaultMMKV()?.decodeString("lastSmsPhone") ?: return
        val mmkv = MMKV.defaultMMKV() ?: return
        if (!mmkv.decodeBool("serviceEnabled", true)) return

        val extras = sbn.notification.extras ?: return
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim() ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim() ?: return
        android.util.Log.d(TAG, "SMS notification: from='$title' text='$text'")

        if (text.lowercase().startsWith("ok") && lastSmsPhone.isNotEmpty() && normalizePhone(title) == normalizePhone(lastSmsPhone)) {
            android.util.Log.d(TAG, "SMS confirmation from $title — disabling service")
            MMKV.defaultMMKV()?.encode("serviceEnabled", false)
            MMKV.defaultMMKV()?.remove("lastSmsPhone")
            val nm = getSystemService(NotificationManager::class.java)
            val confirmNotif = NotificationCompat.Builder(this, PICKER_CHANNEL_ID)
                .setContentTitle("Course confirmee")
                .setContentText("Auto-reply desactive")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            // The offset ID (3001) keeps this notification from replacing an open picker
            // notification.
            nm.notify(PICKER_NOTIFICATION_ID + 1000, confirmNotif)
        }
    }

    /**
     * Removes whitespace, dashes, parentheses and plus signs, then turns a leading 33 into 0 when
     * at least 11 characters remain. For example, "+33 6 12 34 56 78" becomes "33612345678" and
     * then "0612345678".
     */
    private fun normalizePhone(phone: String): String {
        var p = phone.replace(Regex("[\\s\\-()+ ]"), "")
        if (p.startsWith("33") && p.length >= 11) {
            p = "0" + p.substring(2)
        }
        return p
    }

    /**
     * Gives null when there is no last known location or the facility name is not in
     * HospitalDatabase. Otherwise it gives the haversine distance from GpsHelper, compared against
     * maxDistance.
     */
    private fun getDistanceToCourse(courseLine: String): Double? {
        val loc = GpsHelper.getLastKnownLocation(this) ?: return null
        val courseName = extractCourseName(courseLine)
        val hospital = HospitalDatabase.findHospital(courseName) ?: return null
        return GpsHelper.haversineDistance(loc.latitude, loc.longitude, hospital.lat, hospital.lng)
    }

    /**
     * Answers through the notification's own inline reply. It takes the first action that has
     * remote inputs, fills each of its result keys with the same text, and fires that action's
     * PendingIntent. Returns false when no such action exists or the intent has been cancelled.
     */
    fun sendReply(notification: Notification, replyText: String): Boolean {
        val actions = notification.actions ?: return false
        val replyAction = actions.firstOrNull { !it.remoteInputs.isNullOrEmpty() } ?: return false
        val remoteInputs = replyAction.remoteInputs ?: return false

        val sendIntent = Intent()
        val bundle = Bundle()
        for (remoteInput in remoteInputs) {
            bundle.putCharSequence(remoteInput.resultKey, replyText)
        }
        RemoteInput.addResultsToIntent(remoteInputs, sendIntent, bundle)

        return try {
            replyAction.actionIntent.send(this, 0, sendIntent)
            true
        } catch (e: PendingIntent.CanceledException) {
            android.util.Log.w(TAG, "Reply PendingIntent cancelled: ${e.message}")
            false
        }
    }

    /**
     * Keeps the course whose facility is nearest, skipping courses with unknown facilities or
     * beyond maxDistance. The strict comparison keeps the earlier course on a tie.
     */
    private fun selectClosestCourse(courses: List<String>): String? {
        val loc = GpsHelper.getLastKnownLocation(this) ?: return null
        var bestCourse: String? = null
        var bestDist = Double.MAX_VALUE
        val driverLat = loc.latitude
        val driverLng = loc.longitude
        val maxDistKm = MMKV.defaultMMKV()?.decodeDouble("maxDistance", 0.0) ?: 0.0

        for (course in courses) {
            val facility = extractCourseName(course)
            val hospital = HospitalDatabase.findHospital(facility) ?: continue
            val dist = GpsHelper.haversineDistance(driverLat, driverLng, hospital.lat, hospital.lng)
            android.util.Log.d(TAG, "  $facility → ${hospital.name} (${"%.1f".format(dist)} km)")
            if (maxDistKm > 0 && dist > maxDistKm) {
                android.util.Log.d(TAG, "  Skipped: too far (max $maxDistKm km)")
                continue
            }
            if (dist < bestDist) {
                bestDist = dist
                bestCourse = course
            }
        }
        return bestCourse
    }

    /**
     * Silently skips sending without SEND_SMS permission. divideMessage splits long text into
     * parts.
     */
    private fun sendSms(phone: String, text: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED) {
            android.util.Log.w(TAG, "SMS permission not granted, skipping")
            return
        }
        try {
            val smsManager = SmsManager.getDefault()
            smsManager.sendMultipartTextMessage(phone, null, smsManager.divideMessage(text), null, null)
            // Written only when the send call did not throw. This arms checkSmsConfirmation for
            // this number.
            MMKV.defaultMMKV()?.encode("lastSmsPhone", phone)
            android.util.Log.d(TAG, "SMS sent to $phone: '$text'")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "SMS failed: ${e.message}")
        }
    }

    private fun ensureNotificationChannel() {
        // Low importance keeps the ongoing status notification quiet.
        val channel = NotificationChannel(
            CHANNEL_ID, "Auto-Reply Service",
            NotificationManager.IMPORTANCE_LOW
        )
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    private fun ensurePickerChannel() {
        // High importance lets picker and confirmation notifications pop up.
        val channel = NotificationChannel(
            PICKER_CHANNEL_ID, "Course Picker",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Notifications pour choisir une course" }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    private fun buildStatusNotification(): Notification {
        val mmkv = MMKV.defaultMMKV()
        // Reads only the single targetGroup key, not the targetGroups list that shouldReplyAny
        // also checks.
        val targetGroup = mmkv?.decodeString("targetGroup") ?: ""
        val statusText = if (targetGroup.isEmpty()) "Monitoring WhatsApp" else "Watching: $targetGroup"

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SyreVan Active")
            .setContentText(statusText)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    companion object {
        private const val TAG = "AutoReplyService"
        private const val CHANNEL_ID = "auto_reply_service"
        private const val NOTIFICATION_ID = 1001
        private const val COOLDOWN_MS = 5000L
        private const val PICKER_CHANNEL_ID = "course_picker"
        private const val PICKER_NOTIFICATION_ID = 2001

        val WHATSAPP_PACKAGES = setOf(
            "com.whatsapp",
            "com.whatsapp.w4b"
        )

        /**
         * Kept in the companion object so other code in the process can read the last course
         * notification and phone number.
         */
        var pendingNotification: Notification? = null
        var pendingPhone: String? = null

        /**
         * Picks a destination line from a message. It returns the first trimmed, non-empty line
         * containing "/" and no warning sign. Otherwise it returns the first line longer than 3
         * characters that contains a letter and has no 06/07-digit sequence, no warning signs and
         * none of the listed keywords. From "IMMÉDIAT\nGare / CHU" it returns "Gare / CHU".
         */
        fun extractDestination(message: String): String? {
            val lines = message.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
            val addrLine = lines.firstOrNull { line ->
                line.contains("/") && !line.contains("⚠") && !line.contains("⛔")
            }
            if (addrLine != null) return addrLine
            return lines.firstOrNull { line ->
                line.length > 3
                    && !line.contains("0[67]\\d".toRegex())
                    && !line.contains("⚠")
                    && !line.contains("⛔")
                    && !line.lowercase().contains("immédiat")
                    && !line.lowercase().contains("bt a bord")
                    && !line.lowercase().contains("appel")
                    && !line.lowercase().contains("sms")
                    && line.any { it.isLetter() }
            }
        }

        /**
         * In arrow mode, each arrow line starts a course and the lines after it are appended with
         * a space. Lines before the first arrow are dropped. In urgent mode, each marker line arms
         * the search, and the next line with "/" and no warning sign becomes a course. For
         * example, "🔴\nNice / Cannes" gives ["Nice / Cannes"]. A message with neither marker gives
         * an empty list.
         */
        fun extractCourses(message: String): List<String> {
            val lines = message.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
            val courses = mutableListOf<String>()
            val hasArrow = lines.any { it.contains("▶") || it.contains("►") }
            val isUrgent = lines.any { it.uppercase().contains("IMMÉDIAT") || it.contains("🔴") }

            if (hasArrow) {
                var currentCourse = StringBuilder()
                for (line in lines) {
                    if (line.contains("▶") || line.contains("►")) {
                        if (currentCourse.isNotEmpty()) {
                            courses.add(currentCourse.toString().trim())
                        }
                        currentCourse = StringBuilder(line)
                    } else {
                        if (currentCourse.isNotEmpty()) {
                            currentCourse.append(" ").append(line)
                        }
                    }
                }
                if (currentCourse.isNotEmpty()) {
                    courses.add(currentCourse.toString().trim())
                }
            } else if (isUrgent) {
                var hadPriority = false
                for (line in lines) {
                    val upper = line.uppercase()
                    val priorityMarker = upper.contains("IMMÉDIAT") || line.contains("🔴")
                    if (priorityMarker) {
                        hadPriority = true
                        continue
                    }
                    if (hadPriority && line.contains("/")
                        && !line.contains("⚠") && !line.contains("⛔")) {
                        courses.add(line)
                        hadPriority = false
                    }
                }
            }
            return courses
        }

        /**
         * Takes the text before the first arrow, or else before the first "/", and trims it. A
         * marker at index 0 is not used; when no usable marker exists, the first 20 characters are
         * kept. For example, "CHU Nord ▶ 14h" gives "CHU Nord".
         */
        fun extractCourseName(course: String): String {
            val arrowIndex = course.indexOfAny(charArrayOf('▶', '►'))
            return if (arrowIndex > 0) {
                course.substring(0, arrowIndex).trim()
            } else {
                course.indexOf("/").let { if (it > 0) course.substring(0, it).trim() else course.take(20) }
            }
        }

        /**
         * Only WhatsApp packages qualify. The title must contain a non-empty group name from the
         * targetGroups JSON array, ignoring case. An empty array falls back to the single
         * targetGroup key, and an empty value there means no reply.
         */
        fun shouldReplyAny(packageName: String, title: String): Boolean {
            if (packageName !in WHATSAPP_PACKAGES) return false
            val mmkv = MMKV.defaultMMKV() ?: return false
            val groupsJson = mmkv.decodeString("targetGroups") ?: "[]"
            val groupsArr = org.json.JSONArray(groupsJson)
            if (groupsArr.length() == 0) {
                val single = mmkv.decodeString("targetGroup") ?: ""
                return single.isNotEmpty() && title.trim().contains(single.trim(), ignoreCase = true)
            }
            val trimmedTitle = title.trim()
            for (i in 0 until groupsArr.length()) {
                val g = groupsArr.getString(i).trim()
                if (g.isNotEmpty() && trimmedTitle.contains(g, ignoreCase = true)) {
                    return true
                }
            }
            return false
        }

        /**
         * Same substring rule as shouldReplyAny, applied to one group name passed in by the
         * caller.
         */
        fun shouldReply(packageName: String, title: String, targetGroup: String): Boolean {
            if (packageName !in WHATSAPP_PACKAGES) return false
            if (targetGroup.isEmpty()) return false
            return title.trim().contains(targetGroup.trim(), ignoreCase = true)
        }
    }
}
