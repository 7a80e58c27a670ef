/*
 * Fills the device dialog with the registered device's ID and model from a JSON reply whose info
 * array holds status, device_id and device_name fields. Only entries whose status is valid update
 * the two text views, so with several valid entries the last one wins.
 */
package com.alrorex.sellers

import android.view.View
import android.widget.TextView

import com.android.volley.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DeviceInfoListener(private val deviceDialog: View): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        try {
            val infoObject: JSONArray = response!!.getJSONArray("info")

            for (i in 0 until infoObject.length()) {
                val jObj: JSONObject = infoObject.getJSONObject(i)

                val status = jObj.getString("status")

                if (status.equals("valid")) {

                    val deviceid: String = jObj.getString("device_id")

                    // If device_name is missing, getString throws after the ID is already written,
                    // so the dialog shows the new ID beside the old model text.
                    deviceDialog.findViewById<TextView>(R.id.deviceid).text = deviceid

                    val phonemodel: String = jObj.getString("device_name")

                    deviceDialog.findViewById<TextView>(R.id.phonmodel).text = phonemodel
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
