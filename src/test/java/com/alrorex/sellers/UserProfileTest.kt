/*
 * Tests UserProfile, the screen a seller uses to manage one client's account: its details, and
 * edits to username, password, status, role, credits, duration, V2Ray id and registered device.
 * profile logs the seller in through AppTest, then builds UserProfile directly with the client's
 * name, password and level as extras, and waits until the username shows. Most actions open a
 * dialog, which the helpers read as the latest shadowed dialog. Edits to the login pair start a
 * new UserProfile, which the tests open from the started intent to check the saved value.
 */
package com.alrorex.sellers

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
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
class UserProfileTest : AppTest() {
    /** The profile as a list row opens it, for a seller logged in through MainActivity. */
    private fun profile(client: String, clientPass: String, seller: String = "reseller1", sellerPass: String = "res123"): UserProfile {
        login(seller, sellerPass)
        return open(Intent(RuntimeEnvironment.getApplication(), UserProfile::class.java)
            .putExtra("client_username", client).putExtra("client_password", clientPass).putExtra("client_level", "normal"))
    }

    private fun open(intent: Intent): UserProfile {
        val profile = Robolectric.buildActivity(UserProfile::class.java, intent).setup().get()
        // The screen is only ready for checks once the username view has text.
        waitUntil { text(profile, R.id.profileusername).isNotEmpty() }
        return profile
    }

    private fun text(profile: UserProfile, id: Int) = profile.findViewById<TextView>(id).text.toString()

    /**
     * Always the latest dialog, so it must be called while the dialog the test opened is still on
     * top.
     */
    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    private fun dialogText(id: Int) = (dialogView(id) as TextView).text.toString()

    private fun click(profile: UserProfile, card: Int) = profile.findViewById<View>(card).performClick()

    @Test
    fun showsTheAccountDetails() {
        val profile = profile("client1", "c1pass")
        // The values follow the order of the view ids below: client1 is active, with 5 credits, 30
        // days, no vip or private days, and the normal role.
        assertEquals(listOf("client1", "c1pass", "active", "5", "30", "0", "0", "normal"), listOf(
            R.id.profileusername, R.id.profilepassword, R.id.profilestatus, R.id.profilecredits, R.id.profileduration,
            R.id.profilevipduration, R.id.profileprivateduration, R.id.profilerole
        ).map { text(profile, it) })
    }

    @Test
    fun editsTheUsernameAndShowsTheReasonForATakenOne() {
        val profile = profile("client1", "c1pass")
        profile.findViewById<ImageView>(R.id.edit_username).performClick()
        val confirm = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
        (dialogView(R.id.etEditUsername) as EditText).setText("client2")
        // client2 already exists, so the first attempt is refused inside the dialog, which stays
        // open for the second name.
        confirm.performClick()
        waitUntil { dialogText(R.id.error_editusername) == "Username is already taken" }
        (dialogView(R.id.etEditUsername) as EditText).setText("client1b")
        confirm.performClick()
        // A saved username starts a fresh UserProfile, and opening that intent must show the new
        // name.
        waitUntil { shadowOf(profile).peekNextStartedActivity() != null }
        assertEquals("client1b", text(open(shadowOf(profile).nextStartedActivity), R.id.profileusername))
    }

    @Test
    fun editsThePasswordAndShowsTheReasonForAnEmptyOne() {
        val profile = profile("client1", "c1pass")
        profile.findViewById<ImageView>(R.id.edit_password).performClick()
        val confirm = dialogView(R.id.btnConfirmEditPassword)
        // An empty password is refused with a reason inside the dialog.
        confirm.performClick()
        waitUntil { dialogText(R.id.editpass_error) == "The new password is empty" }
        (dialogView(R.id.etEditPassword) as EditText).setText("c1new")
        confirm.performClick()
        waitUntil { shadowOf(profile).peekNextStartedActivity() != null }
        assertEquals("c1new", text(open(shadowOf(profile).nextStartedActivity), R.id.profilepassword))
    }

    @Test
    fun freezesAndUnfreezes() {
        val profile = profile("client1", "c1pass")
        // Each pass opens the freeze card again and picks freeze, then unfreeze; the backend flag
        // must follow as 1, then 0.
        for ((button, toast, flag) in listOf(
            Triple(R.id.ok_freeze, "Successfully freeze", "1"), Triple(R.id.ok_unfreeze, "Successfully Unfreeze", "0")
        )) {
            click(profile, R.id.freeze_account)
            dialogView(button).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == toast }
            assertEquals(flag, backendAccount("client1", "c1pass").getString("uisfreeze"))
        }
    }

    @Test
    fun suspendsAndUnsuspends() {
        val profile = profile("client1", "c1pass")
        // Suspend, then unsuspend, must switch the shown status to suspended and back to active.
        for ((button, status) in listOf(R.id.ok_suspend to "suspended", R.id.ok_unsuspend to "active")) {
            click(profile, R.id.suspend_account)
            dialogView(button).performClick()
            waitUntil { text(profile, R.id.profilestatus) == status }
        }
    }

    @Test
    fun forceDeleteMovesTheAccountToDeleted() {
        val profile = profile("client1", "c1pass")
        click(profile, R.id.delete_account)
        dialogView(R.id.ok_delete).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Successfully Deleted" }
        // After deleting, the profile sends the seller back to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
        val deleted = backend("clientdeleted.php?username=reseller1&password=res123&search=").getJSONArray("data")
        // Sorted and then reversed, reseller1's deleted list must hold client5, already there, and
        // now client1.
        assertEquals(listOf("client5", "client1"), (0 until deleted.length()).map { deleted.getJSONObject(it).getString("user_name") }.sorted().reversed())
    }

    @Test
    fun changeRoleOffersTheSellersRolesAndSavesTheChoice() {
        lateinit var profile: UserProfile
        // Each seller is offered only roles under its own level, as these lists show: admin gets
        // four, subadmin1 three and reseller1 two.
        for ((seller, roles) in listOf(
            ("admin" to "admin123") to listOf("normal", "subreseller", "reseller", "subadmin"),
            ("subadmin1" to "sub123") to listOf("normal", "subreseller", "reseller"),
            ("reseller1" to "res123") to listOf("normal", "subreseller")
        )) {
            // Clearing prefs makes each pass log in afresh as the next seller instead of keeping
            // the previous session.
            prefs.edit().clear().commit()
            profile = profile("client1", "c1pass", seller.first, seller.second)
            click(profile, R.id.change_role)
            val spinner = dialogView(R.id.RoleSpinner) as Spinner
            assertEquals(roles, (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        }
        // the last seller, reseller1, saves a choice
        (dialogView(R.id.RoleSpinner) as Spinner).setSelection(1)
        waitUntil { dialogText(R.id.txtchangerole) == "subreseller" }
        dialogView(R.id.ok_changrole).performClick()
        waitUntil { text(profile, R.id.profilerole) == "subreseller" }
    }

    @Test
    fun addsAndSubtractsCreditsAndRefusesTooMany() {
        val profile = profile("client1", "c1pass")
        // client1's credits go 5 + 3 = 8, then 8 - 2 = 6; the seller pays 3 and gets 2 back,
        // leaving reseller1 at 100 - 3 + 2 = 99.
        for ((button, count, credits) in listOf(Triple(R.id.btn_AddCredits, "3", "8"), Triple(R.id.btn_SubtractCredits, "2", "6"))) {
            click(profile, R.id.add_credits2)
            waitUntil { dialogText(R.id.userCredits2).isNotEmpty() }
            (dialogView(R.id.credits_toadd) as EditText).setText(count)
            dialogView(button).performClick()
            waitUntil { text(profile, R.id.profilecredits) == credits }
        }
        assertEquals("99", backendAccount("reseller1", "res123").getString("ucredits"))
        click(profile, R.id.add_credits2)
        (dialogView(R.id.credits_toadd) as EditText).setText("1000")
        // 1000 is more than the seller has, so the dialog shows the refusal.
        dialogView(R.id.btn_AddCredits).performClick()
        waitUntil { dialogText(R.id.txtcredits) == "Your Credits is not enough!!.." }
    }

    @Test
    fun addsDurationAndRefusesWhenCreditsAreShort() {
        val profile = profile("client1", "c1pass")
        click(profile, R.id.addDuration)
        waitUntil { dialogText(R.id.userCredits) == "100" }
        // Confirming while withoutConnection is in force must hand the button back for another try
        // and leave a toast that is not the text "null".
        withoutConnection {
            dialogView(R.id.ok_addDuration).performClick()
            // the seller can try again
            waitUntil { dialogView(R.id.ok_addDuration).visibility == View.VISIBLE }
        }
        assertNotEquals("null", ShadowToast.getTextOfLatestToast())
        (dialogView(R.id.durationspinner) as Spinner).setSelection(1)
        waitUntil { dialogText(R.id.txtduration) == "vip" }
        (dialogView(R.id.vouchers) as EditText).setText("1000")
        // 1000 vip vouchers are more than reseller1's 100 credits, so the dialog refuses and keeps
        // the button.
        dialogView(R.id.ok_addDuration).performClick()
        waitUntil { dialogText(R.id.txtduration) == "Your Credits Is Not Enough" }
        assertEquals(View.VISIBLE, dialogView(R.id.ok_addDuration).visibility)
        (dialogView(R.id.durationspinner) as Spinner).setSelection(2)
        waitUntil { dialogText(R.id.txtduration) == "private" }
        (dialogView(R.id.vouchers) as EditText).setText("1")
        // One private voucher gives the client 30 private days and costs the seller one credit,
        // taking it from 100 to 99.
        dialogView(R.id.ok_addDuration).performClick()
        waitUntil { text(profile, R.id.profileprivateduration) == "30" }
        assertEquals("99", backendAccount("reseller1", "res123").getString("ucredits"))
    }

    @Test
    fun showsAndGeneratesTheV2rayId() {
        val profile = profile("client1", "c1pass")
        click(profile, R.id.v2rayid)
        waitUntil { dialogText(R.id.tvV2ray) == "0f8e7b6c-1111-4a2b-9c3d-000000000005" }
        dialogView(R.id.V2rayGenerate).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Successfully Generate V2ray ID" }
        // Generating must store an id on the backend other than the one just shown.
        assertNotEquals("0f8e7b6c-1111-4a2b-9c3d-000000000005", backendAccount("client1", "c1pass").getString("v2rayid"))
    }

    @Test
    fun showsAndClearsTheRegisteredDevice() {
        val profile = profile("client1", "c1pass")
        click(profile, R.id.deviceclear)
        waitUntil { dialogText(R.id.deviceid) == "a1b2c3d4e5" }
        assertEquals("Pixel 7", dialogText(R.id.phonmodel))
        (dialogView(R.id.cleardevice) as Button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Successfully Clear Registered Device" }
        // Clearing must leave both device fields empty on the backend.
        assertEquals("", backendAccount("client1", "c1pass").getString("device_id"))
        assertEquals("", backendAccount("client1", "c1pass").getString("device_name"))
    }
}
