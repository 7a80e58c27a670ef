/*
 * Shows a searchable list of sub-admin accounts fetched from a server. onCreate prepares an empty
 * master list and the preferences holding the saved login, and onCreateView sets up the
 * RecyclerView and starts the request. A loader dialog stays up until the request succeeds, fails
 * or hits bad JSON. Parsed rows go into recyclerViewDataList, and the adapter is built on
 * displayList. The search action refills displayList from the master list, so both listeners
 * depend on these two shared lists.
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
import java.util.Locale
import org.json.JSONException

/**
 * Both lists stay null until onCreate and the first request replace them with empty ArrayLists.
 */
class SubAdmin : Fragment() {
    var displayList: MutableList<SubAdminData>? = null
    var recyclerView: RecyclerView? = null
    var recyclerViewDataList: MutableList<SubAdminData>? = null
    private var rvAdapter: SubAdminAdapter? = null
    lateinit var sharedPreferences: SharedPreferences

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        recyclerViewDataList = ArrayList()
        // The !! throws if the fragment has no context yet; this same preferences file supplies
        // the username and password for each request.
        sharedPreferences = context?.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)!!
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_sub_admin, container, false)
        recyclerView = view.findViewById(R.id.recyclerViewSubAdmin)
        val layoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = layoutManager
        // Runs on every view creation, so a recreated view fetches again and replaces both lists.
        MakeVolleyConnection()
        return view
    }

    private fun MakeVolleyConnection() {
        val alertDialogbuilder = AlertDialog.Builder(requireContext())
        val layoutInflater = LayoutInflater.from(requireContext())
        val myView = layoutInflater.inflate(R.layout.loader, null)
        alertDialogbuilder.setView(myView)
        // show() builds and displays the loader in one step; each path through the listeners below
        // dismisses it.
        val dialog = alertDialogbuilder.show()
        // Fresh lists here drop rows from any earlier fetch before the new response fills them.
        recyclerViewDataList = ArrayList()
        displayList = ArrayList()
        val username = sharedPreferences.getString("StringUsername", null)
        val password = sharedPreferences.getString("StringPassword", null)
        // the server base URL is stored encrypted
        val url = "${crypto.decrypt(k, apilink)}/subadmin.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}"
        // The response must be an object whose "data" array holds one object per account;
        // getString throws JSONException on a missing key, which skips the remaining rows and the
        // adapter setup.
        val MyJsonobjectRequest = FormJsonRequest(url, Response.Listener { response ->
            try {
                val jsonArray = response.getJSONArray("data")
                val length = jsonArray.length()
                for (i in 0 until length) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val sellerData = SubAdminData()
                    sellerData.user_name = jsonObject.getString("user_name")
                    sellerData.user_pass = jsonObject.getString("user_pass")
                    sellerData.credits = jsonObject.getString("credits")
                    sellerData.user_level = jsonObject.getString("userlevel")
                    sellerData.premium = jsonObject.getString("premium")
                    sellerData.vip = jsonObject.getString("vip")
                    sellerData.`private` = jsonObject.getString("private")
                    sellerData.avatar = jsonObject.getString("avatar")
                    recyclerViewDataList!!.add(sellerData)
                    displayList!!.addAll(recyclerViewDataList!!)
                }
                // The adapter gets the application context rather than the fragment's.
                rvAdapter = SubAdminAdapter(displayList!!, recyclerView!!.context.applicationContext)
                recyclerView!!.adapter = rvAdapter
                // Clearing and refilling leaves displayList holding exactly the rows of
                // recyclerViewDataList before the adapter is notified.
                displayList?.clear()
                displayList?.addAll(recyclerViewDataList!!)
                val adapter = recyclerView?.adapter
                adapter!!.notifyDataSetChanged()
                dialog.dismiss()
            } catch (e: JSONException) {
                e.printStackTrace()
                dialog.dismiss()
            }
        },
                Response.ErrorListener { error ->
                    Toast.makeText(recyclerView!!.context, "" + error.networkResponse, Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                })
        MySingleton.getInstance(activity!!.applicationContext).addToRequestQueue(MyJsonobjectRequest)
        // Timeout is in milliseconds, so 60000 allows one minute per attempt, with Volley's
        // default retry count and backoff multiplier.
        val socketTimeOut = 60000
        val policy = DefaultRetryPolicy(socketTimeOut,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The policy is set on the request object after it has been handed to the queue.
        MyJsonobjectRequest.retryPolicy = policy
    }

    public override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        val myActionMenuItem = menu.findItem(R.id.search)
        if (myActionMenuItem != null) {
            val searchView = myActionMenuItem.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                // Filtering edits displayList in place and only notifies the adapter; for example,
                // "Ad" lowercases to "ad" and keeps users named "admin1" and "BadUser".
                override fun onQueryTextChange(newText: String?): Boolean {
                    if (newText!!.length > 0) {
                        displayList?.clear()
                        val search = newText.lowercase(Locale.getDefault())
                        val dataList = recyclerViewDataList
                        if (dataList != null) {
                            for (sellerData in dataList) {
                                if (sellerData.user_name!!.lowercase(Locale.getDefault()).contains(search)) displayList?.add(sellerData)
                            }
                        }
                        val adapter = recyclerView?.adapter
                        adapter?.notifyDataSetChanged()
                    } else {
                        // An empty query restores every fetched row.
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
