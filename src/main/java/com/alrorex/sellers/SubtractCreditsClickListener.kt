/*
 * Sends a credit deduction for the client shown on the profile screen. The username is read from
 * the profile's profileusername view and the amount from the dialog's credits_toadd field. Both go
 * with the parent's login to addcredits.php with subtract=true through the shared Volley queue.
 * Each status in the reply's data array sets the dialog message, and success refreshes the profile
 * and closes the dialog.
 */
package com.alrorex.sellers

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.volley.Response
import org.json.JSONException

class SubtractCreditsClickListener(private val parent:ShowAddCreditsDialogListener,private val addCreditsDialogView:View,private val addCreditsDismiss:AlertDialog): View.OnClickListener{
    override fun onClick(v: View?) {
        //GET CURRENT USERNAME OF CLIENT TO BE SUBTRACT CREDITS
        val user = parent.profile.findViewById<TextView>(R.id.profileusername)
        val clientUsername = user.text.toString()

        //GET CREDITS INPUTTED FROM THE UI TO BE SUBTRACTED
        val addCredits = addCreditsDialogView.findViewById<EditText>(R.id.credits_toadd)
        // The amount is sent as the raw typed text, not parsed as a number here.
        val creditsToSubtract = addCredits.text.toString()

        val url = crypto.decrypt(k,apilink) + "/addcredits.php?username=${Uri.encode(parent.loginName)}&password=${Uri.encode(parent.loginPass)}&clientusername=${Uri.encode(clientUsername)}&creditused=${Uri.encode(creditsToSubtract)}&subtract=true"
        val request = FormJsonRequest(url,
            Response.Listener { response ->
                try{
                    val jsonArray = response.getJSONArray("data")
                    for (i in 0..(jsonArray.length()-1)) {
                        val checkStatus = jsonArray.getJSONObject(i)
                        val status = checkStatus.getString("status")
                        // Any status other than notenoughcredits or success, including an unknown
                        // one, falls to the last branch and shows "No Response".
                        if(status.equals("notenoughcredits")){
                            addCreditsDialogView.findViewById<TextView>(R.id.txtcredits).setText("Clients Credit is not enough!!..")
                        } else if (status.equals("success")) {
                            Toast.makeText(parent.profile,"Success Adding Credits", Toast.LENGTH_SHORT).show()
                            parent.profile.getDetails() //REFRESHES CLIENTS CREDIT
                            addCreditsDismiss.dismiss()
                        } else{
                            addCreditsDialogView.findViewById<TextView>(R.id.txtcredits).setText("No Response")
                    }
                    }
                } catch (e: JSONException) {
                    // A malformed reply is only logged, so the dialog stays open with its message
                    // unchanged.
                    e.printStackTrace()
                }
            },Response.ErrorListener { error ->
                Toast.makeText(parent.profile,"${error.networkResponse}", Toast.LENGTH_SHORT).show()
            }
        )
        MySingleton.getInstance(parent.profile).addToRequestQueue(request)

    }

}
