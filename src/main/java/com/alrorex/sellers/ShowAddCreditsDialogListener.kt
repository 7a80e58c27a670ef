/*
 * Builds and shows the add-credits dialog on a profile screen, then wires it up. It queues a login
 * request whose reply fills in the seller's current credits. It binds the add, subtract and cancel
 * buttons to listeners that get this object, for the profile and login pair, plus the dialog view
 * and handle.
 */
package com.alrorex.sellers

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog

class ShowAddCreditsDialogListener(val profile: UserProfile, val loginName:String?, val loginPass:String?): View.OnClickListener{
    override fun onClick(v: View?) {
        //INFLATE THE ADDCREDITS DIALOG
        val addCreditsDialogView = LayoutInflater.from(profile).inflate(R.layout.dialog_addcredits, null)
        val addCreditsDialog = AlertDialog.Builder(profile)
            .setView(addCreditsDialogView)
            .setTitle("Add Credits")
        //SHOW ADDCREDITS DIALOG
        val addCreditsDismiss = addCreditsDialog.show()

        //GET CLIENT CREDIT FROM DB AND DISPLAY IT ON ADDCREDITS DIALOG
        val url = crypto.decrypt(k,apilink) + "/login.php?username=${Uri.encode(loginName)}&password=${Uri.encode(loginPass)}"
        val getCredits = FormJsonRequest(url,CreditsInfoListener(addCreditsDialogView),ErrorToastListener(this))
        MySingleton.getInstance(profile).addToRequestQueue(getCredits)

        //GET ADDED CREDITS FROM ADDCREDITS DIALOG TO BE ADDED TO THE USER CLIENT
        addCreditsDialogView.findViewById<Button>(R.id.btn_AddCredits).setOnClickListener(AddCreditsConfirmListener(this,addCreditsDialogView,addCreditsDismiss))
        addCreditsDialogView.findViewById<Button>(R.id.btn_SubtractCredits).setOnClickListener(SubtractCreditsClickListener(this,addCreditsDialogView,addCreditsDismiss))

        //CANCEL ADDCREDITS DIALOG
        addCreditsDialogView.findViewById<Button>(R.id.btn_CancelAddCredits).setOnClickListener(CancelAddCreditsClickListener(addCreditsDismiss))

    }

}
