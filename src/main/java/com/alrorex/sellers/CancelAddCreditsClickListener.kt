/*
 * Dismisses the add-credits dialog handed in at construction when its cancel button is tapped.
 */
package com.alrorex.sellers

import android.view.View
import androidx.appcompat.app.AlertDialog

class CancelAddCreditsClickListener(private val addCreditsDismiss:AlertDialog): View.OnClickListener {
    override fun onClick(v: View?) {
        addCreditsDismiss.dismiss()
    }

}
