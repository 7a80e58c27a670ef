/*
 * Fetches the signed-in seller's voucher log from the server and shows it as a scrolling list.
 * onCreate gives the RecyclerView a vertical LinearLayoutManager, since RecyclerView lays out
 * nothing without one, and then calls getVouchersLog. That method reads the saved username and
 * password from the "sharePrefs" preferences and sends a Volley request. On success it parses each
 * entry of the response's "data" array into a VouchersLogData and attaches a new
 * VouchersLogAdapter over the resulting list.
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
import org.json.JSONException

class VouchersLog : AppCompatActivity() {
    private var vouchersLogAdapter: VouchersLogAdapter? = null
    var vouchersLogDataList: MutableList<VouchersLogData>? = null
    var recyclerViewVouchers: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vouchers_log)

        vouchersLogDataList = mutableListOf()
        recyclerViewVouchers = findViewById(R.id.RecyclerVouchersLog)
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerViewVouchers?.layoutManager = linearLayoutManager
        getVouchersLog()
    }

    private fun getVouchersLog() {
        // Each fetch starts from an empty list, so rows from one response are never appended to
        // those of an earlier one.
        vouchersLogDataList = mutableListOf()
        val sharedPreferences = getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)
        // Both credentials are percent-encoded with Uri.encode, so characters such as & or = in
        // them cannot split the query string.
        val url = "${crypto.decrypt(k, apilink)}/voucherlogs.php?username=${Uri.encode(sharedPreferences.getString("StringUsername", null))}&password=${Uri.encode(sharedPreferences.getString("StringPassword", null))}"
        val jsonObjectRequest = FormJsonRequest(url,
            Response.Listener { response ->
                try {
                    // getJSONArray throws JSONException when "data" is absent or not an array; the
                    // catch below then only prints it, no adapter is set and the list stays empty.
                    val jsonArray = response.getJSONArray("data")
                    for (i in 0 until jsonArray.length()) {
                        val `object` = jsonArray.getJSONObject(i)
                        val voucherData = VouchersLogData()
                        // getString throws if any of these keys is missing, so one incomplete
                        // entry stops the parse before the adapter is attached.
                        voucherData.vlogusername = `object`.getString("username")
                        voucherData.vlogquantity = `object`.getString("quantity")
                        voucherData.vlogcategory = `object`.getString("category")
                        voucherData.vlogdate = `object`.getString("date")
                        vouchersLogDataList!!.add(voucherData)
                    }
                    // The adapter is built only after every row has been added, so the list it
                    // reads is complete when it is attached.
                    vouchersLogAdapter = VouchersLogAdapter(vouchersLogDataList!!, this)
                    recyclerViewVouchers!!.adapter = vouchersLogAdapter
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "" + error.networkResponse, Toast.LENGTH_SHORT).show()
            })
        // 60000 ms is the initial socket timeout for each attempt; the retry count and backoff
        // multiplier keep Volley's defaults.
        val socketTimeout = 60000
        val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        jsonObjectRequest.retryPolicy = policy
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }
}
