/*
 * Fetches the sub-reseller accounts that belong to the stored login from a remote PHP endpoint,
 * shows them in a scrolling list and filters that list by username as the user types in the
 * toolbar search. onCreate prepares the preferences, onCreateView sets up the RecyclerView and
 * starts the request, and the response listener builds the adapter. Two lists are shared state:
 * recyclerViewDataList keeps every fetched account, while displayList is the list the adapter
 * renders. The search callbacks rebuild displayList from recyclerViewDataList and then notify the
 * adapter.
 */
package com.alrorex.sellers

import android.content.Context
import android.content.SharedPreferences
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
import com.android.volley.VolleyError
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class SubReseller : Fragment() {

    private var rvAdapter: SubAdminAdapter? = null
    /**
     * Full result set from the last fetch; search filtering reads from it but never changes it.
     */
    var recyclerViewDataList: MutableList<SubAdminData>? = null
    /**
     * The same list instance is handed to the adapter, so clearing and refilling it in place is
     * what changes the visible rows.
     */
    var displayList: MutableList<SubAdminData>? = null
    lateinit var sharedPreferences: SharedPreferences
    var recyclerView: RecyclerView?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the search action does not appear.
        setHasOptionsMenu(true)
        recyclerViewDataList = ArrayList()
        // The !! throws if the fragment is not yet attached to a context; the stored login
        // credentials are read from these preferences when the request is built.
        sharedPreferences = context?.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)!!
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        val view = inflater.inflate(R.layout.fragment_sub_reseller, container, false)
        recyclerView = view.findViewById(R.id.recyclerViewSubReseller)
        val linearlayoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = linearlayoutManager


        // On below line we are making a method to make volley connection.
        MakeVolleyConnection()

        // On below line we are returning our view.
        return view
    }
    /**
     * Shows a blocking loader dialog, then queues one GET request; each listener path dismisses
     * the dialog so it cannot stay on screen.
     */
    private fun MakeVolleyConnection() {

        val dialogueView = LayoutInflater.from(requireContext()).inflate(R.layout.loader, null)
        val mAlertDialog = AlertDialog.Builder(requireContext()).setView(dialogueView).show()
        // Fresh lists on every call, so a repeated fetch starts from empty rather than adding to
        // old rows.
        recyclerViewDataList = ArrayList()
        displayList = ArrayList()
        val username = sharedPreferences.getString("StringUsername", null)
        val password = sharedPreferences.getString("StringPassword", null)
        // Form-encodes the values for the query string, for example "a b&c" becomes "a+b%26c".
        val encodedUsername = username?.let { URLEncoder.encode(it, "UTF-8") }
        val encodedPassword = password?.let { URLEncoder.encode(it, "UTF-8") }
        // The API base URL is stored encrypted
        val url = "${crypto.decrypt(k, apilink)}/subreseller.php?username=$encodedUsername&password=$encodedPassword"
        val subResellerRequest = FormJsonRequest(
            url,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject?) {
                    try {
                        // Expects a top-level "data" array; getString throws JSONException if any
                        // listed key is missing from an element, which jumps straight to the catch
                        // below.
                        val jsonArray = response!!.getJSONArray("data")
                            val length = jsonArray.length()
                            for (i in 0  until length) {
                                val obj = jsonArray.getJSONObject(i)
                                val subAdminData = SubAdminData()
                                subAdminData.user_name = obj.getString("user_name")
                                subAdminData.user_pass = obj.getString("user_pass")
                                subAdminData.credits = obj.getString("credits")
                                subAdminData.user_level = obj.getString("userlevel")
                                subAdminData.premium = obj.getString("premium")
                                subAdminData.vip = obj.getString("vip")
                                subAdminData.private = obj.getString("private")
                                subAdminData.avatar = obj.getString("avatar")
                                recyclerViewDataList!!.add(subAdminData)
                                displayList!!.addAll(recyclerViewDataList!!)
                            }
                        // Uses the application context for the adapter rather than the activity.
                        rvAdapter = SubAdminAdapter(displayList!!, recyclerView!!.context.applicationContext)
                        recyclerView!!.adapter = rvAdapter

                            // Resets the shown rows to exactly the full fetched set before
                            // redrawing, so the list starts unfiltered.
                            displayList?.clear()
                            displayList?.addAll(recyclerViewDataList!!)
                            recyclerView?.adapter!!.notifyDataSetChanged()
                            mAlertDialog.dismiss()

                    } catch (e: JSONException) {
                        // Parse failures are only logged; the loader is closed and the list keeps
                        // whatever was set before the throw.
                        e.printStackTrace()
                        mAlertDialog.dismiss()
                    }
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    // The toast shows the error's networkResponse object as text.
                    Toast.makeText(recyclerView!!.context, "" + error!!.networkResponse, Toast.LENGTH_SHORT)
                        .show()
                    mAlertDialog.dismiss()
                }
            })

        MySingleton.getInstance(activity?.applicationContext!!).addToRequestQueue(subResellerRequest)
        // Each attempt may take up to 60000 ms, with Volley's default retry count and backoff
        // multiplier.
        subResellerRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu
        inflater.inflate(R.menu.search_menu, menu)

        // Find the SearchView in the menu
        val searchViewItem: MenuItem? = menu.findItem(R.id.search)
        if (searchViewItem != null) {
            val searchView: SearchView = searchViewItem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Filtering already happens on every keystroke, so submit has nothing left to do
                // and only reports the event as handled.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Case-insensitive substring match on user_name in the default locale, so "ab"
                    // matches "xABy"; an empty query restores every fetched account.
                    if (newText!!.isNotEmpty()) {
                        displayList?.clear()
                        val search = newText.lowercase(Locale.getDefault())
                        recyclerViewDataList?.forEach {
                            if (it.user_name!!.lowercase(Locale.getDefault()).contains(search)) {
                                displayList?.add(it)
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
