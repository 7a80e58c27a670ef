/*
 * Robolectric tests of the server screens, run as admin, and of the earn-points screen, run as
 * client1. open() picks a drawer item and waits for the list's adapter. texts() waits until every
 * row is bound and then reads one column. servers() reads a column straight from the backend's
 * server list, so each change is checked both on screen and at the source. Edit and delete are
 * reached through swipe(), which calls the swipe callback directly instead of simulating a
 * gesture. That call needs a bound row, so tests call texts() before they swipe.
 */
package com.alrorex.sellers

import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServersTest : AppTest() {
    private fun open(activity: MainActivity, item: Int, list: Int): RecyclerView {
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        // The list view exists only once the chosen screen is in place, so the lookup may return
        // null until then; the safe call allows for that.
        waitUntil { activity.findViewById<RecyclerView>(list)?.adapter != null }
        return activity.findViewById(list)
    }

    private fun texts(list: RecyclerView, id: Int): List<String> {
        // A holder must exist at every adapter position before any text is read, since an unbound
        // position would fail at the `!!` below.
        waitUntil { (0 until list.adapter!!.itemCount).all { list.findViewHolderForAdapterPosition(it) != null } }
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString()
        }
    }

    private fun servers(field: String): List<String> {
        // Reads the backend's current server list and takes one field per entry, in the backend's
        // order.
        val data = backend("serverlist.php").getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it).getString(field) }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun swipe(list: RecyclerView, position: Int, direction: Int) {
        // The ItemTouchHelper is taken as the list's first item decoration. Its private mCallback
        // field is read by reflection so that onSwiped runs the app's swipe handling for the given
        // row and direction.
        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
        (callback as ItemTouchHelper.Callback).onSwiped(list.findViewHolderForAdapterPosition(position)!!, direction)
    }

    @Test
    fun checkServersShowsStatusesInTheirColoursAndFilters() {
        val activity = login("admin", "admin123")
        val list = open(activity, R.id.navCheckServers, R.id.recyclerViewCheckServer)
        assertEquals(listOf("SG-1", "US-2"), texts(list, R.id.ServerName))
        val statuses = (0 until 2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.ServerStatus) }
        assertEquals(listOf("Online", "Offline"), statuses.map { it.text.toString() })
        // Online and Offline get different text colours, compared as ints parsed from the colour
        // strings.
        assertEquals(listOf(Color.parseColor("#FF03DAC5"), Color.parseColor("#FD0000")), statuses.map { it.currentTextColor })
        // The lower-case query "us" still matches US-2, and an empty query brings back both rows.
        search(activity.window.decorView)!!.setQuery("us", false)
        assertEquals(listOf("US-2"), texts(list, R.id.ServerName))
        search(activity.window.decorView)!!.setQuery("", false)
        assertEquals(listOf("SG-1", "US-2"), texts(list, R.id.ServerName))
    }

    @Test
    fun manageServersListsExpandsAndFilters() {
        val activity = login("admin", "admin123")
        val list = open(activity, R.id.navManageServers, R.id.recyclerViewManageServers)
        assertEquals(listOf("SG-1", "US-2"), texts(list, R.id.tvServerName))
        // Position 1 is US-2, whose details stay hidden until the row is clicked; the click shows
        // its category and port.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.GONE, row.findViewById<View>(R.id.Lport).visibility)
        row.performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.LServerCategory).visibility)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.Lport).visibility)
        assertEquals("vip", row.findViewById<TextView>(R.id.tvServerCategory).text.toString())
        assertEquals("8443", row.findViewById<TextView>(R.id.tvSPort).text.toString())
        search(activity.window.decorView)!!.setQuery("sg", false)
        assertEquals(listOf("SG-1"), texts(list, R.id.tvServerName))
        search(activity.window.decorView)!!.setQuery("", false)
        assertEquals(listOf("SG-1", "US-2"), texts(list, R.id.tvServerName))
    }

    @Test
    fun addsAServerAndRefusesATakenName() {
        val activity = login("admin", "admin123")
        val list = open(activity, R.id.navManageServers, R.id.recyclerViewManageServers)
        // The same form is sent twice. SG-1 already exists and is refused, while JP-3 is new and
        // is added; each answer arrives as a toast.
        for ((name, answer) in listOf("SG-1" to "Server SG-1 already exists", "JP-3" to "Server JP-3 added")) {
            activity.findViewById<Button>(R.id.btnAddServer).performClick()
            val form = dialog()
            form.findViewById<EditText>(R.id.etServerName)!!.setText(name)
            form.findViewById<EditText>(R.id.etServerIP)!!.setText("10.0.0.3")
            // Category position 2 is private, as the label confirms.
            form.findViewById<Spinner>(R.id.AddCategoryspinner)!!.setSelection(2)
            waitUntil { form.findViewById<TextView>(R.id.tvAddServer)!!.text.toString() == "private" }
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == answer }
            // the list loads again two seconds after the form is sent
            val shown = list.adapter
            // Advances the main looper's clock by two seconds, then waits for an adapter other
            // than the one kept in shown.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
            waitUntil { list.adapter !== shown }
        }
        // After both rounds the list holds three servers. The new one starts Offline, and the
        // backend stores its category as private.
        val rows = (list.adapter as ManageServerAdapter).recyclerViewDataList
        assertEquals(listOf("SG-1", "US-2", "JP-3"), rows.map { it.serverName })
        assertEquals("Offline", rows[2].serverStatus)
        assertEquals("private", servers("ServerCategory")[2])
    }

    @Test
    fun installsAServerAndShowsTheDetails() {
        val activity = login("admin", "admin123")
        open(activity, R.id.navManageServers, R.id.recyclerViewManageServers)
        activity.findViewById<Button>(R.id.btnInstallServer).performClick()
        val form = dialog()
        form.findViewById<EditText>(R.id.InstallServerName)!!.setText("DE-4")
        form.findViewById<EditText>(R.id.InstallServerIP)!!.setText("10.0.0.4")
        form.findViewById<EditText>(R.id.InstallRootPass)!!.setText("secret")
        form.findViewById<Spinner>(R.id.TypeCategoryspinner)!!.setSelection(1)
        // OS position 3 is debian10, as its label confirms; the type and OS choices both appear in
        // the expected details message.
        form.findViewById<Spinner>(R.id.OSCategoryspinner)!!.setSelection(3)
        waitUntil { form.findViewById<TextView>(R.id.OSselected)!!.text.toString() == "debian10" }
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The install answer opens a second dialog, so a newest dialog other than the form means
        // the details have arrived.
        waitUntil { dialog() !== form }
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals("Server DE-4 (10.0.0.4) installed: premium gaming server on debian10, port 443, Online", message)
        assertEquals("Installation Details", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The installed server comes third and the backend reports it Online.
        assertEquals(listOf("Online", "Offline", "Online"), servers("Status"))
    }

    @Test
    fun anAddAnsweredAfterTheScreenWasLeftIsHarmless() {
        val activity = login("admin", "admin123")
        open(activity, R.id.navManageServers, R.id.recyclerViewManageServers)
        activity.findViewById<Button>(R.id.btnAddServer).performClick()
        // The add form is sent empty inside withoutConnection, and the toast the test then waits
        // for reads the literal text null.
        withoutConnection {
            // Runs pending main-thread work so the add dialog is showing before its button is
            // fetched.
            shadowOf(getMainLooper()).idle()
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // the form is sent; the user leaves before the main thread has taken the answer
            shadowOf(getMainLooper()).runOneTask()
            // Only one main-thread task has run before the user leaves, and the transaction is
            // applied at once, so the add screen is gone before its answer is handled.
            activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navMyDashboard, 0)
            activity.supportFragmentManager.executePendingTransactions()
            waitUntil { ShadowToast.getTextOfLatestToast() == "null" }
        }
    }

    @Test
    fun swipeRightEditsTheServerOrRestoresTheRow() {
        val activity = login("admin", "admin123")
        val list = open(activity, R.id.navManageServers, R.id.recyclerViewManageServers)
        // Called only so every row is bound before swipe looks up a holder.
        texts(list, R.id.tvServerName)
        // A right swipe opens the edit form filled from the row; cancelling must leave the row as
        // it was.
        swipe(list, 0, ItemTouchHelper.RIGHT)
        var form = dialog()
        assertEquals("SG-1", form.findViewById<EditText>(R.id.etServerName)!!.text.toString())
        assertEquals("10.0.0.1", form.findViewById<EditText>(R.id.etServerIP)!!.text.toString())
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(listOf("SG-1", "US-2"), texts(list, R.id.tvServerName))

        swipe(list, 0, ItemTouchHelper.RIGHT)
        form = dialog()
        // Renaming to SG-9 with category position 1, vip, must update the row, the adapter's data
        // and the backend.
        form.findViewById<EditText>(R.id.etServerName)!!.setText("SG-9")
        form.findViewById<Spinner>(R.id.Categoryspinner)!!.setSelection(1)
        waitUntil { form.findViewById<TextView>(R.id.tvSelectedCategory)!!.text.toString() == "vip" }
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Server SG-9 updated" }
        assertEquals(listOf("SG-9", "US-2"), texts(list, R.id.tvServerName))
        assertEquals("vip", (list.adapter as ManageServerAdapter).recyclerViewDataList[0].serverCategory)
        assertEquals(listOf("SG-9", "US-2"), servers("Server"))
        assertEquals("vip", servers("ServerCategory")[0])
    }

    @Test
    fun swipeLeftDeletesTheServerOrKeepsItOnCancel() {
        val activity = login("admin", "admin123")
        val list = open(activity, R.id.navManageServers, R.id.recyclerViewManageServers)
        texts(list, R.id.tvServerName)
        swipe(list, 0, ItemTouchHelper.LEFT)
        // Cancelling the delete confirmation keeps SG-1 both on screen and at the backend.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(listOf("SG-1", "US-2"), texts(list, R.id.tvServerName))
        assertEquals(listOf("SG-1", "US-2"), servers("Server"))

        swipe(list, 0, ItemTouchHelper.LEFT)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Server SG-1 deleted" }
        assertEquals(listOf("US-2"), texts(list, R.id.tvServerName))
        assertEquals(listOf("US-2"), servers("Server"))
        // Typing a query and clearing it refilters the list. SG-1 must not come back, so the
        // delete has to reach whatever list the filter restores from.
        search(activity.window.decorView)!!.setQuery("s", false)
        search(activity.window.decorView)!!.setQuery("", false)
        assertEquals(listOf("US-2"), texts(list, R.id.tvServerName))
    }

    @Test
    fun earnPointsAddsTheRewardToTheCredits() {
        val activity = login("client1", "c1pass")
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navEarnPoints, 0)
        waitUntil { activity.findViewById<Button>(R.id.btnEarnPoints) != null }
        activity.findViewById<Button>(R.id.btnEarnPoints).performClick()
        // 10 earned points on top of client1's 5 credits gives 15, in the toast and on the
        // backend.
        waitUntil { ShadowToast.getTextOfLatestToast() == "You earned 10 points: your credits are now 15" }
        assertEquals("15", backendAccount("client1", "c1pass").getString("ucredits"))
    }
}
