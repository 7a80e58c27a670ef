/*
 * Checks MainActivity's start-up and session behaviour end to end: the login dialog, and what each
 * account state or role sees in the drawer and the frame. It also covers the account re-check that
 * empties prefs, the backend notification with its version warning, the admin-only system
 * notification dialog and logout. Each test logs in or starts through AppTest, then reads views,
 * prefs, posted notifications, or shadowed dialogs and toasts. Calls to backend change server-side
 * data between steps, so the order of steps inside a test matters.
 */
package com.alrorex.sellers

import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    private fun menu(activity: MainActivity) = activity.findViewById<NavigationView>(R.id.nav_view).menu

    /**
     * Menu order is kept, so the ids come back in drawer order and can be compared against an
     * ordered list, as the normal-account test does.
     */
    private fun visibleItems(activity: MainActivity) =
        (0 until menu(activity).size()).map { menu(activity).getItem(it) }.filter { it.isVisible }.map { it.itemId }

    /**
     * Reads every notification the shadowed NotificationManager has recorded for the application,
     * so posts made by any activity started in the test are seen.
     */
    private fun notifications() = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ).allNotifications

    @Test
    fun startsWithLoginDialogAndDrawer() {
        val activity = start()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById<EditText>(R.id.editTextUsername))
        assertNotNull(dialog.findViewById<EditText>(R.id.editTextPassword))
        assertNotNull(dialog.findViewById<Button>(R.id.buttonLogin))
        // size() counts hidden items too, so 16 is the whole drawer; which items show is checked
        // per role below.
        assertEquals(16, menu(activity).size())
    }

    @Test
    fun frozenAndSuspendedAccountsGetTheirMessage() {
        for ((name, pass, message) in listOf(
            Triple("client2", "c2pass", "Account is Freeze!!.."),
            Triple("client3", "c3pass", "Account is Suspended!!..")
        )) {
            typeLogin(name, pass)
            val dialog = ShadowDialog.getLatestDialog()
            val text = dialog.findViewById<TextView>(R.id.tvLogin)
            waitUntil { text.text.isNotEmpty() }
            assertEquals(message, text.text.toString())
            assertTrue(dialog.isShowing)
            // A refused account must leave no session behind, so no username is stored.
            assertNull(prefs.getString("StringUsername", null))
        }
    }

    @Test
    fun keptSessionShowsResellerHeaderMenuAndClients() {
        val activity = login("reseller1", "res123")
        val header = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("reseller1", header.findViewById<TextView>(R.id.navHeaderUsername).text.toString())
        assertEquals("reseller", header.findViewById<TextView>(R.id.navRole).text.toString())
        val visible = visibleItems(activity)
        // A reseller must not see the admin and sub-admin entries, only the seller and
        // server-check entries below, and lands on MyClient instead of the dashboard.
        for (hidden in listOf(R.id.navSubAdmin, R.id.navResellers, R.id.navAllUsers, R.id.navSystemNotif, R.id.navManageServers)) {
            assertFalse(visible.contains(hidden))
        }
        assertTrue(visible.containsAll(listOf(R.id.navSubResellers, R.id.navMyClients, R.id.navCheckServers)))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frameLayout) is MyClient)
    }

    @Test
    fun keptSessionOfNormalAccountShowsDashboardOnly() {
        val activity = login("client1", "c1pass")
        // A normal account sees exactly these three entries, in this order.
        assertEquals(listOf(R.id.navMyDashboard, R.id.navEarnPoints, R.id.navlogout), visibleItems(activity))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frameLayout) is MyDashBoard)
    }

    @Test
    fun accountCheckLogsOutWhenRoleChangesOrLoginFails() {
        // Each change must make the start-up account check log out: a new role, or a password that
        // no longer matches the one in prefs.
        for (change in listOf("edittype=rolesubreseller", "edittype=editpassword&newpassword=other")) {
            val first = login("reseller1", "res123")
            // the first start's own check answers before the account changes
            waitUntil { first.findViewById<RecyclerView>(R.id.recyclerViewMyClient).adapter != null }
            Thread.sleep(300)
            waitUntil { true }
            // The account is changed on the backend between the two starts, so only the second
            // start's check sees the change and has to empty prefs.
            backend("editaccount.php?username=reseller1&password=res123&$change")
            start()
            waitUntil { prefs.all.isEmpty() }
            // Restores the backend so the next loop can log in again as reseller1 with res123 and
            // the old role.
            backend("reset")
        }
    }

    @Test
    fun startPostsBackendNotificationAndWarnsOfNewVersion() {
        // Sets the notification that the next start posts, with version 11; the test then expects
        // an App Warning dialog whose positive button opens the store page for this package.
        backend("notificationedit.php?username=admin&password=admin123&title=Maintenance&message=Tonight&version=11")
        val activity = login("client1", "c1pass")
        waitUntil { notifications().isNotEmpty() }
        val posted = shadowOf(notifications().last())
        assertEquals("Maintenance", posted.contentTitle)
        assertEquals("Tonight", posted.contentText)
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("App Warning", warning.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("market://details?id=com.alrorex.sellers", opened.data.toString())
    }

    @Test
    fun systemNotificationDialogLoadsAndSavesTheNotification() {
        val activity = login("admin", "admin123")
        menu(activity).performIdentifierAction(R.id.navSystemNotif, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val title = dialog.findViewById<EditText>(R.id.etTitleNotif)!!
        // The dialog fills its fields after it opens, so the test waits for the stored title
        // before reading the version beside it.
        waitUntil { title.text.toString() == "Welcome" }
        assertEquals("10", dialog.findViewById<EditText>(R.id.etAppversion)!!.text.toString())
        title.setText("Holiday")
        dialog.findViewById<EditText>(R.id.etMessageNotif)!!.setText("Closed tomorrow")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Notification saved" }
        // A fresh start must post the saved title, which shows the save reached the backend and
        // not just the dialog.
        start()
        waitUntil { notifications().any { shadowOf(it).contentTitle == "Holiday" } }
    }

    @Test
    fun systemNotificationRefusedForReseller() {
        val activity = login("reseller1", "res123")
        // The dialog opens for a reseller too; the refusal only comes as a toast after confirming.
        menu(activity).performIdentifierAction(R.id.navSystemNotif, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "You are not allowed to set the notification" }
    }

    @Test
    fun logoutClearsSessionAndShowsLogin() {
        val activity = login("client1", "c1pass")
        menu(activity).performIdentifierAction(R.id.navlogout, 0)
        // Logout empties prefs at once, before the activity is destroyed, so the next start shows
        // the login dialog again.
        assertTrue(prefs.all.isEmpty())
        waitUntil { activity.isDestroyed }
        start()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonLogin))
    }
}
