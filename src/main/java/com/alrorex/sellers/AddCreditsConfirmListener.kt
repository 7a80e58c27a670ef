/*
 * Adds the typed credit amount to the account shown on the profile screen and reports the server's
 * answer inside the same dialog. The request is authenticated with the parent listener's login
 * name and password. The confirm button is hidden before the request is queued. The response
 * handler then either writes a status text into the dialog or, on success, refreshes the profile
 * details and closes the dialog.
 */
package com.alrorex.sellers

import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.android.volley.Response

import org.json.JSONArray
import org.json.JSONException

class AddCreditsConfirmListener(
    private val parent: ShowAddCreditsDialogListener,
    private val dialogView: View,
    private val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val hide = dialogView.findViewById<Button>(R.id.btn_AddCredits)
        // Hidden first so a second tap cannot queue a duplicate request while the first is
        // pending; no branch below makes it visible again.
        hide.visibility = View.INVISIBLE

        val clientusername =
            parent.profile.findViewById<TextView>(R.id.profileusername).text
        val credits = dialogView.findViewById<EditText>(R.id.credits_toadd).text

        // Every parameter is URL-encoded, so a username such as "a&b" reaches the server as one
        // value; subtract=false marks the call as an addition rather than a deduction.
        val urlString =
            crypto.decrypt(k, apilink) + "/addcredits.php?username=${Uri.encode(parent.loginName)}&password=${Uri.encode(parent.loginPass)}&clientusername=${Uri.encode(clientusername.toString())}&creditused=${Uri.encode(credits.toString())}&subtract=false"

        val request =
            FormJsonRequest(urlString, Response.Listener {
                try {
                    val data: JSONArray = it.getJSONArray("data")
                    // Each entry's status is handled on its own, so a response with several
                    // entries can run more than one branch.
                    for (i in 0 until data.length()) {
                        val entry = data.getJSONObject(i)
                        val response = entry.getString("status")
                        if (response == "notenoughcredits") {
                            val getStatus = dialogView.findViewById<TextView>(R.id.txtcredits)
                            getStatus.text = "Your Credits is not enough!!.."

                            val getButton = dialogView.findViewById<Button>(R.id.btn_AddCredits)
                            getButton.visibility = View.INVISIBLE
                        } else if (response == "success") {
                            Toast.makeText(parent.profile, "Success Adding Credits", Toast.LENGTH_SHORT)
                                .show()
                            parent.profile.getDetails()
                            dialog.dismiss()
                        } else {
                            val getStatus = dialogView.findViewById<TextView>(R.id.txtcredits)
                            getStatus.text = "No API Response"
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
