/*
 * Loads the saved login's own clients and shows them as a searchable list. onCreateView installs a
 * vertical layout manager and calls MakeVolleyConnection, which parses the backend's data array
 * into recyclerViewDataList. It then mirrors that list into displayList, the list that
 * ClientAdapter draws. The search box's listener rebuilds displayList from the unfiltered list as
 * the text changes, so a search never needs a new request. A loader dialog covers the screen until
 * the answer or the error comes back.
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
import com.android.volley.Response
import java.util.ArrayList
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class MyClient : Fragment() {
    /**
     * The full client list from the latest answer; search reads from it and never changes it.
     */
    var recyclerViewDataList: MutableList<SubAdminData>? = null
    /**
     * The currently visible subset, which the adapter renders and the filter rewrites.
     */
    var displayList: MutableList<SubAdminData>? = null
    var recyclerView: RecyclerView? = null
    private var rvAdapter: ClientAdapter? = null
    lateinit var sharedPreferences: SharedPreferences
    override fun onCreate(instance: Bundle?) {
        super.onCreate(instance)
        // This opts the fragment into the options menu, which is where the search box is inflated.
        setHasOptionsMenu(true)
        recyclerViewDataList = ArrayList()
        // The login saved under StringUsername and StringPassword comes from here.
        sharedPreferences = context!!.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_client, container, false)
        recyclerView = view.findViewById(R.id.recyclerViewMyClient)
        val mngr = LinearLayoutManager(activity)
        recyclerView?.layoutManager = mngr
        // Each time the view is created the clients are fetched again.
        MakeVolleyConnection()
        return view
    }

    private fun MakeVolleyConnection() {
        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.loader, null)
        // The loader is dismissed on every outcome: a parsed answer, a JSONException, or a Volley
        // error.
        val alertDialog = AlertDialog.Builder(requireContext()).setView(view).show()
        // Starting from new lists means a reload does not repeat rows left over from a previous
        // load.
        recyclerViewDataList = ArrayList()
        displayList = ArrayList()
        val StringUsername = sharedPreferences.getString("StringUsername", null)
        val StringPassword = sharedPreferences.getString("StringPassword", null)
        // Uri.encode percent-encodes each value, so characters such as & or = inside a password
        // stay inside its field. FormJsonRequest sends the part after the ? as the POST body.
        val url =
            crypto.decrypt(k, apilink) + "/myclient.php?username=" + Uri.encode(StringUsername) + "&password=" + Uri.encode(StringPassword)
        val sellerJsonObjReq = FormJsonRequest(
            url,
            Response.Listener<JSONObject> { response ->
                try {
                    // Any missing key throws JSONException and abandons every row parsed so far,
                    // leaving the list without an adapter.
                    val array = response.getJSONArray("data")
                    for (i in 0 until array.length()) {
                        val `object` = array.getJSONObject(i)
                        val subAdminData = SubAdminData()
                        subAdminData.user_name = `object`.getString("user_name")
                        subAdminData.user_pass = `object`.getString("user_pass")
                        subAdminData.credits = `object`.getString("credits")
                        subAdminData.user_level = `object`.getString("userlevel")
                        subAdminData.premium = `object`.getString("premium")
                        subAdminData.vip = `object`.getString("vip")
                        subAdminData.private = `object`.getString("private")
                        subAdminData.avatar = `object`.getString("avatar")
                        recyclerViewDataList!!.add(subAdminData)
                    }
                    // ClientAdapter receives displayList itself, and displayList is filled only
                    // after the handoff. That is why the notifyDataSetChanged call below is
                    // needed.
                    rvAdapter = ClientAdapter(displayList!!, recyclerView!!.context.applicationContext)
                    recyclerView!!.adapter = rvAdapter
                    displayList?.clear()
                    displayList?.addAll(recyclerViewDataList!!)
                    recyclerView?.adapter!!.notifyDataSetChanged()
                    alertDialog.dismiss()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    alertDialog.dismiss()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(
                    recyclerView!!.context,
                    "" + error.networkResponse,
                    Toast.LENGTH_SHORT
                ).show()
                // Without this, a request that fails, for example on a closed port, would leave
                // the loader showing.
                alertDialog.dismiss()
            }
        )
        MySingleton.getInstance(activity?.applicationContext!!)
            .addToRequestQueue(sellerJsonObjReq)
        // This sets a 60-second timeout per attempt, with Volley's default retries and backoff.
        sellerJsonObjReq.retryPolicy =
            DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        val searchView = menu.findItem(R.id.search)
        if (searchView != null) {
            val searchView1 = searchView.actionView as SearchView
            searchView1.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning true consumes the submit, so nothing beyond the text-change filtering
                // runs.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                // Matching ignores case through Locale.getDefault lowercasing. For example, T6
                // keeps client6 and hides client1, and an empty box copies every client back.
                override fun onQueryTextChange(newText: String): Boolean {
                    if (newText.isNotEmpty()) {
                        displayList?.clear()
                        val search = newText.lowercase(Locale.getDefault())
                        recyclerViewDataList?.forEach { item ->
                            if (item.user_name!!.lowercase(Locale.getDefault())
                                    .contains(search)
                            ) {
                                displayList?.add(item)
                            }
                        }
                        recyclerView?.adapter?.notifyDataSetChanged()
                    } else {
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
