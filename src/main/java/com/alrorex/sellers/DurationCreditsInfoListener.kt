/*
 * Fills the add-duration dialog's userCredits label from a Volley JSON reply whose "info" array
 * holds objects with a "ucredits" string. Every entry writes to the same label, so the last
 * entry's value is what stays shown.
 */
package com.alrorex.sellers

import android.view.View
import android.widget.TextView
import com.android.volley.Response
import org.json.JSONException
import org.json.JSONObject

class DurationCreditsInfoListener(private val addDurationDialogView:View):Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        try {
            val jsonArray = response?.getJSONArray("info")
            for (i in 0..(jsonArray!!.length()-1)) {
                val credits = jsonArray.getJSONObject(i)
                addDurationDialogView.findViewById<TextView>(R.id.userCredits).setText(credits.getString("ucredits"))
            }
        } catch (e: JSONException) {
            // A missing key or malformed entry is only logged, and the label keeps its earlier
            // text.
            e.printStackTrace()
        }
    }

}
