/*
 * On click, sends the client's stored credentials to editaccount.php with edittype=suspend. The
 * dialog it closes comes from the caller, so apart from toasts this listener shows no UI of its
 * own. A suspended status entry toasts, refreshes the profile through getDetails and dismisses
 * that dialog; any other status leaves the dialog open.
 */
package com.alrorex.sellers

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.volley.Response
import com.android.volley.VolleyError
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

/**
 * myDialog must already be shown by the caller. It is dismissed only on a suspended reply, never
 * on a network error or an unexpected status.
 */
class SuspendAccountListener(val profile: UserProfile, val myDialog: AlertDialog) : View.OnClickListener{
    override fun onClick(view: View?) {


                // the backend base URL is stored encrypted
                val suspend = "${crypto.decrypt(k,apilink)}/editaccount.php?username=${URLEncoder.encode(profile.clientusername.toString(), "UTF-8")}&password=${URLEncoder.encode(profile.clientpassword.toString(), "UTF-8")}&edittype=suspend"

                val jsonRequest = FormJsonRequest(
                    suspend,
                    object : Response.Listener<JSONObject> {
                        override fun onResponse(response: JSONObject?) {
                            try {
                                val data = response!!.getJSONArray("data")
                                // An empty data array changes nothing. Entries are checked in
                                // order until one throws a JSONException, which is only printed.
                                for (i in 0..data.length() - 1) {
                                    val data = data.getJSONObject(i)
                                    val status = data.getString("status")
                                    if (status == "suspended") {
                                        Toast.makeText(
                                            profile,
                                            "Successfully suspend",
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                        profile.getDetails()
                                        myDialog.dismiss()
                                    }
                                }

                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    },
                    object : Response.ErrorListener {
                        // The toast shows the failed request's network response as text, or null
                        // when no response arrived, and the dialog stays open.
                        override fun onErrorResponse(error: VolleyError?) {
                            Toast.makeText(
                                profile,
                                "${error!!.networkResponse}",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }
                )
                MySingleton.getInstance(profile).addToRequestQueue(jsonRequest)


            }

}
