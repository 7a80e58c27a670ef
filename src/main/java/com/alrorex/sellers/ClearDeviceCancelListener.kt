/*
 * Closes the clear-device dialog without sending any request when its cancel button is tapped.
 */
package com.alrorex.sellers

import android.view.View

import androidx.appcompat.app.AlertDialog

class ClearDeviceCancelListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
