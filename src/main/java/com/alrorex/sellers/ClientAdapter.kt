/*
 * Binds each SubAdminData entry to a client row that shows its durations, name, level and avatar.
 * Tapping a row opens UserProfile with that client's username, password and level passed as intent
 * extras. Like the server adapter, it reads its list by reference and replays the slide-in
 * animation on every bind.
 */
package com.alrorex.sellers

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class ClientAdapter(
    var recyclerViewDataList: List<SubAdminData>,
    var mContext: Context
) :
    RecyclerView.Adapter<ClientAdapter.RVHOLDER>() {

    inner class RVHOLDER(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val user_name: TextView = itemView.findViewById(R.id.user_name)
        val user_level: TextView = itemView.findViewById(R.id.textView2)
        val premiumduration: TextView = itemView.findViewById(R.id.premiumduration)
        val vipduration: TextView = itemView.findViewById(R.id.vipduration)
        val privateduration: TextView = itemView.findViewById(R.id.privateduration)
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RVHOLDER {
        val v = LayoutInflater.from(mContext).inflate(R.layout.client_layout, parent, false)
        return RVHOLDER(v)
    }

    override fun onBindViewHolder(holder: RVHOLDER, position: Int) {
        holder.premiumduration.text = recyclerViewDataList[position].premium
        holder.vipduration.text = recyclerViewDataList[position].vip
        holder.privateduration.text = recyclerViewDataList[position].private
        holder.user_name.text = recyclerViewDataList[position].user_name
        holder.user_level.text = recyclerViewDataList[position].user_level
        // Picasso loads the avatar value into the ImageView asynchronously, so the image may
        // appear after the row is drawn.
        Picasso.get().load(recyclerViewDataList[position].avatar).into(holder.avatar)

        // A new listener replaces the old one on each bind, so a recycled row opens the entry for
        // the position it was last bound to.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // UserProfile reads the data back under the "client_username", "client_password"
                // and "client_level" keys.
                val i = Intent(mContext, UserProfile::class.java)
                    .putExtra("client_username", recyclerViewDataList[position].user_name)
                    .putExtra("client_password", recyclerViewDataList[position].user_pass)
                    .putExtra("client_level", recyclerViewDataList[position].user_level)
                // FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity, such as an
                // application context; without it startActivity throws.
                mContext.startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        })
        val animation = AnimationUtils.loadAnimation(holder.itemView.context, R.anim.slide_in)
        holder.itemView.animation = animation
    }

    override fun getItemCount(): Int {
        return recyclerViewDataList.size

    }

}
