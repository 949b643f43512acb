/*
 * Checks the rules beneath the jobs one at a time: how courses, facilities and destinations are
 * cut from a message, which packages and groups are answered, how hospitals are matched, and how
 * distances and locations are found. The companion functions of AutoReplyService are called
 * directly. Settings still go through the module, because shouldReplyAny reads what the module
 * stores.
 */
package com.syrevan

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.location.Location
import android.location.LocationManager
import com.syrevan.AutoReplyService.Companion.extractCourseName
import com.syrevan.AutoReplyService.Companion.extractCourses
import com.syrevan.AutoReplyService.Companion.extractDestination
import com.syrevan.AutoReplyService.Companion.shouldReplyAny
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
  private val module = Host.module()

  @Test
  fun `courses are split at arrows, or taken after each urgent marker`() {
    // Lines before the first arrow are dropped, a following line with no arrow (10h30) joins its
    // course, and each arrow line starts a new course.
    assertEquals(
      listOf("HEGP ▶ Boulogne 10h30", "Bichat ► Clichy"),
      extractCourses("Bonjour\nHEGP ▶ Boulogne\n10h30\n\nBichat ► Clichy"),
    )
    // After each marker, the first slash line counts and the ⚠ line is passed over. Necker, the
    // second line after the first marker, is left out.
    assertEquals(
      listOf("HEGP / Boulogne", "Bichat / Clichy"),
      extractCourses("🔴 IMMÉDIAT\nHEGP / Boulogne\nNecker / Paris\nimmédiat\n⚠ BT a bord / fauteuil\nBichat / Clichy"),
    )
    // A slash line without a marker is no course.
    assertEquals(emptyList<String>(), extractCourses("HEGP / Boulogne 0612345678"))
  }

  @Test
  fun `a course's facility is before the arrow, else before the slash, else its first 20 characters`() {
    assertEquals("HEGP", extractCourseName("HEGP ▶ Boulogne / 92"))
    // With nothing before the arrow, the text before the slash is used instead.
    assertEquals("▶ Boulogne", extractCourseName("▶ Boulogne / 92"))
    assertEquals("Bichat", extractCourseName("Bichat / Clichy"))
    // With neither an arrow nor a slash, the facility is the first 20 characters.
    assertEquals("Course sans repère d", extractCourseName("Course sans repère du tout"))
  }

  @Test
  fun `the destination is the first line with a slash, else the first plain line`() {
    // The ⚠ line is skipped even though it has a slash.
    assertEquals("HEGP / Boulogne", extractDestination("⚠ BT a bord / fauteuil\nHEGP / Boulogne\nBichat / Clichy"))
    // The marker, "ok", the number, "Appel svp" and the ⛔ line are all passed over before the
    // plain line.
    assertEquals("Necker Paris 15", extractDestination("IMMÉDIAT\nok\n0612345678\nAppel svp\n⛔ pas de sms\nNecker Paris 15"))
    // Lines holding only digits leave no destination.
    assertNull(extractDestination("0612345678\n1234"))
  }

  @Test
  fun `only WhatsApp messages of a watched group are answered`() {
    // No group is watched yet.
    assertFalse(shouldReplyAny("com.whatsapp", "Courses 92"))
    module.setTargetGroup("courses")
    // The group matches regardless of case, and the com.whatsapp.w4b package counts as WhatsApp
    // too.
    assertTrue(shouldReplyAny("com.whatsapp.w4b", " COURSES 92 "))
    assertFalse(shouldReplyAny("com.google.android.apps.messaging", "Courses 92"))
    module.addTargetGroup(" ")
    module.addTargetGroup("Urgences")
    assertTrue(shouldReplyAny("com.whatsapp", "urgences 75"))
    // After these additions, "Courses 92" is no longer answered, so the earlier "courses" entry no
    // longer counts.
    assertFalse(shouldReplyAny("com.whatsapp", "Courses 92"))
  }

  @Test
  fun `hospitals are found by their short names, in any case and without accents`() {
    // init must come before findHospital, which finds nothing otherwise.
    HospitalDatabase.init(Host.app)
    for (name in listOf("HEGP", "Hegp", "Hôpital Pompidou")) assertEquals(48.8393, HospitalDatabase.findHospital(name)!!.lat, 0.0)
    for (name in listOf("Pitié-Salpêtrière", "PITIE SALPETRIERE")) assertEquals("Hôpital de la Pitié-Salpêtrière", HospitalDatabase.findHospital(name)!!.name)
    // "HEGPX" is not the whole word "HEGP".
    assertNull(HospitalDatabase.findHospital("HEGPX Domicile"))
    assertNull(HospitalDatabase.findHospital(""))
  }

  @Test
  fun `distances are great-circle km, from the newest last known location`() {
    // One degree of longitude on the equator.
    assertEquals(111.195, GpsHelper.haversineDistance(0.0, 0.0, 0.0, 1.0), 0.001)
    val lm = shadowOf(Host.app.getSystemService(LocationManager::class.java))
    fun at(provider: String, time: Long) = Location(provider).apply { latitude = 48.0; longitude = 2.0; this.time = time }
    lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 1000))
    lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 2000))
    // Without a location permission, the result is null even though fixes exist.
    assertNull(GpsHelper.getLastKnownLocation(Host.app))
    Host.grant(ACCESS_COARSE_LOCATION)
    // COARSE alone is enough, and the network fix at time 2000 beats the GPS fix at 1000.
    assertEquals(LocationManager.NETWORK_PROVIDER, GpsHelper.getLastKnownLocation(Host.app)!!.provider)
  }

  @Test
  fun `an index out of range changes nothing`() {
    module.addTargetGroup("Courses 92")
    module.removeTargetGroup(1.0)
    module.removeTargetGroup(-1.0)
    assertEquals("[\"Courses 92\"]", module.targetGroups)
    // Writes the pending list straight into storage under the key the module reads it from.
    com.tencent.mmkv.MMKV.defaultMMKV()!!.encode("pendingCourses", "[\"HEGP ▶ Boulogne\"]")
    // Index 1 is past the end of a list of one.
    module.acceptCourse(1.0)
    assertEquals("[\"HEGP ▶ Boulogne\"]", module.pendingCourses)
  }
}
