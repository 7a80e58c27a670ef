/*
 * Asks the server to delete the client account shown on the profile, using that client's own
 * username and password as the request credentials. On a "deleted" status it announces success and
 * starts MainActivity. Parse errors are only logged, and network errors appear as a toast of the
 * raw network response.
 */
package com.alrorex.sellers

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

import com.android.volley.Response

import org.json.JSONArray
import org.json.JSONException

class ForceDeleteListener(private val parent: DeleteAccountListener) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val url =
            crypto.decrypt(k, apilink) + "/editaccount.php?username=${Uri.encode(parent.profile.clientusername.toString())}&password=${Uri.encode(parent.profile.clientpassword.toString())}&edittype=delete"

        val request = FormJsonRequest(url, Response.Listener {
            try {
                val data: JSONArray = it.getJSONArray("data")
                for (i in 0 until data.length()) {
                    val response = data.getJSONObject(i)
                    if (response.getString("status") == "deleted") {
                        Toast.makeText(parent.profile, "Successfully Deleted", Toast.LENGTH_SHORT)
                            .show()
                        // A new MainActivity is started from the profile context; the profile
                        // activity itself is not finished here.
                        parent.profile.startActivity(Intent(parent.profile, MainActivity::class.java))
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
