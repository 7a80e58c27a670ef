/*
 * Shows a list of servers fetched as JSON, lets the user filter it by name from a search menu
 * item, and opens two dialogs that send an add-server or an install-server request to the backend.
 * Each request URL starts with crypto.decrypt(k, apilink), and every request goes through
 * MySingleton's request queue. serverslist fills recyclerViewDataList with every parsed entry and
 * displayList with what the adapter shows; search rebuilds displayList from recyclerViewDataList
 * in place. Both dialogs read the stored username and password from SharedPreferences, so onCreate
 * must have run before any button is clicked.
 */
package com.alrorex.sellers

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import java.util.Collections
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment keeps two parallel lists. recyclerViewDataList holds the full result of the last
 * fetch, and displayList is the filtered view of it that the adapter displays.
 */
class ManageServers : Fragment() {
    /**
     * Assigned in onCreate. It is read only inside the dialog button handlers, which run after
     * onCreate, so the lateinit access does not throw there.
     */
    lateinit var sharedPreferences: SharedPreferences
    var recyclerView: RecyclerView? = null
    /**
     * Replaced by a new empty list in onCreate and again at the start of every serverslist call.
     * Entries are only added in the response listener, so it stays empty until the fetch succeeds.
     */
    var recyclerViewDataList: MutableList<ManageServerData>? = null
    var rvAdapter: ManageServerAdapter? = null
    /**
     * Passed to each new ManageServerAdapter, then changed in place by search and by drag moves,
     * each followed by an adapter notify call. It is null until serverslist first runs.
     */
    var displayList: MutableList<ManageServerData>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called, and the search item and its filter
        // are never set up.
        setHasOptionsMenu(true)
        recyclerViewDataList = ArrayList<ManageServerData>()
        // The !! throws if the fragment has no context yet. onCreate runs after attach, so a
        // context is normally present.
        sharedPreferences = context?.getSharedPreferences("sharePrefs",Context.MODE_PRIVATE)!!

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View =
            inflater.inflate(R.layout.fragment_manage_servers, container, false)
        recyclerView = view.findViewById(R.id.recyclerViewManageServers)
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = linearLayoutManager
        // Must come after recyclerView is assigned, because the response listener dereferences
        // recyclerView with !!.
        serverslist()
        val addServerButton = view.findViewById<Button>(R.id.btnAddServer)
        // Each click inflates a fresh dialog view, so values typed in an earlier dialog are never
        // carried over.
        addServerButton.setOnClickListener {
            val context = container?.getContext()
            val dialogView = LayoutInflater.from(context).inflate(R.layout.server_add, null)
            val builder = AlertDialog.Builder(container!!.context)
            builder.setView(dialogView)
            builder.setCancelable(false)
            builder.setTitle("Add Server Form")
          // The spinner copies the chosen category into the tvAddServer TextView, and the Add
          // button reads it from there. For example, picking "vip" (position 1) sets tvAddServer
          // to "vip".
          val spinner =dialogView.findViewById<Spinner>(R.id.AddCategoryspinner)
               val categories = arrayOf<String>("premium", "vip", "private" )
                spinner.setAdapter(ArrayAdapter(dialogView.context,
                    android.R.layout.simple_list_item_1,categories))
                // Only onItemSelected and onNothingSelected are reached through
                // onItemSelectedListener. onItemClick is implemented to satisfy the second
                // interface.
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener,
                    AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                       dialogView.findViewById<TextView>(R.id.tvAddServer).setText(categories[position])
                    }

                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        dialogView.findViewById<TextView>(R.id.tvAddServer).setText(categories[position])
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        // Falls back to "premium", the first entry of categories, so the hidden
                        // field matches the spinner's default choice.
                        dialogView.findViewById<TextView>(R.id.tvAddServer).setText("premium")

                    }
                }
            // Field values are read when the button is pressed, not when the dialog is built, so
            // they reflect the user's final input.
            builder.setPositiveButton("Add Server",DialogInterface.OnClickListener{
                dialogInterface: DialogInterface, i: Int ->
                val servername = dialogView.findViewById<EditText>(R.id.etServerName).text
                val serverip  = dialogView.findViewById<EditText>(R.id.etServerIP).text.toString()
                val category = dialogView.findViewById<TextView>(R.id.tvAddServer).text
                val adminUN = sharedPreferences.getString("StringUsername",null)
                val adminPS = sharedPreferences.getString("StringPassword",null)

                // Each value goes through Uri.encode so spaces or '&' cannot split the query
                // string. For example, the server name "EU 1" is sent as "EU%201".
                val urlserver = crypto.decrypt(k,apilink)+"/serveradd.php?"+
                        "username="+Uri.encode(adminUN)+"&password="+Uri.encode(adminPS)+"&servername="+Uri.encode(servername.toString())+"&serverip="+Uri.encode(serverip) +"&servercategory="+Uri.encode(category.toString())
                val request: JsonObjectRequest = FormJsonRequest(
                    urlserver,
                    Response.Listener { response ->
                        try {
                            // The response must contain a "data" array. If the key is missing,
                            // getJSONArray throws and the catch below swallows the error, so the
                            // user sees nothing.
                            val jsonArray: JSONArray = response.getJSONArray("data")
                            for (i in 0 until jsonArray.length()) {
                                val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                                // If an entry lacks "status" or "message", getString throws, and
                                // the remaining entries are skipped.
                                val status: String = jsonObject.getString("status")
                                val message: String = jsonObject.getString("message")
                                // Both "invalid" and "valid" show the server's message as a toast.
                                // Any other status shows nothing.
                                if (status.equals("invalid")) {
                                    Toast.makeText(container?.getContext(),message, Toast.LENGTH_SHORT)
                                        .show()

                                } else if (status.equals("valid")) {
                                    Toast.makeText(container?.getContext(),message, Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }
                        } catch (e: JSONException) {
                            // A malformed response is only printed to the log. No toast or list
                            // refresh follows from this branch.
                            e.printStackTrace()
                        }
                    }, Response.ErrorListener { e ->
                        Toast.makeText(container?.context, "" + e.networkResponse, Toast.LENGTH_SHORT).show()
                    })
                // The !! throws if the fragment has been detached from its activity by the time
                // the button is pressed.
                MySingleton.getInstance(activity?.applicationContext!!).addToRequestQueue(request)
                // the list is loaded again two seconds later, on the main thread while the screen is shown
                Handler(Looper.getMainLooper()).postDelayed({ if (isAdded) serverslist() }, 2000)
                })

            builder.setNegativeButton("Cancel",DialogInterface.OnClickListener { dialog, which ->
                dialog!!.dismiss()
            })
            builder.create()
            builder.show()
           // The helper TextViews only carry spinner values, so they are hidden. They live in
           // dialogView, so hiding them after show() still applies to the visible dialog.
           dialogView.findViewById<TextView>(R.id.tvAddServer).visibility = View.GONE
            dialogView.findViewById<TextView>(R.id.ulrtest).visibility = View.GONE
        }
        val installServerButton = view.findViewById<Button>(R.id.btnInstallServer)
        // Works like the add dialog but also sends a root password, a server type and an OS, and
        // shows the reply in a dialog instead of a toast.
        installServerButton.setOnClickListener{

            val context = container?.getContext()
            val dialogView = LayoutInflater.from(context).inflate(R.layout.server_install, null)
            val builder = AlertDialog.Builder(container!!.context)
            builder.setView(dialogView)
            builder.setTitle("Install Server Form")
            builder.setPositiveButton("Install",DialogInterface.OnClickListener{
                    dialogInterface: DialogInterface, i: Int ->
                val servername = dialogView.findViewById<EditText>(R.id.InstallServerName).text
                val serverip  = dialogView.findViewById<EditText>(R.id.InstallServerIP).text
                val rootpass = dialogView.findViewById<EditText>(R.id.InstallRootPass).text
                val category = dialogView.findViewById<TextView>(R.id.InstallSelectedCategory).text
                val type = dialogView.findViewById<TextView>(R.id.InstallTypeServer).text
                val os = dialogView.findViewById<TextView>(R.id.OSselected).text
                val adminUN = sharedPreferences.getString("StringUsername",null)
                val adminPS = sharedPreferences.getString("StringPassword",null)

                // Every form value, including the root password, is URL-encoded before it is
                // appended. The encoded category, type and OS come from the hidden TextViews that
                // the spinners fill.
                val urlserver = crypto.decrypt(k,apilink)+"/serverinstall.php?"+
                        "username="+Uri.encode(adminUN)+"&password="+Uri.encode(adminPS)+"&servername="+Uri.encode(servername.toString())+"&serverip="+Uri.encode(serverip.toString()) +"&rootpass="+Uri.encode(rootpass.toString())+"&servercategory="+Uri.encode(category.toString())+"&servertype="+Uri.encode(type.toString())+"&os="+Uri.encode(os.toString())
                val request: JsonObjectRequest = FormJsonRequest(
                    urlserver,
                    Response.Listener { response ->
                        try {
                            val jsonArray: JSONArray = response.getJSONArray("data")
                            for (i in 0 until jsonArray.length()) {
                                val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                                val status: String = jsonObject.getString("status")
                                val message: String = jsonObject.getString("message")
                                if (status.equals("invalid")) {
                                    // A dialog is used here so a long install message stays on
                                    // screen until the user presses OK. container?.context!!
                                    // throws if the container is null.
                                    makemessage(message,container?.context!!);
                                } else if (status.equals("valid")) {
                                    makemessage(message,container?.context!!);
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }, Response.ErrorListener { e ->
                        Toast.makeText(container?.context, "" + e.networkResponse, Toast.LENGTH_SHORT).show()
                    })
                // Each attempt waits up to 60 000 ms, with Volley's default retry count and
                // backoff multiplier. The policy is set before the request is queued, so it takes
                // effect.
                request.retryPolicy = DefaultRetryPolicy(
                    60*1000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                MySingleton.getInstance(activity?.applicationContext!!).addToRequestQueue(request)

            })

            builder.setNegativeButton("Cancel",DialogInterface.OnClickListener { dialog, which ->
                dialog!!.dismiss()
            })
            builder.create()
            builder.show()
            // The spinners are wired after show(). A Spinner with an adapter reports its first
            // item through onItemSelected once it is laid out, so each hidden field starts with
            // the first option.
            val spinner =dialogView.findViewById<Spinner>(R.id.AddCategoryspinner)
            val categories = arrayOf<String>("premium", "vip", "private" )
            spinner.setAdapter(ArrayAdapter(dialogView.context,
                android.R.layout.simple_list_item_1,categories))
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener,
                AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    dialogView.findViewById<TextView>(R.id.InstallSelectedCategory).setText(categories[position])
                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    dialogView.findViewById<TextView>(R.id.InstallSelectedCategory).setText(categories[position])
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    dialogView.findViewById<TextView>(R.id.InstallSelectedCategory).setText("premium")
                }
            }
            // Same pattern as the category spinner: the selected type is copied into
            // InstallTypeServer. The fallback is "normal", the first entry of ssType.
            val typespinner =dialogView.findViewById<Spinner>(R.id.TypeCategoryspinner)
            val ssType = arrayOf<String>("normal", "gaming", "torrent" )
            typespinner.setAdapter(ArrayAdapter(dialogView.context,
                android.R.layout.simple_list_item_1,ssType))
            typespinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener,
                AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    dialogView.findViewById<TextView>(R.id.InstallTypeServer).setText(ssType[position])
                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    dialogView.findViewById<TextView>(R.id.InstallTypeServer).setText(ssType[position])
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    dialogView.findViewById<TextView>(R.id.InstallTypeServer).setText("normal")
                }
            }
            // The selected OS goes into OSselected. For example, picking position 2 sends
            // os=debian9, and the fallback "ubuntu18" equals position 0.
            val OSspinner =dialogView.findViewById<Spinner>(R.id.OSCategoryspinner)
            val ssOs = arrayOf<String>("ubuntu18", "ubuntu20", "debian9","debian10" )
            OSspinner.setAdapter(ArrayAdapter(dialogView.context,
                android.R.layout.simple_list_item_1,ssOs))
            OSspinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener,
                AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    dialogView.findViewById<TextView>(R.id.OSselected).setText(ssOs[position])
                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    dialogView.findViewById<TextView>(R.id.OSselected).setText(ssOs[position])
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    dialogView.findViewById<TextView>(R.id.OSselected).setText("ubuntu18")
                }
            }

            // All three hidden fields stay in the layout only as value holders for the Install
            // button.
            dialogView.findViewById<TextView>(R.id.OSselected).visibility = View.GONE
            dialogView.findViewById<TextView>(R.id.InstallTypeServer).visibility = View.GONE
            dialogView.findViewById<TextView>(R.id.InstallSelectedCategory).visibility = View.GONE

        }

        return view
    }

    /**
     * Shows an informational dialog titled "Installation Details". The OK listener is empty, so
     * pressing it only closes the dialog. m must be a context that can host an AppCompat dialog,
     * such as the container's.
     */
    fun makemessage(message : String,m: Context ){
        val builder = AlertDialog.Builder(m)
        builder.setTitle("Installation Details")
        builder.setPositiveButton("OK",DialogInterface.OnClickListener { dialog, which ->})
        builder.setMessage(message)
        builder.show()
    }

    /**
     * Both lists are replaced by new empty instances before the request is sent. Until the
     * response arrives, search works on empty lists, and the existing adapter still holds the
     * previous lists.
     */
    fun serverslist(){
        recyclerViewDataList = ArrayList<ManageServerData>()
        displayList = ArrayList<ManageServerData>()
        // A GET with no body. The backend is expected to return {"data": [...]} with one object
        // per server.
        val urlserverlist = crypto.decrypt(k,apilink)+"/serverlist.php"
        val request = JsonObjectRequest(
            Request.Method.GET, urlserverlist, null,
            Response.Listener { response ->
                try {
                    val jsonArray: JSONArray = response.getJSONArray("data")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                        // Five keys are read for each entry. If any one is missing, getString
                        // throws and the catch below aborts the loop, so the adapter and swipe
                        // helper are not set up for that response.
                        val serverListData  = ManageServerData()
                        serverListData.serverName = jsonObject.getString("Server")
                        serverListData.serverStatus = jsonObject.getString("Status")
                        serverListData.serverIP = jsonObject.getString("ServerIP")
                        serverListData.serverCategory = jsonObject.getString("ServerCategory")
                        serverListData.serverPort = jsonObject.getString("ServerPort")
                        recyclerViewDataList!!.add(serverListData)
                        displayList!!.addAll(this.recyclerViewDataList!!)
                    }
                    // A new adapter is built on every successful fetch, using the application
                    // context and both lists.
                    rvAdapter = ManageServerAdapter(displayList!!, recyclerView!!.context.applicationContext, recyclerViewDataList!!)
                    recyclerView!!.adapter = rvAdapter
                    // displayList is cleared and refilled from recyclerViewDataList, so afterwards
                    // it holds exactly the parsed entries in server order.
                    displayList?.clear();
                    displayList?.addAll(recyclerViewDataList!!);
                    recyclerView?.adapter!!.notifyDataSetChanged();

                    // The swipe and drag behaviour is defined inline so it can reach rvAdapter,
                    // displayList and the fragment's activity.
                    val callback: ItemTouchHelper.Callback = object : SwipeGesture(recyclerView!!.context.applicationContext) {
                        override fun onMove(
                            recyclerView: RecyclerView,
                            viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder
                        ): Boolean {
                            // A drag swaps entries only in displayList. recyclerViewDataList keeps
                            // the fetched order, so clearing the search restores it.
                            val fromPosition = viewHolder.adapterPosition
                            val toPosition = target.adapterPosition
                            Collections.swap(displayList, fromPosition, toPosition)
                            rvAdapter!!.notifyItemMoved(fromPosition, toPosition)
                            return false
                        }

                        override fun onSwiped(
                            viewHolder: RecyclerView.ViewHolder,
                            direction: Int
                        ) {
                            // A left swipe passes the row position to deleteitem, and a right
                            // swipe passes it to editserver. Both use activity!!, which throws if
                            // the fragment is detached.
                            if (direction == ItemTouchHelper.LEFT) {
                                rvAdapter!!.deleteitem(
                                    viewHolder.adapterPosition,
                                    activity!!
                                )
                            } else if (direction == ItemTouchHelper.RIGHT) {
                                rvAdapter!!.editserver(
                                    viewHolder.adapterPosition,
                                    activity!!
                                )
                            }
                        }
                    }
                    val itemTouchHelper = ItemTouchHelper(callback)
                    itemTouchHelper.attachToRecyclerView(recyclerView)
                } catch (e: JSONException) {
                    // A parse failure only logs the error, leaving the list empty or unchanged.
                    e.printStackTrace()
                }
            }, Response.ErrorListener { e ->
                Toast.makeText(recyclerView!!.context, "" + e.networkResponse, Toast.LENGTH_SHORT).show()
            })

        MySingleton.getInstance(activity?.applicationContext!!).addToRequestQueue(request)
        request.retryPolicy = DefaultRetryPolicy(
            60*1000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    }

    //search method created
    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        // Inflates the menu that holds the search action. Its listener filters the lists that
        // serverslist fills.
        inflater.inflate(R.menu.search_menu, menu)
        val searchItem = menu.findItem(R.id.search)
        if (searchItem != null) {
            // The !! throws if the search item has no SearchView as its action view.
            val searchView = searchItem.actionView as SearchView?
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning true marks the submit as handled. Filtering already happens on every
                // text change, so submit does nothing more.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // Matching is a case-insensitive substring test on serverName. For example,
                    // "Eu" becomes "eu", which matches both "Europe-1" and "Neu". If a server has
                    // a null name, the !! throws.
                    if (newText.length > 0) {
                        displayList?.clear()
                        val search = newText.lowercase(Locale.getDefault())
                        if (recyclerViewDataList != null) recyclerViewDataList!!.forEach {
                            if (it.serverName?.lowercase(Locale.getDefault())!!.contains(search)) {
                                displayList?.add(it)
                            }
                        }
                        recyclerView?.adapter?.notifyDataSetChanged()
                    } else {
                        // Empty text restores every fetched server, in fetched order, into
                        // displayList.
                        displayList?.clear()
                        displayList?.addAll(recyclerViewDataList!!)
                        recyclerView?.adapter?.notifyDataSetChanged()
                    }
                    return true
                }


            })
        }
        // Calls the superclass after the search item has been set up.
        super.onCreateOptionsMenu(menu, inflater)
    }
}
