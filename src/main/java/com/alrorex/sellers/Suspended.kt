/*
 * Fetches a list of user records from the server's clientsuspended endpoint, shows them in a
 * RecyclerView and filters them by user name. onCreateView sets up the list and starts
 * MakeVolleyConnection, which shows a loader dialog, builds a URL from the stored base URL and
 * saved credentials, and queues a JSON request through MySingleton. On success the parsed rows go
 * into recyclerViewDataList, are copied into displayList and are handed to a new SubAdminAdapter.
 * The search box later rewrites displayList from recyclerViewDataList. onCreate must run first
 * because it loads the sharedPreferences that MakeVolleyConnection reads.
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
import com.android.volley.VolleyError
import java.util.ArrayList
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class Suspended : Fragment() {
    /**
     * Holds the full result of the latest load; the search filter reads it and never changes it.
     */
    var recyclerViewDataList: MutableList<SubAdminData>? = null
    var recyclerView: RecyclerView? = null
    /**
     * Holds the rows currently shown. The adapter is created on this same list object, so the
     * filter and each reload refresh the view by changing it in place and calling
     * notifyDataSetChanged.
     */
    var displayList: MutableList<SubAdminData>? = null
    private var rvAdapter: SubAdminAdapter? = null

    lateinit var sharedPreferences: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        recyclerViewDataList = ArrayList()

        // Throws if the fragment has no context yet; the user name and password that
        // MakeVolleyConnection reads come from this file.
        sharedPreferences = context?.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_suspended, container, false)
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewSuspended)
        val layoutManager = LinearLayoutManager(this.activity)
        recyclerView?.layoutManager = layoutManager
        // Every view creation starts a fresh load, so returning to the fragment fetches the list
        // again.
        MakeVolleyConnection()
        return view
    }

    private fun MakeVolleyConnection() {
        val dialogueInflaterUp = LayoutInflater.from(requireContext())
        val dialogueLayoutView = dialogueInflaterUp.inflate(R.layout.loader, null)
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setView(dialogueLayoutView)
        // The loader stays up until the success, JSON failure or network error handler dismisses
        // it.
        val alertDialog = alertDialogBuilder.show()
        // Each load creates new lists, so the adapter already shown keeps the old displayList
        // until this load's response installs a new adapter.
        recyclerViewDataList = ArrayList()
        displayList = ArrayList()
        // Missing keys give null, and both values are URL-encoded into the query string below.
        val username = sharedPreferences.getString("StringUsername", null)
        val password = sharedPreferences.getString("StringPassword", null)

        // The server base URL is stored encrypted
        val url = crypto.decrypt(
            k,apilink) + "/clientsuspended.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)

        val request = FormJsonRequest(
            url,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject?) {
                    try {
                        // the rows of a load that answers later replace those of an earlier one
                        recyclerViewDataList?.clear()
                        // A response without a data array throws JSONException, which is caught
                        // below, and a missing field in any row likewise stops the whole parse.
                        val jsonArray = response!!.getJSONArray("data")
                        val size = jsonArray.length()
                        for (i in 0 until size) {

                            val jsonObject = jsonArray.getJSONObject(i)

                            val data = SubAdminData()

                            data.user_name = jsonObject.getString("user_name")
                            data.user_pass = jsonObject.getString("user_pass")
                            data.credits = jsonObject.getString("credits")
                            data.user_level = jsonObject.getString("userlevel")
                            data.premium = jsonObject.getString("premium")
                            data.vip = jsonObject.getString("vip")
                            data.private = jsonObject.getString("private")
                            data.avatar = jsonObject.getString("avatar")

                            recyclerViewDataList!!.add(data)
                            displayList!!.addAll(recyclerViewDataList!!)

                        }


                        // Each successful load installs a new adapter built on this load's
                        // displayList.
                        rvAdapter = SubAdminAdapter(
                            displayList!!,
                            recyclerView!!.context.applicationContext
                        )

                        recyclerView!!.adapter = rvAdapter

                        // Resets displayList to exactly the parsed rows whatever the loop added
                        // before, so three parsed rows give three shown rows.
                        displayList?.clear()
                        if (displayList != null) {
                            displayList!!.addAll(recyclerViewDataList!!)

                        }


                        recyclerView?.adapter!!.notifyDataSetChanged()
                        alertDialog.dismiss()

                    } catch (e: JSONException) {
                        // On malformed JSON the list keeps what it held and only the loader is
                        // closed.
                        e.printStackTrace()
                        alertDialog.dismiss()
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    // The toast shows the raw networkResponse, which reads "null" when the failure
                    // had no HTTP response, such as a timeout.
                    Toast.makeText(
                        recyclerView!!.context,
                        "" + error.networkResponse,
                        Toast.LENGTH_SHORT
                    ).show()
                    alertDialog.dismiss()
                }
            })
        MySingleton.getInstance(this.activity?.applicationContext!!).addToRequestQueue(request)

        // Sets a 60000 ms initial timeout with Volley's default retry count and backoff
        // multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            60000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {


        inflater.inflate(R.menu.search_menu, menu)

        val item = menu.findItem(R.id.search)
        // The search item's action view must be a SearchView, or the cast throws.
        if (item != null) {
            val searchView = item.actionView as SearchView

            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submit is consumed with no action because filtering already happens on every
                    // keystroke.
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Non-empty text filters the cached rows locally, while clearing the box
                    // fetches from the server again instead of restoring the cache.
                    if (newText!!.isNotEmpty()) {
                        displayList?.clear()
                        // Matches substrings of user_name ignoring case, so typing "Ab" becomes
                        // "ab" and keeps a row named "xaBy".
                        val new_filter = newText.lowercase(Locale.getDefault())
                        if (recyclerViewDataList != null) {
                            for (s in recyclerViewDataList!!) {
                                if (s.user_name!!.lowercase(Locale.getDefault())
                                        .contains(new_filter)
                                ) {
                                    displayList?.add(s)
                                }
                            }
                        }
                        recyclerView?.adapter?.notifyDataSetChanged()
                    } else {
                        MakeVolleyConnection()
                    }

                    return true
                }

            })

        }
        super.onCreateOptionsMenu(menu, inflater)
    }
}
