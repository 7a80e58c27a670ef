/*
 * Fragment that loads a list of users from the clientbanned.php endpoint and shows them through
 * SubAdminAdapter, with a toolbar search over user names. onCreateView inflates the layout and
 * immediately calls MakeVolleyConnection. That method shows a loader dialog, builds the URL from
 * the decrypted base address and the saved username and password, and queues the request on
 * MySingleton. The response callback parses the "data" array into SubAdminData rows and attaches
 * an adapter that wraps displayList. The search filters recyclerViewDataList into that same
 * displayList object, so recyclerViewDataList is always the full set and displayList is what is
 * shown.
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

class Banned : Fragment() {
    /**
     * Holds every parsed row and is never filtered, so the search can always rebuild the shown
     * list from it.
     */
    var recyclerViewDataList: MutableList<SubAdminData>? = null
    var recyclerView: RecyclerView? = null
    /**
     * This is the list instance the adapter holds, and the search rewrites its contents in place
     * rather than replacing it.
     */
    var displayList: MutableList<SubAdminData>? = null
    private var rvAdapter: SubAdminAdapter? = null
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        recyclerViewDataList = ArrayList()
        // Read in onCreate so that MakeVolleyConnection, called later from onCreateView, finds the
        // saved username and password.
        sharedPreferences = context?.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)!!
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_banned, container, false)
        recyclerView = rootView.findViewById(R.id.recyclerViewBanned)
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView?.setLayoutManager(linearLayoutManager)

        MakeVolleyConnection()

        return rootView
    }

    private fun MakeVolleyConnection() {
        val alertLoaderProgress = LayoutInflater.from(requireContext()).inflate(R.layout.loader, null)
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(requireContext()).setView(alertLoaderProgress)
        val mAlertDialog = alertDialog.show()

        // New lists on every call keep a repeated load from appending to the rows of an earlier
        // response.
        recyclerViewDataList = ArrayList()
        displayList = ArrayList()

        val stringUsername = sharedPreferences.getString("StringUsername", null)
        val stringPassword = sharedPreferences.getString("StringPassword", null)
        // Uri.encode escapes the username and password so characters such as & or spaces cannot
        // break the query string.
        val stringURL = crypto.decrypt(k, apilink) + "/clientbanned.php?username=" + Uri.encode(stringUsername) + "&password=" + Uri.encode(stringPassword)
        val request = FormJsonRequest(stringURL, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject?) {
                try {
                    val jsonArray = response?.getJSONArray("data")
                    // A response without a "data" array throws JSONException, which the catch
                    // below logs before closing the loader, and no adapter is attached.
                    val jsonArraySize = jsonArray!!.length()
                    for (i in 0 until jsonArraySize) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val recyclerViewData = SubAdminData()
                        // getString throws on any missing key, so one incomplete row stops
                        // parsing. Rows added before it stay in recyclerViewDataList, but no
                        // adapter is attached.
                        recyclerViewData.user_name = jsonObject.getString("user_name")
                        recyclerViewData.user_pass = jsonObject.getString("user_pass")
                        recyclerViewData.credits = jsonObject.getString("credits")
                        recyclerViewData.user_level = jsonObject.getString("userlevel")
                        recyclerViewData.premium = jsonObject.getString("premium")
                        recyclerViewData.vip = jsonObject.getString("vip")
                        recyclerViewData.private = jsonObject.getString("private")
                        recyclerViewData.avatar = jsonObject.getString("avatar")
                        recyclerViewDataList!!.add(recyclerViewData)
                        displayList!!.addAll(recyclerViewDataList!!)
                    }

                    // The adapter gets the application context and keeps displayList itself rather
                    // than a copy, which lets the search refill it in place.
                    rvAdapter = SubAdminAdapter(displayList!!, recyclerView!!.context.applicationContext)
                    recyclerView!!.adapter = rvAdapter
                    // Clearing and refilling leaves displayList holding exactly the parsed rows in
                    // response order. This is the state the search returns to when its text is
                    // empty.
                    displayList?.clear()
                    displayList?.addAll(recyclerViewDataList!!)
                    recyclerView?.adapter!!.notifyDataSetChanged()
                    // The loader closes only after the list is attached.
                    mAlertDialog.dismiss()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    mAlertDialog.dismiss()
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                // The loader is dismissed on error as well, so it does not stay open after a
                // failed request.
                Toast.makeText(recyclerView!!.context, "" + error.networkResponse, Toast.LENGTH_SHORT).show()
                mAlertDialog.dismiss()
            }
        })
        // The fragment must still be attached to an activity here. The request is queued before
        // its timeout policy is assigned below.
        MySingleton.getInstance(activity!!.applicationContext!!).addToRequestQueue(request)
        //connection timeout
        request.retryPolicy = DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    }

    /**
     * The search item's action view must be an androidx SearchView, because any other type fails
     * the cast.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        val item = menu.findItem(R.id.search)
        if (item != null) {
            val searchView: SearchView = item.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submitting adds nothing because filtering already runs on every keystroke,
                    // and returning true marks the event as handled.
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    if (newText!!.length > 0) {
                        displayList?.clear()
                        // Matching is a case-insensitive substring test on user_name in the
                        // default locale. Typing "Al" keeps "salim" and "ALI" but drops "bob".
                        val search = newText.lowercase(Locale.getDefault())
                        recyclerViewDataList?.forEach {
                            if (it.user_name!!.lowercase(Locale.getDefault()).contains(search))
                                displayList?.add(it)
                        }
                        recyclerView?.adapter?.notifyDataSetChanged()
                    } else {
                        // Empty text restores the full list.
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
