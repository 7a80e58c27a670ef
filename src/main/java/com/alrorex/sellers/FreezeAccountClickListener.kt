/*
 * Shows a freeze dialog with three buttons. Freeze and unfreeze each send the client's stored
 * credentials to editaccount.php, with edittype freeze or unfreeze. Cancel only dismisses. A reply
 * entry whose status equals the requested action toasts a confirmation, calls profile.getDetails()
 * and closes the dialog. Any other status is ignored, so the dialog stays open with no message.
 */
package com.alrorex.sellers

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.volley.Response
import com.android.volley.VolleyError
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

class FreezeAccountClickListener(val profile: UserProfile) : View.OnClickListener{
    override fun onClick(view: View?) {
        val view = LayoutInflater.from(profile).inflate(R.layout.dialog_freeze,null)
        val myDialog = AlertDialog.Builder(profile).setView(view).setTitle("Freeze Account").show()
        // Credentials come from profile.clientusername and clientpassword, not from the screen
        // fields used by the edit dialogs, and they are read at click time.
        var Onbtn = view.findViewById<Button>(R.id.ok_freeze)
        Onbtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(btn0n: View?) {
                // the backend base URL is stored encrypted
                val freeze = "${crypto.decrypt(k,apilink)}/editaccount.php?username=${URLEncoder.encode(profile.clientusername.toString(), "UTF-8")}&password=${URLEncoder.encode(profile.clientpassword.toString(), "UTF-8")}&edittype=freeze"

                val jsonRequest = FormJsonRequest(
                    freeze,
                    object : Response.Listener<JSONObject> {
                        override fun onResponse(response: JSONObject?) {
                            try {
                                val data = response!!.getJSONArray("data")
                                // Every entry is checked. An empty array does nothing; if several
                                // entries report freeze, getDetails and dismiss run once for each.
                                for (i in 0..data.length() - 1) {
                                    val data = data.getJSONObject(i)
                                    val status = data.getString("status")
                                    // Only the exact status string freeze counts. Any other value,
                                    // such as error, falls through silently.
                                    if (status == "freeze") {
                                        Toast.makeText(
                                            profile,
                                            "Successfully freeze",
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                        // getDetails runs before dismiss, so the profile refresh
                                        // is requested while the dialog is still on screen.
                                        profile.getDetails()
                                        myDialog.dismiss()
                                    }
                                }

                            } catch (e: JSONException) {
                                // A JSONException, for example from a missing status key, stops
                                // the remaining entries from being handled and is only printed.
                                e.printStackTrace()
                            }
                        }
                    },
                    object : Response.ErrorListener {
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
        })

        var unfreezebtn = view.findViewById<Button>(R.id.ok_unfreeze)
        unfreezebtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // This is the same request as freeze apart from edittype=unfreeze. The URL is
                // built on each click, so it picks up the profile's current stored credentials.
                val unfreeze = "${crypto.decrypt(k,apilink)}/editaccount.php?username=${URLEncoder.encode(profile.clientusername.toString(), "UTF-8")}&password=${URLEncoder.encode(profile.clientpassword.toString(), "UTF-8")}&edittype=unfreeze"

                val jsonRequest = FormJsonRequest(
                    unfreeze,
                    object : Response.Listener<JSONObject> {
                        override fun onResponse(response: JSONObject?) {
                            try {
                                val data = response!!.getJSONArray("data")
                                for (i in 0..data.length() - 1) {
                                    val data = data.getJSONObject(i)
                                    val status = data.getString("status")
                                    // Only unfreeze matches here; a freeze status in the reply to
                                    // this request is ignored.
                                    if (status == "unfreeze") {
                                        Toast.makeText(
                                            profile,
                                            "Successfully Unfreeze",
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
                        // Failures leave the dialog open. The toast shows the network response's
                        // string form, or null when no response arrived.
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
        })

        var Offbtn = view.findViewById<Button>(R.id.cancel_freeze)
        Offbtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(btnoff: View?) {
                myDialog.dismiss()
            }
        })
    }
}
