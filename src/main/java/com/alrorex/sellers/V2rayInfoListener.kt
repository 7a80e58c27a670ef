/*
 * Writes the client's current V2ray ID into the dialog's tvV2ray view from a JSON reply whose info
 * array holds status and v2rayid fields. Only entries with status valid count, and the last such
 * entry wins. Missing keys are logged and leave the previous text in place.
 */
package com.alrorex.sellers

import android.view.View
import android.widget.TextView

import com.android.volley.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class V2rayInfoListener(private val v2rayDialog: View): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        try {
            val infoObject: JSONArray = response!!.getJSONArray("info")

            for (i in 0 until infoObject.length()) {
                val jObj: JSONObject = infoObject.getJSONObject(i)

                val status = jObj.getString("status")

                if (status.equals("valid")) {

                    val v2rayid: String = jObj.getString("v2rayid")

                    v2rayDialog.findViewById<TextView>(R.id.tvV2ray).text = v2rayid
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
