/*
 * Shows the credit log entries the server returns for the account saved on the device. onCreate
 * builds a vertical list, then calls getCreditslogs. getCreditslogs builds the request URL from a
 * decrypted base address and the stored username and password, and queues the request through
 * MySingleton. On success, each element of the response's "data" array becomes a CreditsLogsData,
 * and the filled list is handed to a new CreditsAdapter. The layout manager has to be set before
 * the fetch, because the response listener puts the adapter on recyclerViewcredtis.
 */
package com.alrorex.sellers

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CreditLogs : AppCompatActivity() {

    var recyclerViewcredtis: RecyclerView? = null
    var creditsViewDataList: MutableList<CreditsLogsData>? = null
    private var creditsAdapter: CreditsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.creditslog)

        // getCreditslogs replaces this list right away, so it only keeps the field non-null until
        // that call.
        creditsViewDataList = ArrayList()

        recyclerViewcredtis = findViewById(R.id.recyclerViewcredtis)
        val layoutManager = LinearLayoutManager(this)
        recyclerViewcredtis?.layoutManager = layoutManager

        getCreditslogs()
    }

    private fun getCreditslogs() {

        // A fresh list on each call keeps entries from an earlier response out of the new adapter.
        creditsViewDataList = ArrayList()

        // The base address comes from crypto.decrypt over k and apilink. The endpoint path and the
        // first query key are appended as plain text.
        val APIUrl: String = crypto.decrypt(
            k,
            apilink
        ) + "/creditlogs.php?username="

        // Both credentials come from the private "sharePrefs" file and are null if they were never
        // stored.
        val sharedPreferences = getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)
        val Username = sharedPreferences.getString("StringUsername", null)
        val Password = sharedPreferences.getString("StringPassword", null)
        // Uri.encode escapes reserved characters, so a password such as "a&b" is sent as "a%26b"
        // and cannot start a new query parameter.
        val url = APIUrl + Uri.encode(Username) + "&password=" + Uri.encode(Password)

        val jsonObjectRequest = FormJsonRequest(
            url,
            Response.Listener { response ->
                var jsonarray: JSONArray? = null
                try {
                    // If the "data" key is missing, a JSONException goes to the catch below, so no
                    // adapter is set and the list stays blank.
                    jsonarray = response!!.getJSONArray("data")

                    for (i in 0 until jsonarray.length()) {
                        // jsonarray gives an object of data
                        val jo: JSONObject = jsonarray.getJSONObject(i)

                        // create a new CreditsLogsData entry
                        val creditsLogsData = CreditsLogsData()
                        // If any of these four keys is absent, getString throws and ends the loop.
                        // Rows parsed before it stay in the list, but the adapter assignment after
                        // the loop never runs.
                        creditsLogsData.logsusername = jo.getString("username")
                        creditsLogsData.logscredits = jo.getString("credits")
                        creditsLogsData.logsdate = jo.getString("date")
                        creditsLogsData.logselapse = jo.getString("elapse")

                        creditsViewDataList!!.add(creditsLogsData)
                    }
                    // after completion we will set data to adapter
                    creditsAdapter = CreditsAdapter(creditsViewDataList!!, this)
                    recyclerViewcredtis!!.adapter = creditsAdapter
                } catch (e: JSONException) {
                    // A parse failure is only printed to the log, and the user sees an empty
                    // screen with no message.
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "" + error.networkResponse, Toast.LENGTH_SHORT).show()
            }
        )
        // queue the request through the volley singleton
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
        // Each attempt gets a 60000 ms timeout, with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

    }
}
