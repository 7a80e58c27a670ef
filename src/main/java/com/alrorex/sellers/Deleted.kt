/*
 * Shows a searchable list of accounts returned by the clientdeleted.php endpoint, drawn as
 * SubAdminData rows through a SubAdminAdapter. onCreate opens the preferences, onCreateView sets
 * up the RecyclerView, and the SearchView in the options menu calls MakeVolleyConnection with the
 * lowercased query. That method builds the request URL from the stored username, password and
 * search text, and shows a loader dialog while the request runs. It then parses the "data" array
 * and binds a new adapter. Both lists are replaced on every request.
 */
package com.alrorex.sellers

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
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
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class Deleted : Fragment() {
    /**
     * Set in onCreate; MakeVolleyConnection reads the stored credentials from it, so a search must
     * not run before onCreate.
     */
    lateinit var sharedPreferences: SharedPreferences
    var recyclerView: RecyclerView? = null
    /**
     * Holds the entries parsed from the latest response.
     */
    var recyclerViewDataList: MutableList<SubAdminData>? = null
    /**
     * The list the adapter is bound to; after parsing it is refilled from recyclerViewDataList.
     */
    var displayList: MutableList<SubAdminData>? = null
    private var rvAdapter: SubAdminAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        recyclerViewDataList = ArrayList()

        // Opens the private "sharePrefs" file; context!! throws if the fragment is not attached.
        sharedPreferences = context!!.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_deleted, container, false)

        recyclerView =
            view.findViewById<RecyclerView>(R.id.recyclerViewDeleted)
        val layoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = layoutManager


        return view
    }


    /**
     * Sends one request for the given search text and rebuilds the list from the reply; the loader
     * dialog stays up until success, a parse error or a network error dismisses it.
     */
    private fun MakeVolleyConnection(search: String) {
        val inflater = LayoutInflater.from(requireContext())
        val v = inflater.inflate(R.layout.loader, null)

        // loader dialog shown while the request runs
        val mBuilder = AlertDialog.Builder(requireContext()).setView(v)

        val mAlertDialog = mBuilder.show()

        // New lists on each call keep results of an earlier search from mixing with the new ones.
        recyclerViewDataList = ArrayList()
        displayList = ArrayList()

        // Credentials are read when each request is built, so values saved later apply to the next
        // search.
        val Username = sharedPreferences.getString("StringUsername", null)
        val Password = sharedPreferences.getString("StringPassword", null)

        val APIUrl: String = crypto.decrypt(
            k,
            apilink
        ) + "/clientdeleted.php?username="

        val queryPart = "&password="

        val SearchKey = "&search="

        // Each part is percent-encoded so spaces or "&" cannot split the parameters; a search of
        // "a b" is sent as "a%20b".
        val url = APIUrl + Uri.encode(Username) + queryPart + Uri.encode(Password) + SearchKey + Uri.encode(search)

        val jsonObjectRequest = FormJsonRequest(
            url,
            Response.Listener { response ->
                var jsonarray: JSONArray? = null
                try {
                    // A reply without a "data" array throws JSONException and goes to the catch
                    // block below.
                    jsonarray = response!!.getJSONArray("data")

                    for (i in 0 until jsonarray.length()) {
                        // jsonarray gives an object of data
                        val jo: JSONObject = jsonarray.getJSONObject(i)

                        // create a new SubAdminData entry
                        val subAdminData =
                            SubAdminData()
                        subAdminData.user_name = jo.getString("user_name")
                        subAdminData.user_pass = jo.getString("user_pass")
                        subAdminData.credits = jo.getString("credits")
                        subAdminData.user_level = jo.getString("userlevel")
                        subAdminData.premium = jo.getString("premium")
                        subAdminData.vip = jo.getString("vip")
                        subAdminData.private = jo.getString("private")
                        subAdminData.avatar = jo.getString("avatar")

                        recyclerViewDataList!!.add(subAdminData)
                        displayList!!.addAll(recyclerViewDataList!!)

                    }
                    // after completion we will set data to adapter
                    rvAdapter =
                        SubAdminAdapter(displayList!!, recyclerView!!.context.applicationContext)
                    recyclerView!!.adapter = rvAdapter

                    // Rebuilds displayList as a copy of the parsed entries, in reply order, before
                    // the adapter is notified.
                    displayList?.clear()
                    displayList?.addAll(recyclerViewDataList!!)
                    recyclerView?.adapter!!.notifyDataSetChanged()

                    mAlertDialog.dismiss()


                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A parse error is only logged; the RecyclerView keeps whatever adapter it
                    // had.
                    mAlertDialog.dismiss()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(recyclerView!!.context, "" + error.networkResponse, Toast.LENGTH_SHORT)
                    .show()
                mAlertDialog.dismiss()
            }
        )
        // queue the request through the volley singleton
        MySingleton.getInstance(activity?.applicationContext!!).addToRequestQueue(
            jsonObjectRequest
        )
        // Each attempt gets a 60-second timeout, with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)

        val menuItem: MenuItem? = menu.findItem(R.id.search)
        if (menuItem != null) {
            val searchView: SearchView = menuItem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submitting sends a request only for non-empty text; the query is lowercased
                    // with the default locale.
                    if (query!!.isNotEmpty()) {
                        displayList?.clear()
                        val search = query.toLowerCase(Locale.getDefault())

                        MakeVolleyConnection(search)


                    }
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // A request goes out only when the text becomes empty, as when the box is
                    // cleared, and it carries an empty search term; other typing sends nothing.
                    if (newText!!.isEmpty()) {
                        displayList?.clear()
                        val search = newText.toLowerCase(Locale.getDefault())

                        MakeVolleyConnection(search)

                    }
                    return true
                }
            })

        }
        super.onCreateOptionsMenu(menu, inflater)
    }
}
