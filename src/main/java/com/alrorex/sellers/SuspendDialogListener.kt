/*
 * Opens the suspend/unsuspend dialog for the profile and attaches one listener to each of its
 * three buttons, all receiving the same dialog instance. The suspend listener takes the profile
 * directly, while the unsuspend listener reaches it through this object's profile field.
 */
package com.alrorex.sellers

import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog

class SuspendDialogListener(val profile: UserProfile) : View.OnClickListener {

    override fun onClick(v: View?) {
        val dialogView = LayoutInflater.from(profile).inflate(R.layout.dialog_suspend, null)
        val dialog = AlertDialog.Builder(profile)
            .setView(dialogView)
            .setTitle("Suspend Unsuspend Account")
            .show()

        val okSuspend = dialogView.findViewById<Button>(R.id.ok_suspend)
        okSuspend.setOnClickListener(SuspendAccountListener(profile, dialog))

        val okUnsuspend = dialogView.findViewById<Button>(R.id.ok_unsuspend)
        okUnsuspend.setOnClickListener(UnsuspendListener(this, dialog))

        val cancel = dialogView.findViewById<Button>(R.id.cancel_suspend)
        cancel.setOnClickListener(CancelSuspendListener(dialog))
    }
}
