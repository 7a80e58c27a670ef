/*
 * Drives the login flow under Robolectric with the helpers inherited from AppTest. A correct pair
 * must leave MainActivity showing MyDashBoard, keep the session in prefs and fill the dashboard
 * views. A wrong pair must leave the login dialog open with its error text.
 */
package com.alrorex.sellers

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    @Test
    fun rightPairLandsOnDashboardWithFigures() {
        val activity = login("client1", "c1pass")
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frameLayout) is MyDashBoard)
        // the role and user id are kept through crypto.encrypt and come back as they were
        assertEquals("normal", crypto.decrypt(k, prefs.getString("StringUserlevel", null)))
        assertEquals("5", crypto.decrypt(k, prefs.getString("StringUserID", null)))
        // The password is read back as stored, without crypto.decrypt, unlike the role and user id
        // above.
        assertEquals("c1pass", prefs.getString("StringPassword", null))
        assertEquals("client1", activity.findViewById<TextView>(R.id.DBusername).text.toString())
        assertEquals("5", activity.findViewById<TextView>(R.id.DBcredits).text.toString())
        assertEquals("30", activity.findViewById<TextView>(R.id.DBduration).text.toString())
    }

    @Test
    fun wrongPairShowsInvalid() {
        typeLogin("client1", "wrong")
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvLogin)
        // The message view can still be empty here, so the test waits for it to get text before
        // comparing it.
        waitUntil { message.text.isNotEmpty() }
        assertEquals("Invalid Username Or Password!!..", message.text.toString())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
