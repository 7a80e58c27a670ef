/*
 * A fragment that lists accounts fetched from the server, with a search box that filters them by
 * user name. onCreate turns on the options menu and loads the "sharePrefs" preferences.
 * onCreateView sets up the RecyclerView and starts the fetch, which parses the "data" array into
 * SubAdminData rows and attaches a SubAdminAdapter. Two lists are kept: recyclerViewDataList holds
 * every parsed row, and displayList is the list the adapter was built from. The search listener
 * rewrites displayList in place from recyclerViewDataList on each text change and then notifies
 * the adapter.
 */
package com.alrorex.sellers

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import org.json.JSONException
import java.util.Locale

class freeze : Fragment() {
    lateinit var sharedPreferences: SharedPreferences
    private var rvAdapter: SubAdminAdapter? = null

    var recyclerView: RecyclerView? = null
    var recyclerViewDataList: MutableList<SubAdminData>? = null
    var displayList: MutableList<SubAdminData>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        recyclerViewDataList = ArrayList()
        // The preferences must be loaded here, before onCreateView, because the fetch started
        // there reads the credentials from them.
        sharedPreferences = context?.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_freeze, container, false)

        recyclerView = root.findViewById(R.id.recyclerViewfreeze)
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = linearLayoutManager

        MakeVolleyConnection()
        return root
    }

    private fun MakeVolleyConnection() {
        // The loader dialog opens before the request and is dismissed on every outcome: success, a
        // JSON parse failure, or a network error.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.loader, null)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .show()

        // Both lists are replaced on each fetch, so a repeated fetch keeps no rows from an earlier
        // one.
        recyclerViewDataList = ArrayList()
        displayList = ArrayList()
        val username = sharedPreferences.getString("StringUsername", null)
        val password = sharedPreferences.getString("StringPassword", null)

        // Credentials are percent-encoded, so & or = in them cannot break the query string.
        val url = "${crypto.decrypt(k, apilink)}/clientfreeze.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}"
        val jsonObjectRequest = FormJsonRequest(url,
            { response ->
                try {
                    val jsonArray = response.getJSONArray("data")
                    for (i in 0 until jsonArray.length()) {
                        val `object` = jsonArray.getJSONObject(i)
                        val recyclerViewData = SubAdminData()
                        recyclerViewData.user_name = `object`.getString("user_name")
                        recyclerViewData.user_pass = `object`.getString("user_pass")
                        recyclerViewData.credits = `object`.getString("credits")
                        // Every key must be present, note "userlevel" here, or getString throws
                        // and the catch abandons the whole response.
                        recyclerViewData.user_level = `object`.getString("userlevel")
                        recyclerViewData.premium = `object`.getString("premium")
                        recyclerViewData.vip = `object`.getString("vip")
                        recyclerViewData.private = `object`.getString("private")
                        recyclerViewData.avatar = `object`.getString("avatar")
                        recyclerViewDataList!!.add(recyclerViewData)
                        displayList!!.addAll(recyclerViewDataList!!)
                    }
                    rvAdapter =  SubAdminAdapter(displayList!!, recyclerView!!.context.applicationContext)
                    recyclerView!!.adapter = rvAdapter
                    // Clearing and refilling makes displayList equal to recyclerViewDataList, one
                    // entry per parsed row in server order, before the adapter is told to redraw.
                    displayList?.clear()
                    displayList?.addAll(recyclerViewDataList!!)
                    recyclerView?.adapter!!.notifyDataSetChanged()
                    dialog.dismiss()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    dialog.dismiss()
                }
            },
            { error ->
                Toast.makeText(recyclerView!!.context, "" + error.networkResponse, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            })
        MySingleton.getInstance(activity?.applicationContext!!).addToRequestQueue(jsonObjectRequest)
        // 60000 ms per attempt, with Volley's default retry count and backoff.
        val socketTimeout = 60000
        val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        jsonObjectRequest.retryPolicy = policy
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        val searchItem = menu.findItem(R.id.search)
        if (searchItem != null) {
            val searchView = searchItem.actionView as SearchView?
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submitting needs no action because the list already filters as the text changes;
                // returning true marks the event as handled.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Non-empty text rebuilds displayList from the full list, keeping rows whose
                    // user_name contains the text in any case. For example, "ab" keeps "Cabin" and
                    // "ABE" but not "Bat".
                    if (newText!!.isNotEmpty()) {
                        displayList?.clear()
                        // Both sides are lowercased with the same default locale, so the match
                        // ignores case under that locale's rules.
                        val search = newText.lowercase(Locale.getDefault())
                        for (listData in recyclerViewDataList.orEmpty()) {
                            if (listData.user_name!!.lowercase(Locale.getDefault()).contains(search)) {
                                displayList?.add(listData)
                            }
                        }
                        recyclerView?.adapter?.notifyDataSetChanged()
                    } else {
                        // An empty search box restores every row.
                        displayList?.clear()
                        displayList?.addAll(recyclerViewDataList!!)
                        recyclerView?.adapter?.notifyDataSetChanged()
                    }
                    return true
                }
            })
        }
        super.onCreateOptionsMenu(menu, inflater)
    }
}
