/*
 * Builds and shows the add-duration dialog, fills its spinner with three categories and sets the
 * voucher count to one. It queues a login request that shows the seller's credits, then binds OK
 * and cancel. The same options array feeds both the adapter and DurationSpinnerListener, so
 * positions line up between them. OkAddDurationClickListener reads profile, loginName and
 * loginPass back from this object.
 */
package com.alrorex.sellers

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class ShowAddDurationDialogListener(val profile: UserProfile, val loginName:String?, val loginPass:String?):
    View.OnClickListener {
    override fun onClick(v: View?) {
        //INFLATE THE ADDDURATION DIALOG
        val addDurationDialogView = LayoutInflater.from(profile).inflate(R.layout.dialog_addduration, null)
        val addDurationDialog = AlertDialog.Builder(profile).setView(addDurationDialogView).setTitle("Add Duration")
        //SHOW ADDDURATION DIALOG
        val addDurationDismiss = addDurationDialog.show()

        val spinnerItems = addDurationDialogView.findViewById<Spinner>(R.id.durationspinner)
        val options = arrayOf("premium","vip","private")
        spinnerItems.adapter = ArrayAdapter(addDurationDialogView.context, android.R.layout.simple_list_item_1, options)
        spinnerItems.onItemSelectedListener = DurationSpinnerListener(addDurationDialogView,options)
        // The vouchers text is sent as creditused when OK is tapped, so it starts at 1.
        addDurationDialogView.findViewById<TextView>(R.id.vouchers).setText("1")

        val url = crypto.decrypt(k,apilink) + "/login.php?username=${Uri.encode(loginName)}&password=${Uri.encode(loginPass)}"
        val getCredits = FormJsonRequest(url,DurationCreditsInfoListener(addDurationDialogView),
            DurationErrorToastListener(this))
        MySingleton.getInstance(profile).addToRequestQueue(getCredits)

        //ADD THE SELECTED DURATION TO THE USER CLIENT
        addDurationDialogView.findViewById<Button>(R.id.ok_addDuration).setOnClickListener(OkAddDurationClickListener(this, addDurationDialogView,addDurationDismiss))

        //CANCEL ADDDURATION DIALOG
        addDurationDialogView.findViewById<Button>(R.id.cancel_AddDuration).setOnClickListener(CancelAddDurationClickListener(addDurationDismiss))

    }
}
