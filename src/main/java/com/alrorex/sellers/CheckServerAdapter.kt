/*
 * Binds each CheckServerData to a row that shows the server name and its status, coloring the
 * status by whether it reads "Offline". The list is read by reference, so CheckServer can change
 * it in place and call notifyDataSetChanged to refresh rows.
 */
package com.alrorex.sellers

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CheckServerAdapter(
    var recyclerViewDataList: List<CheckServerData>,
    var mContext: Context
) :
    RecyclerView.Adapter<CheckServerAdapter.RVHOLDER>() {
    inner class RVHOLDER(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val server_name: TextView = itemView.findViewById(R.id.ServerName)
        val server_status: TextView = itemView.findViewById(R.id.ServerStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RVHOLDER {
        val v = LayoutInflater.from(mContext).inflate(R.layout.serverchecklayout, parent, false)
        return RVHOLDER(v)
    }

    override fun onBindViewHolder(holder: RVHOLDER, position: Int) {
        holder.server_name.text = recyclerViewDataList[position].servername
        holder.server_status.text = recyclerViewDataList[position].serverstatus
        // The match is exact and case-sensitive, so "offline" or "Offline " gets the other color.
        if (holder.server_status.text == "Offline") {
            holder.server_status.setTextColor(Color.parseColor("#FD0000"))
        } else {
            // Any other status, including a null one, gets this color.
            holder.server_status.setTextColor(Color.parseColor("#FF03DAC5"))
        }
        // The slide-in animation is loaded again on each bind, so recycled rows also animate when
        // they are rebound.
        val animation = AnimationUtils.loadAnimation(holder.itemView.context, R.anim.slide_in)
        holder.itemView.animation = animation
    }

    override fun getItemCount(): Int {

        return recyclerViewDataList.size

    }

}
