/*
 * Reports a failed Volley request with a short toast on outer.profile. String concatenation turns
 * a missing network response into the text null.
 */
package com.alrorex.sellers

import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

class DeviceInfoErrorListener(private val outer: DeviceDialogListener) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Toast.makeText(outer.profile, "" + error!!.networkResponse, Toast.LENGTH_SHORT)
            .show()
    }
}
