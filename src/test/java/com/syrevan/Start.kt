/*
 * Feeds one message file to a new AutoReplyService as a WhatsApp post in the given group. It
 * prints the SMS sent, then the courses left for picking, and, when a course index is given, the
 * SMS sent for that course. SEND_SMS and fine location are granted first. The location, if any, is
 * set after the service starts but before the message is posted.
 */
package com.syrevan

import android.Manifest
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): runs it in its Android host, Robolectric, from the manifest. Not a test:
 * surefire runs it only when asked with -Dtest=Start. Takes -Dgroup, -Dmessage (a file), and
 * optionally -Dlocation=lat,lng and -Dcourse (an index of the courses offered for picking).
 */
@RunWith(RobolectricTestRunner::class)
class Start {

  @Test
  fun run() {
    val group = System.getProperty("group")
    val module = Host.module()
    module.setTargetGroup(group)
    Host.grant(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION)
    val service = Host.service()
    System.getProperty("location")?.let {
      // Expects "lat,lng". A value without a comma has no second part and fails here.
      val (lat, lng) = it.split(",").map(String::toDouble)
      Host.locate(lat, lng)
    }
    service.onNotificationPosted(Host.whatsApp(group, File(System.getProperty("message")).readText()))
    printSms()
    val courses = org.json.JSONArray(module.pendingCourses)
    for (i in 0 until courses.length()) println("Course offered for picking, $i: ${courses.getString(i)}")
    System.getProperty("course")?.let {
      module.acceptCourse(it.toDouble())
      printSms()
    }
  }

  private fun printSms() {
    val sms = Host.lastSms() ?: return println("No SMS sent")
    println("SMS to ${sms.destinationAddress}: ${sms.text}")
    // Clearing lets the second print show only the SMS sent for the picked course.
    Host.clearSms()
  }
}
