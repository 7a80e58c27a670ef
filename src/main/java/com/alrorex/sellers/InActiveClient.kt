/*
 * Shows a searchable list of accounts fetched from the backend's clientinactive.php endpoint. The
 * options menu's SearchView drives every load: submitting a non-empty query, or clearing the box,
 * calls MakeVolleyConnection. That method shows a loader dialog, sends the cached username and
 * password with the search text, parses the "data" array into SubAdminData rows and hands them to
 * a SubAdminAdapter on the RecyclerView. The credentials come from the "sharePrefs" file that
 * MainActivity fills at login, and onCreate must run before any search can read them.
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
import com.android.volley.VolleyError
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Locale

class InActiveClient : Fragment() {
    var recyclerView: RecyclerView? = null
    private var rvAdapter: SubAdminAdapter? = null
    /**
     * Holds every row parsed from the latest response; MakeVolleyConnection swaps in a fresh list
     * on each call, so rows never carry over between searches.
     */
    var recyclerViewDataList: MutableList<SubAdminData>? = null
    /**
     * The list the adapter is built on; at the end of each successful load it holds one entry per
     * row in recyclerViewDataList.
     */
    var displayList: MutableList<SubAdminData>? = null
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        recyclerViewDataList = ArrayList()
        // Reads the same "sharePrefs" file MainActivity writes at login; the !! throws if context
        // is null.
        sharedPreferences = context?.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)!!

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_in_active_client, container, false)


        recyclerView = view.findViewById(R.id.recyclerViewInActive)
        val layoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = layoutManager

        return view
    }
    /**
     * Loads the results for one search. The loader dialog stays up until the success path, the
     * JSON-failure path or the network-error path dismisses it, and each of these paths does so.
     */
    private fun MakeVolleyConnection(search: String) {
        val factory = LayoutInflater.from(requireContext())
        val v: View = factory.inflate(R.layout.loader, null)
        val alertDialog: AlertDialog = AlertDialog.Builder(requireContext())
            .setView(v)
            .show()
        recyclerViewDataList = ArrayList()
        displayList = ArrayList()
        val username = sharedPreferences.getString("StringUsername", null)
        val password = sharedPreferences.getString("StringPassword", null)
        // query values are encoded so that characters like '&' cannot alter the request
        val url = crypto.decrypt(k, apilink) + "/clientinactive.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&search=" + Uri.encode(search)
        val request = FormJsonRequest(
            url,
            { response: JSONObject ->
                try {

                    // getString throws JSONException for any row that lacks one of these keys,
                    // which abandons the whole response: the catch below only logs and closes the
                    // loader.
                    val jsonArray = response.getJSONArray("data")
                    val len = jsonArray.length()
                    for (i in 0 until len) {
                        val jsonobject = jsonArray.getJSONObject(i)
                        //initialise the model class
                        val data = SubAdminData()
                        data.user_name = jsonobject.getString("user_name")
                        data.user_pass = jsonobject.getString("user_pass")
                        data.credits = jsonobject.getString("credits")
                        data.user_level = jsonobject.getString("userlevel")
                        data.premium = jsonobject.getString("premium")
                        data.vip = jsonobject.getString("vip")
                        data.private = jsonobject.getString("private")
                        data.avatar = jsonobject.getString("avatar")
                        recyclerViewDataList!!.add(data)
                        displayList!!.addAll(recyclerViewDataList!!)

                    }
                    rvAdapter =
                        SubAdminAdapter(displayList!!, recyclerView!!.context.applicationContext)
                    recyclerView!!.adapter = rvAdapter
                    // The loop's addAll copies the whole list on every pass, so three rows leave
                    // displayList with 1+2+3 = 6 entries; clearing and refilling here brings it
                    // back to 3, one per row.
                    if (displayList != null) {
                        displayList!!.clear()
                    }
                    displayList?.addAll(recyclerViewDataList!!)
                    // Makes the RecyclerView rebind its rows from the adapter now that displayList
                    // is refilled.
                    recyclerView?.adapter!!.notifyDataSetChanged()
                    alertDialog.dismiss()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    alertDialog.dismiss()
                }
            }
        ) { error: VolleyError ->
            Toast.makeText(
                recyclerView!!.context,
                "" + error.networkResponse,
                Toast.LENGTH_SHORT
            ).show()
            // networkResponse is null when no HTTP reply arrived, so the toast above then reads
            // "null"; the loader closes either way.
            alertDialog.dismiss()
        }
        MySingleton.getInstance(activity?.applicationContext!!).addToRequestQueue(request)
        // Each attempt waits up to 60000 ms, with Volley's default retry count and backoff
        // multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater!!.inflate(R.menu.search_menu, menu)
        val searchitem = menu.findItem(R.id.search)
        if (searchitem != null) {
            val searchView = searchitem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // Empty submits are ignored; the query is lowercased with the device locale,
                    // so "ABC" is sent as "abc".
                    if (query.isNotEmpty()) {
                        if (displayList != null) {
                            displayList!!.clear()
                        }

                        val search = query.lowercase(Locale.getDefault())
                        MakeVolleyConnection(search)
                    }
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // Only an emptied box triggers a load here, with an empty search value; typing
                    // does not, so results change only on submit or clear.
                    if (newText.isEmpty()) {
                        if (displayList != null) {
                            displayList!!.clear()
                        }
                        MakeVolleyConnection("")

                    }
                    return true

                }
            })
        }
        super.onCreateOptionsMenu(menu, inflater)

    }
}
