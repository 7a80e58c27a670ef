/*
 * Robolectric tests for the account lists that MainActivity's drawer opens. Each test logs in
 * through the real dialog against the reset backend, opens a list, and waits for Volley's answer.
 * It then checks the names held by the adapter, the text bound into rows, and how the search box
 * filters. Row clicks are checked through the next started activity's extras, and failure cases
 * through dismissed loaders and toasts.
 */
package com.alrorex.sellers

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The Robolectric runner supplies the Android framework and the main looper that waitUntil pumps.
 */
@RunWith(RobolectricTestRunner::class)
class ListsTest : AppTest() {
    /**
     * open remembers the current search box before switching screens. It then waits for both the
     * new RecyclerView and a different SearchView instance, so a stale box from the previous
     * screen is never used.
     */
    private fun open(activity: MainActivity, item: Int, list: Int): RecyclerView {
        val shown = search(activity.window.decorView)
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        // the action bar gets the new list's own search box
        waitUntil { activity.findViewById<RecyclerView>(list) != null && search(activity.window.decorView).let { it != null && it !== shown } }
        return activity.findViewById(list)
    }

    /**
     * This reads each adapter's own data list by its type; any other adapter, or none, counts as
     * an empty list.
     */
    private fun names(list: RecyclerView): List<String?> = when (val adapter = list.adapter) {
        is SubAdminAdapter -> adapter.recyclerViewDataList.map { it.user_name }
        is ClientAdapter -> adapter.recyclerViewDataList.map { it.user_name }
        is AllUsersAdapter -> adapter.recyclerViewDataList.map { it.user_name }
        else -> emptyList()
    }

    private fun row(list: RecyclerView, position: Int): View {
        // A holder exists only after a layout pass has bound that position, so this waits for it.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun field(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** The search box that the shown list put into the action bar. */
    private fun searchBox(activity: MainActivity): SearchView {
        waitUntil { search(activity.window.decorView) != null }
        return search(activity.window.decorView)!!
    }

    /** Waits until no loader dialog shows: the list's requests have all answered. */
    private fun loaded() = waitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }

    /**
     * nextStartedActivity consumes the intent and answers null when nothing was started; the
     * manager case relies on that null.
     */
    private fun openedProfile() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun myClientsShowRowsFilterAndOpenTheProfile() {
        // reseller1's clients in the seeded backend are client1 and client6.
        val activity = login("reseller1", "res123")
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMyClient)
        waitUntil { list.adapter != null }
        assertEquals(listOf("client1", "client6"), names(list))
        val first = row(list, 0)
        assertEquals(listOf("client1", "normal", "30", "0", "0"),
            listOf(R.id.user_name, R.id.textView2, R.id.premiumduration, R.id.vipduration, R.id.privateduration).map { field(first, it) })
        // Passing false changes the text without submitting it, which runs the local filter only.
        searchBox(activity).setQuery("T6", false)
        assertEquals(listOf("client6"), names(list))
        row(list, 0).performClick()
        val intent = openedProfile()
        assertEquals(UserProfile::class.java.name, intent.component!!.className)
        assertEquals("client6", intent.getStringExtra("client_username"))
        // The profile intent carries the client's stored password along with the name and level.
        assertEquals("c6pass", intent.getStringExtra("client_password"))
        assertEquals("normal", intent.getStringExtra("client_level"))
        searchBox(activity).setQuery("", false)
        assertEquals(listOf("client1", "client6"), names(list))
    }

    @Test
    fun listsThatLoadOnOpeningShowTheirAccounts() {
        // The admin sees one seeded account in each of these five lists.
        val activity = login("admin", "admin123")
        for ((item, id, name) in listOf(
            Triple(R.id.navResellers, R.id.recyclerViewReseller, "reseller1"),
            Triple(R.id.navSubResellers, R.id.recyclerViewSubReseller, "subreseller1"),
            Triple(R.id.navSubAdmin, R.id.recyclerViewSubAdmin, "subadmin1"),
            Triple(R.id.navFreezed, R.id.recyclerViewfreeze, "client2"),
            Triple(R.id.navBanned, R.id.recyclerViewBanned, "client4")
        )) {
            val list = open(activity, item, id)
            waitUntil { list.adapter != null }
            assertEquals(listOf(name), names(list))
            assertEquals(name, field(row(list, 0), R.id.user_name))
            // nobody matches no name, so the adapter ends up empty; the empty text that follows
            // restores the one row.
            searchBox(activity).setQuery("nobody", false)
            assertEquals(0, list.adapter!!.itemCount)
            searchBox(activity).setQuery("", false)
            assertEquals(listOf(name), names(list))
        }
        val resellers = open(activity, R.id.navResellers, R.id.recyclerViewReseller)
        waitUntil { resellers.adapter != null }
        val reseller = row(resellers, 0)
        // These values are reseller1's level, credits, and premium duration as bound into its row.
        assertEquals(listOf("reseller", "100", "30"),
            listOf(R.id.textView2, R.id.CreditsCount, R.id.premiumduration).map { field(reseller, it) })
        reseller.performClick()
        assertEquals("reseller1", openedProfile().getStringExtra("client_username"))
    }

    @Test
    fun aPasswordWithAnAmpersandStillLoadsSubAdminFrozenAndVouchersLog() {
        // %26 sets the stored password to boss&Pw1. The lists below load only if the app encodes
        // that & inside its field.
        backend("editaccount.php?username=admin&password=admin123&edittype=editpassword&newpassword=boss%26Pw1")
        val activity = login("admin", "boss&Pw1")
        for ((item, id, name) in listOf(
            Triple(R.id.navSubAdmin, R.id.recyclerViewSubAdmin, "subadmin1"),
            Triple(R.id.navFreezed, R.id.recyclerViewfreeze, "client2")
        )) {
            val list = open(activity, item, id)
            waitUntil { list.adapter != null }
            assertEquals(listOf(name), names(list))
        }
        // VouchersLog is started directly, outside the drawer, with the same saved login.
        val logs = Robolectric.buildActivity(VouchersLog::class.java).setup().get().findViewById<RecyclerView>(R.id.RecyclerVouchersLog)
        waitUntil { logs.adapter != null }
        assertEquals(1, logs.adapter!!.itemCount)
    }

    @Test
    fun deletedAndInactiveAskTheBackendWithTheSearch() {
        val activity = login("reseller1", "res123")
        for ((item, id, name) in listOf(
            Triple(R.id.navDeleted, R.id.recyclerViewDeleted, "client5"),
            Triple(R.id.navInactiveClients, R.id.recyclerViewInActive, "client6")
        )) {
            val list = open(activity, item, id)
            val box = searchBox(activity)
            loaded()
            // Submitting with true asks the backend, and the uppercase name checks that the match
            // ignores case.
            box.setQuery(name.uppercase(), true)
            loaded()
            assertEquals(listOf(name), names(list))
            box.setQuery("nobody", true)
            loaded()
            // nobody yields no rows; emptying the box reloads the whole list rather than filtering
            // locally.
            assertEquals(0, list.adapter!!.itemCount)
            box.setQuery("", false)
            loaded()
            assertEquals(listOf(name), names(list))
            row(list, 0).performClick()
            assertEquals(name, openedProfile().getStringExtra("client_username"))
        }
    }

    @Test
    fun suspendedLoadsOnOpeningAndWhenItsBoxIsEmptied() {
        val activity = login("reseller1", "res123")
        // the new list's box gets the text left in My Clients' box
        searchBox(activity).setQuery("c", false)
        val list = open(activity, R.id.navSuspended, R.id.recyclerViewSuspended)
        val box = searchBox(activity)
        loaded()
        assertEquals(listOf("client3"), names(list))
        box.setQuery("c", false)
        // Emptying the box is what triggers the reload; the check is that the reload does not
        // duplicate client3.
        box.setQuery("", false)
        loaded()
        assertEquals(listOf("client3"), names(list))
        row(list, 0).performClick()
        assertEquals("client3", openedProfile().getStringExtra("client_username"))
        // opened with an empty box, which loads it a second time, it still shows each account once
        val again = open(activity, R.id.navSuspended, R.id.recyclerViewSuspended)
        loaded()
        assertEquals(listOf("client3"), names(again))
    }

    @Test
    fun aListThatCannotLoadDropsItsLoader() {
        val activity = login("admin", "admin123")
        // Every list here must dismiss its loader even though its request fails to connect.
        withoutConnection {
            for ((item, id) in listOf(R.id.navResellers to R.id.recyclerViewReseller, R.id.navSubResellers to R.id.recyclerViewSubReseller,
                R.id.navSubAdmin to R.id.recyclerViewSubAdmin, R.id.navFreezed to R.id.recyclerViewfreeze,
                R.id.navBanned to R.id.recyclerViewBanned, R.id.navSuspended to R.id.recyclerViewSuspended, R.id.navAllUsers to R.id.recyclerViewAllUsers)) {
                open(activity, item, id)
                loaded()
            }
        }
    }

    @Test
    fun anAnswerThatLandsAfterTheListWasLeftIsHarmless() {
        val activity = login("admin", "admin123")
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        for ((item, id) in listOf(R.id.navResellers to R.id.recyclerViewReseller, R.id.navSubResellers to R.id.recyclerViewSubReseller,
            R.id.navSubAdmin to R.id.recyclerViewSubAdmin, R.id.navFreezed to R.id.recyclerViewfreeze, R.id.navBanned to R.id.recyclerViewBanned,
            R.id.navSuspended to R.id.recyclerViewSuspended, R.id.navCheckServers to R.id.recyclerViewCheckServer,
            R.id.navManageServers to R.id.recyclerViewManageServers)) {
            // executePendingTransactions makes the list's view exist before the answer arrives.
            menu.performIdentifierAction(item, 0)
            activity.supportFragmentManager.executePendingTransactions()
            val list = activity.findViewById<RecyclerView>(id)
            // the user leaves before the main thread has taken the answer
            menu.performIdentifierAction(R.id.navMyDashboard, 0)
            activity.supportFragmentManager.executePendingTransactions()
            // The test passes if the late answer still sets the detached list's adapter without
            // crashing.
            waitUntil { list.adapter != null }
        }
    }

    @Test
    fun allUsersOpensProfilesOnlyForUserOne() {
        for ((user, pass) in listOf("admin" to "admin123", "manager" to "man123")) {
            // Clearing the preferences drops the saved login, so login shows the dialog again for
            // the next user.
            prefs.edit().clear().commit()
            val activity = login(user, pass)
            val list = open(activity, R.id.navAllUsers, R.id.recyclerViewAllUsers)
            waitUntil { list.adapter != null }
            // All 12 seeded accounts are listed, and row 1 is subadmin1 with admin as its upline.
            assertEquals(12, list.adapter!!.itemCount)
            val first = row(list, 1)
            assertEquals(listOf("subadmin1", "subadmin", "300", "admin"),
                listOf(R.id.user_name, R.id.textView2, R.id.CreditsCount, R.id.tvupline).map { field(first, it) })
            first.performClick()
            // Only admin's click opens a profile. manager gets the refusal toast, and no activity
            // is started.
            if (user == "admin") {
                assertEquals("subadmin1", openedProfile().getStringExtra("client_username"))
            } else {
                assertEquals("You Are Not Allowed To Access This Account", ShadowToast.getTextOfLatestToast())
                assertEquals(null, openedProfile())
            }
        }
    }
}
