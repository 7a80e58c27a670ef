/*
 * Asks the server to generate a new V2ray ID for the client whose profile is open, through
 * editaccount.php with edittype v2ray. The credentials come straight from the profile activity's
 * launch extras, the same ones UserProfile.onCreate reads into clientusername and clientpassword.
 * The request is queued on the shared MySingleton queue. A reply with a success entry shows a
 * toast and closes the dialog, while a network failure only shows a toast.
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

class GenerateV2rayConfirmListener(private val outer: GenerateV2rayListener, private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        val extras = outer.profile.intent.extras!!
        val username = extras.getString("client_username")
        val password = extras.getString("client_password")

        val objectRequest = FormJsonRequest(
            "${crypto.decrypt(k, apilink)}/editaccount.php?username=${Uri.encode(username)}" +
                    "&password=${Uri.encode(password)}&edittype=v2ray",
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject?) {
                    try {

                        val res = response!!.getJSONArray("data")

                        for (i in 0 until res.length()) {
                            // Here, unlike the clear-device flow, the dialog is dismissed only on
                            // this branch, so it stays open until the server reports success. A
                            // reply without a success entry leaves it open for another attempt.
                            if (res.getJSONObject(i).getString("status").equals("success")) {
                                Toast.makeText(
                                    outer.profile,
                                    "Successfully Generate V2ray ID",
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
    }
}
