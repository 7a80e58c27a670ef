/*
 * Fetches a list of servers and their statuses over HTTP with Volley, shows them in a RecyclerView
 * and filters them as the user types in the toolbar search box. Two lists are kept:
 * recyclerViewDataList holds every server from the last response, while displayList is the list
 * the adapter reads, so filtering only clears and refills displayList in place and then notifies
 * the adapter. onCreate must run before onCreateView, because it enables the options menu and sets
 * up the preferences. onCreateView then wires the RecyclerView and starts the request, whose
 * callback creates the adapter.
 */
package com.alrorex.sellers

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import java.util.ArrayList
import java.util.Locale
import org.json.JSONException

class CheckServer : Fragment() {
    lateinit var sharedPreferences: SharedPreferences
    var recyclerView: RecyclerView? = null
    var recyclerViewDataList: MutableList<CheckServerData>? = null
    var displayList: MutableList<CheckServerData>? = null
    private var rvAdapter: CheckServerAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        recyclerViewDataList = ArrayList()
        // Opens the private "sharePrefs" preferences file; the !! throws if the fragment has no
        // context yet.
        sharedPreferences = context?.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_check_server, container, false)
        recyclerView = v.findViewById(R.id.recyclerViewCheckServer)
        val llm = LinearLayoutManager(activity)
        recyclerView?.layoutManager = llm
        // The adapter is only created inside the response callback, so the list stays empty until
        // the request succeeds.
        MakeVolleyConnection()
        return v
    }

    private fun MakeVolleyConnection() {
        // Both lists are replaced on every call, so the adapter built below always wraps the
        // current displayList instance.
        recyclerViewDataList = ArrayList()
        displayList = ArrayList()
        // The server base URL is stored encrypted
        val api = crypto.decrypt(
            k,
            apilink
        ) + "/servercheck.php"
        // Expects an object whose "data" array holds objects with string "Server" and "Status"
        // keys. A missing key throws JSONException, which skips the adapter setup. On failure the
        // Toast shows the network response's string form, which reads "null" when no response
        // arrived.
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, api, null,
            { response ->
                try {
                    val jsonArray = response.getJSONArray("data")
                    var i = 0
                    val count = jsonArray.length()
                    while (i < count) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val recyclerViewData = CheckServerData()
                        recyclerViewData.servername = jsonObject.getString("Server")
                        recyclerViewData.serverstatus = jsonObject.getString("Status")
                        recyclerViewDataList!!.add(recyclerViewData)
                        displayList!!.addAll(recyclerViewDataList!!)
                        i++
                    }
                    // The adapter keeps a reference to displayList rather than a copy, so the
                    // clear and addAll below and in the search listener change what it shows.
                    rvAdapter = CheckServerAdapter(displayList!!, recyclerView!!.context.applicationContext)
                    recyclerView!!.adapter = rvAdapter
                    // Resets displayList to exactly the full list before notifying, leaving one
                    // entry per server.
                    displayList?.clear()
                    displayList?.addAll(recyclerViewDataList!!)
                    recyclerView?.adapter!!.notifyDataSetChanged()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }) { error ->
            Toast.makeText(
                recyclerView!!.context,
                "" + error.networkResponse,
                Toast.LENGTH_SHORT
            ).show()
        }
        MySingleton.getInstance(activity?.applicationContext!!)
            .addToRequestQueue(jsonObjectRequest)
        // Sets a 60000 ms timeout per attempt and keeps Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    }

    /**
     * This is only called because onCreate calls setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        val item = menu.findItem(R.id.search)
        if (item != null) {
            val searchView = item.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // The !! throws if the search view passes a null query.
                    if (newText!!.isNotEmpty()) {
                        displayList?.clear()
                        // Matching is a case-insensitive substring test in the default locale; for
                        // example, "eu" keeps a server named "EU-West".
                        val search = newText.lowercase(Locale.getDefault())
                        recyclerViewDataList?.forEach {
                            if (it.servername!!.lowercase(Locale.getDefault()).contains(search)) {
                                displayList?.add(it)
                            }
                        }
                        recyclerView?.adapter?.notifyDataSetChanged()
                    } else {
                        displayList?.clear()
                        displayList?.addAll(recyclerViewDataList!!)
                        recyclerView?.adapter?.notifyDataSetChanged()
                    }
                    // Returning true marks the text change as handled.
                    return true
                }
            })
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

}
