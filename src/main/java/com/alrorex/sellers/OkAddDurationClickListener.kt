/*
 * Handles the OK tap in the add-duration dialog. It reads the chosen category and the typed
 * voucher count, and sends them with the parent's login and the profile's client username to
 * addduration.php through the shared Volley queue. It then reacts to each status in the reply's
 * data array. The OK button is hidden while the request runs and shown again only for
 * notenoughcredits, wrongcategory, a JSON parse error or a network error. On success the profile
 * is reloaded and the dialog closed.
 */
package com.alrorex.sellers

import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.volley.Response
import org.json.JSONException

/**
 * parent supplies the login name, password and profile activity, while alertDialog is the dialog
 * closed on success.
 */
class OkAddDurationClickListener(private val parent:ShowAddDurationDialogListener,private val addDurationDialogView:View,private val alertDialog:AlertDialog):
    View.OnClickListener {
    override fun onClick(v: View?) {
        addDurationDialogView.findViewById<Button>(R.id.ok_addDuration).setVisibility(View.INVISIBLE)
        val duration = addDurationDialogView.findViewById<Spinner>(R.id.durationspinner)
        val category = duration.selectedItem.toString()

        val vouchers = addDurationDialogView.findViewById<TextView>(R.id.vouchers)
        val creditsUsed = vouchers.text.toString()

        // Each query value goes through Uri.encode, so a space or & in a name or password stays
        // inside its own parameter, and the base address comes from crypto.decrypt.
        val url = crypto.decrypt(k,apilink) + "/addduration.php?username=${Uri.encode(parent.loginName)}&password=${Uri.encode(parent.loginPass)}&clientusername=${Uri.encode(parent.profile.clientusername)}&category=${Uri.encode(category)}&creditused=${Uri.encode(creditsUsed)}"
        val request = FormJsonRequest(
            url,
            Response.Listener { response ->
                try{
                    val jsonArray = response.getJSONArray("data")
                    // Every entry in data is handled in order, so a reply with several entries can
                    // rewrite the message more than once. An empty array leaves the button hidden
                    // and the dialog open.
                    for (i in 0..(jsonArray.length()-1)) {
                        val checkStatus = jsonArray.getJSONObject(i)
                        val status = checkStatus.getString("status")
                        if(status.equals("notenoughcredits")){
                            addDurationDialogView.findViewById<TextView>(R.id.txtduration).setText("Your Credits Is Not Enough")
                            addDurationDialogView.findViewById<Button>(R.id.ok_addDuration).setVisibility(View.VISIBLE)
                        } else if (status.equals("wrongcategory")) {
                            addDurationDialogView.findViewById<TextView>(R.id.txtduration).setText("No category set!!...")
                            addDurationDialogView.findViewById<Button>(R.id.ok_addDuration).setVisibility(View.VISIBLE)
                        } else if (status.equals("noclient")) {
                            // For noclient and failed the OK button stays hidden.
                            addDurationDialogView.findViewById<TextView>(R.id.txtduration).setText("Client not found!!..")
                        } else if (status.equals("failed")) {
                            addDurationDialogView.findViewById<TextView>(R.id.txtduration).setText("Login Account is invalid!!...")
                        } else if (status.equals("success")) {
                            parent.profile.getDetails()
                            Toast.makeText(parent.profile,"Success Adding Duration", Toast.LENGTH_SHORT).show()
                            alertDialog.dismiss()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    addDurationDialogView.findViewById<Button>(R.id.ok_addDuration).setVisibility(View.VISIBLE)
                }
            },Response.ErrorListener { error ->
                Toast.makeText(parent.profile,"${error.networkResponse ?: error}", Toast.LENGTH_SHORT).show()
                addDurationDialogView.findViewById<Button>(R.id.ok_addDuration).setVisibility(View.VISIBLE)
            }
        )
        MySingleton.getInstance(parent.profile).addToRequestQueue(request)
    }

}
