/*
 * Shows the network response of a failed add-credits credit lookup as a short toast on the
 * parent's profile screen.
 */
package com.alrorex.sellers

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

class ErrorToastListener(private val parent:ShowAddCreditsDialogListener): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        Toast.makeText(parent.profile,"${error.networkResponse}", Toast.LENGTH_SHORT).show()
    }

}
