/*
 * Opens the change-role dialog for the profile being viewed and fills its spinner with only the
 * roles the logged-in user may grant. The spinner writes the chosen role into a text view through
 * RoleSelectionListener. ConfirmRoleListener later reads that text view, which is the only link
 * between the two.
 */
package com.alrorex.sellers

import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog

class ChangeRoleDialogListener(val profile: UserProfile): View.OnClickListener {

    override fun onClick(v: View?) {
        val dialogView =
            LayoutInflater.from(profile).inflate(R.layout.dialog_changerole, null)
        val dialog = AlertDialog.Builder(profile)
            .setView(dialogView)
            .setTitle("Change Account Role")
            .show()

        // Roles offered depend on the logged-in user's own level
        val user = profile.sharedPreferences.getString("StringUserlevel", null)
        // The stored level is decrypted and compared against each tier in turn; for example, a
        // "subadmin" is offered normal, subreseller and reseller but not subadmin. Any level
        // matching none of the three falls to the last branch, which offers only normal.
        val options = if (crypto.decrypt(k, user) == "superadmin"){
            arrayOf("normal", "subreseller", "reseller", "subadmin")
        }else if(crypto.decrypt(k, user) == "subadmin"){
            arrayOf("normal", "subreseller", "reseller")
        }else if(crypto.decrypt(k, user) == "reseller"){
            arrayOf("normal", "subreseller")
        }else{
            arrayOf("normal")
        }

       val role = dialogView.findViewById<Spinner>(R.id.RoleSpinner)
        role.adapter = ArrayAdapter(dialogView.context, android.R.layout.simple_list_item_1, options)
        // The same options array is passed along, so the listener maps a spinner position back to
        // exactly what the adapter displays.
        role.onItemSelectedListener = RoleSelectionListener(dialogView, options)

        val ok = dialogView.findViewById<Button>(R.id.ok_changrole)
        ok.setOnClickListener(ConfirmRoleListener(this, dialogView, dialog))

        val cancel = dialogView.findViewById<Button>(R.id.cancel_changerole)
        cancel.setOnClickListener(CancelRoleListener(dialog))
    }
}
