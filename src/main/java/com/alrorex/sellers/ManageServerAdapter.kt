/*
 * Shows a list of servers in which each row shows a name, IP and status, while its category and
 * port stay hidden until the row is tapped. editserver and deleteitem take a row's adapter
 * position, open a confirmation dialog, and on Ok send a GET request through MySingleton's shared
 * Volley queue to a URL that starts with crypto.decrypt(k, apilink). Both read the reply as a
 * "data" array of status/message entries and toast each message. An edit changes the row only on a
 * "valid" reply. A delete removes the row from both lists as soon as the request is queued.
 */
package com.alrorex.sellers

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONException
import org.json.JSONObject

/**
 * Positions given to editserver and deleteitem index recyclerViewDataList, not allServers. Both
 * lists must hold the same ManageServerData instances, because a delete removes from allServers by
 * equals, and ManageServerData keeps identity equality.
 */
class ManageServerAdapter(
    var recyclerViewDataList: List<ManageServerData>, var mContext: Context,
    // every loaded server, of which recyclerViewDataList shows those that match the search
    private val allServers: MutableList<ManageServerData>) :
    RecyclerView.Adapter<ManageServerAdapter.RVHOLDER>() {

    /**
     * Looks up the five text views once per inflated row, so binding does not search the layout
     * for them again.
     */
    inner class RVHOLDER: RecyclerView.ViewHolder{
        val serverName: TextView
        val serverCategory: TextView
        val serverIP: TextView
        val serverPort: TextView
        val serverStatus: TextView

        constructor(itemView: View) : super(itemView){
            serverName = itemView.findViewById(R.id.tvServerName)
            serverCategory = itemView.findViewById(R.id.tvServerCategory)
            serverIP = itemView.findViewById(R.id.tvServerIP)
            serverPort = itemView.findViewById(R.id.tvSPort)
            serverStatus = itemView.findViewById(R.id.tvServerStatus)
        }
    }
    /**
     * Opens an edit dialog for the row at position. On Ok it sends the old name and IP, which
     * identify the server, plus the new name, IP and category.
     */
    fun editserver(position:Int,mcont:Context){
        val sname = recyclerViewDataList[position].serverName
        val sip = recyclerViewDataList[position].serverIP
        val dview = LayoutInflater.from(mcont).inflate(R.layout.server_edit,null)
        val builder  = AlertDialog.Builder(mcont).setView(dview).setTitle("Edit Servers")
        builder.setPositiveButton("Ok" ,object :DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, which: Int) {
                val name = dview.findViewById<EditText>(R.id.etServerName).text
                val ip = dview.findViewById<EditText>(R.id.etServerIP).text
                // The category comes from the label that the spinner listener writes, not from the
                // spinner itself.
                val cat = dview.findViewById<TextView>(R.id.tvSelectedCategory).text
                // Each value goes through Uri.encode, so a name such as "EU 1 & 2" reaches the
                // server as one parameter instead of being split at the space and ampersand.
                val url  = crypto.decrypt(k,apilink)+"/serveredit.php?servername=${Uri.encode(sname)}&serverip=${Uri.encode(sip)}&newservername=${Uri.encode(name.toString())}&newserverip=${Uri.encode(ip.toString())}&newservercategory=${Uri.encode(cat.toString())}"
                val req = JsonObjectRequest(Request.Method.GET,url,null,object :Response.Listener<JSONObject>{
                    override fun onResponse(response: JSONObject?) {
                        try {
                            // If the reply has no "data" array, getJSONArray throws JSONException,
                            // which is only printed below and shows no toast. If an entry lacks
                            // status or message, the loop stops there, after the earlier entries
                            // have already shown their toasts.
                            val jsonArray = response?.getJSONArray("data")
                            for(i in 0 until jsonArray!!.length()) {
                                val userResponse = jsonArray.getJSONObject(i)
                                val status = userResponse.getString("status")
                                val message = userResponse.getString("message")
                                // Any status other than "invalid" or "valid" is ignored without a
                                // toast.
                                if(status == "invalid"){
                                    Toast.makeText(mcont,message,Toast.LENGTH_SHORT).show()
                                }else if(status == "valid") {
                                    Toast.makeText(mcont,message,Toast.LENGTH_SHORT).show()
                                    // the row shows the server's new values
                                    recyclerViewDataList[position].apply { serverName = name.toString(); serverIP = ip.toString(); serverCategory = cat.toString() }
                                    notifyItemChanged(position)
                                }
                            }
                        }catch (e: JSONException){
                            e.printStackTrace()
                        }
                    }
                },object :Response.ErrorListener{
                    override fun onErrorResponse(error: VolleyError?) {
                        // Shows the string form of the HTTP response. When the error carried no
                        // response, as with a timeout, networkResponse is null and the toast reads
                        // "null".
                        Toast.makeText(mcont,""+error?.networkResponse,Toast.LENGTH_SHORT).show()
                    }
                })
                MySingleton.getInstance(mcont).addToRequestQueue(req)
            }
        })
        builder.setNegativeButton("Cancel",object :DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface, which: Int) {
                di.dismiss()
                // Rebinds every row from unchanged data, because Cancel sends no request.
                notifyDataSetChanged()
            }
        })
        builder.create().show()
        // The fields start with the row's current values, so pressing Ok without typing resends
        // the same name and IP.
        dview.findViewById<EditText>(R.id.etServerName).setText(recyclerViewDataList[position].serverName)
        dview.findViewById<EditText>(R.id.etServerIP).setText(recyclerViewDataList[position].serverIP)
        val spin = dview.findViewById<Spinner>(R.id.Categoryspinner)
        // These are the only categories offered. The spinner position indexes this array, so
        // position 1 gives "vip".
        val cat = arrayOf("premium","vip","private")
        spin.adapter = ArrayAdapter(dview.context,android.R.layout.simple_list_item_1,cat)
        // Inside these callbacks, position is the spinner position and shadows the row position.
        // The chosen category is copied into tvSelectedCategory, which the Ok handler sends.
        spin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // This callback has no position parameter, so this position is the row's, and the
                // label shows the row's stored category.
                dview.findViewById<TextView>(R.id.tvSelectedCategory).text = recyclerViewDataList[position].serverCategory

            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                dview.findViewById<TextView>(R.id.tvSelectedCategory).text = cat[position]
            }

            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                dview.findViewById<TextView>(R.id.tvSelectedCategory).text = cat[position]
            }

        }

    }
    /**
     * Asks for confirmation before deleting the row at position. The server is identified by name
     * only, and Cancel sends nothing.
     */
    fun deleteitem(position: Int,mcont:Context){
        val sname = recyclerViewDataList[position].serverName
        val build = AlertDialog.Builder(mcont)
        build.setMessage("Are you sure to delete this item?")
        build.setPositiveButton("Ok",object :DialogInterface.OnClickListener{
            override fun onClick(p0: DialogInterface?, p1: Int) {
                val url  = crypto.decrypt(k,apilink)+"/serverdelete.php?servername=${Uri.encode(sname)}"
                val req = JsonObjectRequest(Request.Method.GET,url,null,object :Response.Listener<JSONObject>{
                    override fun onResponse(response: JSONObject?) {
                        try {
                            val jsonArray = response?.getJSONArray("data")
                            for(i in 0 until jsonArray!!.length()) {
                                val userResponse = jsonArray.getJSONObject(i)
                                val status = userResponse.getString("status")
                                val message = userResponse.getString("message")
                                // Handles the reply like editserver but only shows toasts. An
                                // "invalid" reply does not restore the row, which was already
                                // removed when the request was queued.
                                if(status == "invalid"){
                                    Toast.makeText(mcont,message,Toast.LENGTH_SHORT).show()
                                }else if(status == "valid") {
                                    Toast.makeText(mcont,message,Toast.LENGTH_SHORT).show()

                                }
                            }
                        }catch (e: JSONException){
                            e.printStackTrace()
                        }
                    }
                },object :Response.ErrorListener{
                    override fun onErrorResponse(error: VolleyError?) {
                        Toast.makeText(mcont,""+error?.networkResponse,Toast.LENGTH_SHORT).show()
                    }
                })
                MySingleton.getInstance(mcont).addToRequestQueue(req)
                // Runs as soon as the request is queued, without waiting for the server's reply; the row
                // leaves the list first, or the list no longer matches what was announced; nor does an emptied
                // search box bring it back.
                allServers.remove((recyclerViewDataList as MutableList).removeAt(position))
                notifyItemRemoved(position)
            }
        })
        build.setNegativeButton("Cancel",object :DialogInterface.OnClickListener{
            override fun onClick(p0: DialogInterface?, p1: Int) {
                // the swiped row comes back
                notifyItemChanged(position)
            }
        })
        build.show()

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RVHOLDER {
        val inflater = LayoutInflater.from(mContext).inflate(R.layout.manageservers_layout,parent,false)
        return RVHOLDER(inflater)
    }

    /**
     * Runs for both new and recycled views, so every property that an earlier row or a tap could
     * have changed is set again here.
     */
    override fun onBindViewHolder(holder: RVHOLDER, position: Int) {
        holder.serverName.text = recyclerViewDataList[position].serverName
        holder.serverCategory.text = recyclerViewDataList[position].serverCategory
        holder.serverIP.text = recyclerViewDataList[position].serverIP
        holder.serverPort.text = recyclerViewDataList[position].serverPort
        holder.serverStatus.text = recyclerViewDataList[position].serverStatus
        // Collapsing on every bind makes a recycled view that was expanded appear collapsed for
        // its new row. Only a tap expands it, and nothing here collapses it again.
        holder.itemView.findViewById<LinearLayout>(R.id.LServerCategory).visibility = View.GONE
        holder.itemView.findViewById<LinearLayout>(R.id.Lport).visibility = View.GONE
        // One colour is used for an "Offline" status and another for any other text, including
        // empty text. Both branches set a colour because a recycled view would otherwise keep its
        // last one.
        if (holder.serverStatus.text == "Offline"){
            holder.serverStatus.setTextColor(Color.parseColor("#FD0000"))
        }else{
            holder.serverStatus.setTextColor(Color.parseColor("#FF03DAC5"))
        }
        // click to expand the item
        holder.itemView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                holder.itemView.findViewById<LinearLayout>(R.id.LServerCategory).visibility = View.VISIBLE
                holder.itemView.findViewById<LinearLayout>(R.id.Lport).visibility = View.VISIBLE
            }

        })

        // The animation is assigned on each bind, so slide_in can play again when a row is rebound
        // by scrolling or by notifyItemChanged.
        holder.itemView.setAnimation(
            AnimationUtils.loadAnimation(holder.itemView.context,
              R.anim.slide_in
            ))
    }

    /**
     * Counts only the rows in the filtered list, not everything in allServers.
     */
    override fun getItemCount(): Int {
        return recyclerViewDataList.size
    }

}
