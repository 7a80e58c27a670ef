/*
 * Opens an edit-username dialog. Its Confirm button sends the current credentials and the new
 * username to editaccount.php with edittype=editusername. A success entry toasts the server
 * message, closes the dialog and restarts UserProfile with the new username and the old password.
 * An error entry shows the message inside the dialog.
 */
package com.alrorex.sellers

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.volley.Response
import com.android.volley.VolleyError
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

class EditUsernameClickListener(private val profile: UserProfile):View.OnClickListener {
    override fun onClick(view: View?) {
        val view =
            LayoutInflater.from(profile).inflate(R.layout.dialog_editusername, null)
        // The buttons get null listeners so that Confirm can be fetched after show() and given its
        // own listener. A builder listener would close the dialog on every press; this way an
        // error reply leaves the dialog open for another try. Cancel still dismisses by default.
        val myDialog = AlertDialog.Builder(profile).setView(view).setTitle("Edit Username")
            .setPositiveButton("Confirm", null).setNegativeButton("Cancel", null).show()
        // getButton only returns the button once show() has created the dialog, so this must come
        // after show().
        var button = myDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val username = profile.findViewById<TextView>(R.id.profileusername).text
                    val password = profile.findViewById<EditText>(R.id.profilepassword).text
                    val editusername = view.findViewById<EditText>(R.id.etEditUsername).text
                    // the backend base URL is stored encrypted
                    val url =
                        "${crypto.decrypt(k, apilink)}/editaccount.php?username=${URLEncoder.encode(username.toString(), "UTF-8")}&password=${URLEncoder.encode(password.toString(), "UTF-8")}&edittype=editusername&newusername=${URLEncoder.encode(editusername.toString(), "UTF-8")}"

                    val jsonRequest = FormJsonRequest(
                        url,
                        object : Response.Listener<JSONObject> {
                            override fun onResponse(response: JSONObject?) {
                                try {
                                    val data = response!!.getJSONArray("data")
                                    // An empty data array gives no iterations, so nothing is shown
                                    // and the dialog stays open.
                                    for (i in 0..data.length() - 1) {
                                        val data = data.getJSONObject(i)
                                        val status = data.getString("status")
                                        val errormsg = data.getString("errormsg")
                                        if (status == "success") {
                                            Toast.makeText(profile, errormsg, Toast.LENGTH_SHORT).show()
                                            myDialog.dismiss()
                                            // The new username goes under client_username and the
                                            // unchanged password under client_password, the mirror
                                            // of the password flow.
                                            profile.startActivity(Intent(profile,UserProfile::class.java).putExtra("client_username", editusername.toString()).putExtra("client_password", password.toString()))
                                        } else if (status == "error") {
                                            var error = view.findViewById<TextView>(R.id.error_editusername)
                                            error.text = errormsg
                                        }
                                    }

                                } catch (e: JSONException) {
                                    // Malformed JSON is only printed: the user sees no message and
                                    // the dialog stays open.
                                    e.printStackTrace()
                                }
                            }
                        },
                        object : Response.ErrorListener {
                            override fun onErrorResponse(error: VolleyError?) {
                                Toast.makeText(profile, "${error!!.networkResponse}", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    )
                    MySingleton.getInstance(profile).addToRequestQueue(jsonRequest)

                }
            })
        }
}
