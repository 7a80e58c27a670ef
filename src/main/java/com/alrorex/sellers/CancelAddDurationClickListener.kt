/*
 * Dismisses the add-duration dialog handed in at construction when its cancel button is tapped.
 */
package com.alrorex.sellers

import android.view.View
import androidx.appcompat.app.AlertDialog

class CancelAddDurationClickListener(private val alertDialog:AlertDialog): View.OnClickListener {
    override fun onClick(v: View?) {
        alertDialog.dismiss()
    }

}
