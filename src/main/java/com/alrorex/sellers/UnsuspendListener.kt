/*
 * Sends an unsuspend request for the profile's client account, authenticated with that client's
 * username and password. On an "unsuspended" status it shows a toast, reloads the profile details
 * and closes the dialog. Any other status leaves the dialog open silently, and malformed JSON is
 * only logged.
 */
package com.alrorex.sellers

import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.android.volley.Response

import org.json.JSONArray
import org.json.JSONException

class UnsuspendListener(private val parent: SuspendDialogListener, private val dialog: AlertDialog) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        val url =
            crypto.decrypt(k, apilink) + "/editaccount.php?username=${Uri.encode(parent.profile.clientusername.toString())}&password=${Uri.encode(parent.profile.clientpassword.toString())}&edittype=unsuspend"

        val request = FormJsonRequest(url, Response.Listener {
            try {
                val data: JSONArray = it.getJSONArray("data")
                for (i in 0 until data.length()) {
                    val response = data.getJSONObject(i)
                    if (response.getString("status") == "unsuspended") {
                        Toast.makeText(parent.profile, "Successfully unsuspend", Toast.LENGTH_SHORT)
                            .show()
                        // Details are reloaded before dismissing, so the profile screen reflects
                        // the new account state once the dialog closes.
                        parent.profile.getDetails()
                        dialog.dismiss()
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, Response.ErrorListener {
            Toast.makeText(parent.profile, "${it.networkResponse}", Toast.LENGTH_SHORT).show()
        })
        MySingleton.getInstance(parent.profile).addToRequestQueue(request)
    }
}
