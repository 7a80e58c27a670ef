/*
 * Shows the force-delete confirmation dialog and wires its two buttons. Confirm hands this
 * listener to ForceDeleteListener, which reaches the profile through it, while cancel only
 * dismisses.
 */
package com.alrorex.sellers

import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog

class DeleteAccountListener(val profile: UserProfile) : View.OnClickListener {

    override fun onClick(v: View?) {
        val dialogView = LayoutInflater.from(profile).inflate(R.layout.dialog_delete, null)
        val dialog = AlertDialog.Builder(profile)
            .setView(dialogView)
            .setTitle("Force Delete Account")
            .show()

        val okDelete = dialogView.findViewById<Button>(R.id.ok_delete)
        // Unlike the cancel listener, the confirm listener is not given the dialog object.
        okDelete.setOnClickListener(ForceDeleteListener(this))

        val cancelDelete = dialogView.findViewById<Button>(R.id.cancel_delete)
        cancelDelete.setOnClickListener(CancelDeleteListener(dialog))

    }
}
