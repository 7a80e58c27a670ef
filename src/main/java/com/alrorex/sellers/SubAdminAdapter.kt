/*
 * Draws each sub-admin row from a list it does not own: it binds the text fields and the avatar
 * image, and opens UserProfile when a row is tapped. RVHOLDER looks up the row's views once, so
 * binding only sets values. getItemCount reads the list size on every call, so the owner can
 * change the list in place and then call notifyDataSetChanged.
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

class SubAdminAdapter(var recyclerViewDataList: List<SubAdminData>, var mContext: Context) : RecyclerView.Adapter<SubAdminAdapter.RVHOLDER>() {
    public override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RVHOLDER {
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.subadmin_layout, viewGroup, false)
        return RVHOLDER(view)
    }

    public override fun onBindViewHolder(rvholder: RVHOLDER, i: Int) {
        rvholder.premiumduration.text = recyclerViewDataList[i].premium
        rvholder.vipduration.text = recyclerViewDataList[i].vip
        rvholder.privateduration.text = recyclerViewDataList[i].`private`
        rvholder.user_name.text = recyclerViewDataList[i].user_name
        rvholder.user_level.text = recyclerViewDataList[i].user_level
        rvholder.credits.text = recyclerViewDataList[i].credits
        // Picasso loads the avatar URL asynchronously into the recycled ImageView.
        Picasso.get().load(recyclerViewDataList[i].avatar).into(rvholder.avatar)
        // The listener reads recyclerViewDataList[i] at tap time, not at bind time, so it uses
        // whichever row sits at that index when tapped.
        rvholder.itemView.setOnClickListener(View.OnClickListener {
            val openProfile = Intent(mContext, UserProfile::class.java)
            openProfile.putExtra("client_username", recyclerViewDataList[i].user_name)
            openProfile.putExtra("client_password", recyclerViewDataList[i].user_pass)
            openProfile.putExtra("client_level", recyclerViewDataList[i].user_level)
            // FLAG_ACTIVITY_NEW_TASK is needed because SubAdmin passes the application context,
            // and a non-activity context cannot start an activity without it.
            mContext.startActivity(openProfile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        })

        // applying the animation to the item view
        val animation = AnimationUtils.loadAnimation(rvholder.itemView.context, R.anim.slide_in)
        // Runs on every bind, so recycled rows slide in again while scrolling.
        rvholder.itemView.animation = animation
    }

    public override fun getItemCount(): Int {
        return recyclerViewDataList.size
    }

    inner class RVHOLDER(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val user_name: TextView = itemView.findViewById(R.id.user_name)
        /**
         * The level text is shown in the view with id textView2.
         */
        val user_level: TextView = itemView.findViewById(R.id.textView2)
        val credits: TextView = itemView.findViewById(R.id.CreditsCount)
        val premiumduration: TextView = itemView.findViewById(R.id.premiumduration)
        val vipduration: TextView = itemView.findViewById(R.id.vipduration)
        val privateduration: TextView = itemView.findViewById(R.id.privateduration)
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
    }

}
