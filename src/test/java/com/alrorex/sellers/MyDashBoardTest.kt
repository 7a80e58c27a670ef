/*
 * Robolectric tests of the dashboard screen in MainActivity, run as different accounts. Each test
 * starts from dashboard(), which logs in, opens the dashboard from the navigation drawer and waits
 * for its fragment. The test then clicks icons and cards, fills the dialog that opens and checks
 * the result on screen, in the stored preferences and in the account as the backend reports it.
 * Dialogs are always reached through ShadowDialog.getLatestDialog, so a step acts on whichever
 * dialog opened last. Answers from the backend are handled later on the main thread, so every
 * check that depends on one waits for it with waitUntil first.
 */
package com.alrorex.sellers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.karumi.dexter.DexterActivity
import java.io.ByteArrayInputStream
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyDashBoardTest : AppTest() {
    /**
     * The menu action only schedules the fragment swap, so the wait keeps later lookups of
     * dashboard ids from running before the fragment's views are in place.
     */
    private fun dashboard(username: String, password: String): MainActivity {
        val activity = login(username, password)
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navMyDashboard, 0)
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.frameLayout) is MyDashBoard }
        return activity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Looks up the newest dialog on each call, so it only reads the intended dialog while no other
     * dialog has opened since.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheSessionFigures() {
        // Each expected value is what the backend holds for reseller1, and each view is compared
        // by its id.
        val activity = dashboard("reseller1", "res123")
        val expected = mapOf(
            R.id.DBusername to "reseller1", R.id.DBpassword to "res123", R.id.DBrole to "reseller",
            R.id.DBemail to "reseller1@example.com", R.id.DBcredits to "100", R.id.DBtotalclient to "7",
            R.id.DBfreeze to "1", R.id.DBsuspended to "1", R.id.DBduration to "30", R.id.DBvipduration to "0",
            R.id.DBprivateduration to "0", R.id.DBssport to "8003", R.id.DBssusername to "reseller1",
            R.id.DBv2rayid to "0f8e7b6c-1111-4a2b-9c3d-000000000003"
        )
        for ((id, value) in expected) assertEquals(value, text(activity, id))
    }

    @Test
    fun editsOwnPasswordAndShowsTheReasonForAnEmptyOne() {
        val activity = dashboard("client1", "c1pass")
        activity.findViewById<ImageView>(R.id.DBedit_password).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btnConfirmEditPassword).performClick()
        // Confirming with an empty field keeps the dialog open and writes the reason into
        // editpass_error.
        waitUntil { dialogText(R.id.editpass_error).isNotEmpty() }
        assertEquals("The new password is empty", dialogText(R.id.editpass_error))
        dialog.findViewById<EditText>(R.id.etEditPassword).setText("newpass")
        dialog.findViewById<Button>(R.id.btnConfirmEditPassword).performClick()
        // A valid change ends with this activity destroyed, so the checks that follow read the
        // stored password, a backend login with the new password, and the screen through
        // controller instead of the old activity.
        waitUntil { activity.isDestroyed }
        assertEquals("newpass", prefs.getString("StringPassword", null))
        assertEquals("valid", backendAccount("client1", "newpass").getString("status"))
        assertEquals("newpass", text(controller!!.get(), R.id.DBpassword))
    }

    @Test
    fun editsOwnEmailAndRefusesOneWithoutAt() {
        val activity = dashboard("client1", "c1pass")
        activity.findViewById<ImageView>(R.id.edit_DBemail).performClick()
        // The email dialog is cast to AlertDialog because its confirm action is the positive
        // button, not a Button in its layout.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etEditEmail)!!.setText("nowhere")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { dialogText(R.id.error_editEmail).isNotEmpty() }
        assertEquals("Invalid email address", dialogText(R.id.error_editEmail))
        dialog.findViewById<EditText>(R.id.etEditEmail)!!.setText("new@example.com")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // As with the password, success destroys the activity, so the new email is read from
        // controller's activity and from the backend's umail field.
        waitUntil { activity.isDestroyed }
        assertEquals("new@example.com", text(controller!!.get(), R.id.DBemail))
        assertEquals("new@example.com", backendAccount("client1", "c1pass").getString("umail"))
    }

    @Test
    fun selfReloadBuysDaysAndRefusesWhenCreditsAreShort() {
        val activity = dashboard("client1", "c1pass")
        activity.findViewById<CardView>(R.id.DBSelfReload).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog loads the balance after it opens; waiting for 5 means the refusal below is
        // judged against the loaded credits.
        waitUntil { dialogText(R.id.userCredits) == "5" }
        // 6 vouchers is one more than the 5 credits, so the request is refused and the confirm
        // button stays visible for another try.
        dialog.findViewById<EditText>(R.id.vouchers).setText("6")
        dialog.findViewById<Button>(R.id.ok_addDuration).performClick()
        waitUntil { dialogText(R.id.txtduration) == "Your Credits Is Not Enough" }
        assertEquals(View.VISIBLE, dialog.findViewById<Button>(R.id.ok_addDuration).visibility)
        dialog.findViewById<Spinner>(R.id.durationspinner).setSelection(1)
        waitUntil { dialogText(R.id.txtduration) == "vip" }
        // Spinner position 1 is vip; buying 2 vouchers out of 5 credits leaves the 3 checked at
        // the end.
        dialog.findViewById<EditText>(R.id.vouchers).setText("2")
        dialog.findViewById<Button>(R.id.ok_addDuration).performClick()
        waitUntil { text(activity, R.id.DBvipduration) == "60" }
        assertEquals("Success Adding Duration", ShadowToast.getTextOfLatestToast())
        assertEquals("3", backendAccount("client1", "c1pass").getString("ucredits"))
    }

    @Test
    fun selfReloadLogsOutAFrozenAccount() {
        val activity = dashboard("client1", "c1pass")
        activity.findViewById<CardView>(R.id.DBSelfReload).performClick()
        waitUntil { dialogText(R.id.txtduration) == "premium" }
        // The freeze is written to the backend after the dialog has loaded, so the app can only
        // learn of it from the reload request. The test passes once every stored preference is
        // gone, which is how the logout shows here.
        backend("editaccount.php?username=client1&password=c1pass&edittype=freeze")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok_addDuration).performClick()
        waitUntil { prefs.all.isEmpty() }
    }

    @Test
    fun answersThatLandAfterTheDashboardWasLeftAreHarmless() {
        val activity = dashboard("client1", "c1pass")
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        activity.findViewById<ImageView>(R.id.edit_DBemail).performClick()
        val email = ShadowDialog.getLatestDialog() as AlertDialog
        email.findViewById<EditText>(R.id.etEditEmail)!!.setText("new@example.com")
        email.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // the user leaves before the main thread has taken the answer
        menu.performIdentifierAction(R.id.navMyDashboard, 0)
        // Applies the fragment replacement at once, so the old dashboard is gone before its email
        // answer is handled; the toast must still appear.
        activity.supportFragmentManager.executePendingTransactions()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Email changed" }
        // The same departure, now with a reload refused for the frozen account; the logout must
        // still complete.
        activity.findViewById<CardView>(R.id.DBSelfReload).performClick()
        backend("editaccount.php?username=client1&password=c1pass&edittype=freeze")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok_addDuration).performClick()
        menu.performIdentifierAction(R.id.navMyDashboard, 0)
        activity.supportFragmentManager.executePendingTransactions()
        waitUntil { prefs.all.isEmpty() }
    }

    @Test
    fun creditLogsListTheSellersMoves() {
        val activity = dashboard("reseller1", "res123")
        activity.findViewById<CardView>(R.id.DBcreditslogs).performClick()
        // The click only records a start intent; the test builds CreditLogs from that intent
        // itself to get a running screen.
        val logs = Robolectric.buildActivity(CreditLogs::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = logs.findViewById<RecyclerView>(R.id.recyclerViewcredtis)
        // The adapter count alone does not mean a row is bound, so the wait also needs a view
        // holder at position 0.
        waitUntil { list.adapter?.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("client1", row.findViewById<TextView>(R.id.logsusername).text.toString())
        assertEquals("5", row.findViewById<TextView>(R.id.logscredit).text.toString())
        // The time column is relative to now, so only its ending is checked.
        assertEquals(true, row.findViewById<TextView>(R.id.logstime).text.endsWith("ago"))
    }

    @Test
    fun vouchersLogListsTheSellersVouchers() {
        val activity = dashboard("admin", "admin123")
        activity.findViewById<CardView>(R.id.DBVouchersLog).performClick()
        val logs = Robolectric.buildActivity(VouchersLog::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = logs.findViewById<RecyclerView>(R.id.RecyclerVouchersLog)
        waitUntil { list.adapter?.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("admin", row.findViewById<TextView>(R.id.vlogsusername).text.toString())
        assertEquals("2", row.findViewById<TextView>(R.id.vlogsquantity).text.toString())
        assertEquals("vip", row.findViewById<TextView>(R.id.vlogscategory).text.toString())
    }

    @Test
    fun uploadsAPickedAvatarAndAsksForOneFirst() {
        val activity = dashboard("client1", "c1pass")
        activity.findViewById<ImageView>(R.id.imgUpload).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.upload).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please select a photo!!!" }

        // Storage access is granted so the Dexter permission step can succeed; Dexter's activity
        // is then built from its start intent, after which the picker is started for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        dialog.findViewById<Button>(R.id.browse).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        val image = Uri.parse("content://media/external/images/1")
        // The backend's placeholder image is served for the picked content URI, so the upload has
        // real image bytes to read.
        val png = URL("$apiaddress/avatar/placeholder.png").readBytes()
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(image, ByteArrayInputStream(png))
        // onActivityResult is protected, so it is called through reflection; invoke dispatches to
        // the activity's override, with the picker's request code so the result matches that
        // request.
        val onResult = Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        onResult.isAccessible = true
        onResult.invoke(activity, picker.requestCode, Activity.RESULT_OK, Intent().setData(image))
        dialog.findViewById<Button>(R.id.upload).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Image uploaded successfully" }
        // The stored avatar must differ from the placeholder URL after the upload.
        assertNotEquals("$apiaddress/avatar/placeholder.png", backendAccount("client1", "c1pass").getString("uavatar"))
    }
}
