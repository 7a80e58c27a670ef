/*
 * Sends the request that clears the registered device of the client shown on the owning profile
 * screen. The URL joins the decrypted API base with the client's username and password, which are
 * read from outer.profile. The request goes through the shared MySingleton queue and is answered
 * asynchronously. Each entry in the reply's data array with status success shows a confirmation
 * toast, and a failed request shows a toast with the network response.
 */
package com.alrorex.sellers

import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.android.volley.Response
import com.android.volley.VolleyError

import org.json.JSONException
import org.json.JSONObject

class ClearDeviceConfirmListener(private val outer: DeviceDialogListener, private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {

        // Uri.encode escapes characters such as & or spaces in the credentials, so a password like
        // a&b stays one query value instead of splitting into two parameters.
        val objectRequest = FormJsonRequest(
            "${crypto.decrypt(k, apilink)}/editaccount.php?username=${Uri.encode(outer.profile.clientusername)}" +
                    "&password=${Uri.encode(outer.profile.clientpassword)}&edittype=cleardevice",
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject?) {
                    try {

                        val res = response?.getJSONArray("data")

                        // Every entry is checked, so two success entries would show two toasts. A
                        // reply without a data key throws JSONException, which is caught below.
                        for (i in 0 until res!!.length()) {
                            val jObj = res.getJSONObject(i)

                            val status = jObj.getString("status")
                            if (status.equals("success")) {
                                Toast.makeText(
                                    outer.profile,
                                    "Successfully Clear Registered Device",
                                    Toast.LENGTH_SHORT
                                ).show()
                                dialog.dismiss()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    Toast.makeText(
                        outer.profile,
                        "" + error!!.networkResponse,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
        MySingleton.getInstance(outer.profile).addToRequestQueue(objectRequest)
        // The dialog closes right after queueing, before any reply arrives, so the toasts appear
        // over the profile screen.
        dialog.dismiss()
    }
}
