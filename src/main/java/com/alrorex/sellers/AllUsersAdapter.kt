/*
 * Shows a list of AllUsersData rows in a RecyclerView, one allusers_layout card per user with
 * durations, credits, level, upline and an avatar loaded by Picasso. RVHOLDER looks up each card's
 * views once, and onBindViewHolder copies one row's strings into them and attaches a click
 * handler. A click reads the stored StringUserID from the "sharePrefs" preferences. Depending on
 * its decrypted value, the click either opens UserProfile with that row's name, password and level
 * or shows a refusal toast. The adapter reads recyclerViewDataList directly, so a caller that
 * changes the list must notify the adapter itself.
 */
package com.alrorex.sellers

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class AllUsersAdapter(
        var recyclerViewDataList: List<AllUsersData>,
        var mContext: Context
) : RecyclerView.Adapter<AllUsersAdapter.RVHOLDER>() {
    /**
     * Assigned only inside the click handler, so it stays uninitialized until the first row is
     * tapped, and reading it earlier throws.
     */
    lateinit var sharedPreferences: SharedPreferences
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RVHOLDER {
        val view = LayoutInflater.from(mContext).inflate(
                R.layout.allusers_layout, viewGroup, false
        )
        return RVHOLDER(view)
    }

    override fun onBindViewHolder(rvholder: RVHOLDER, position: Int) {
        // Every AllUsersData field is nullable, and a null value leaves the TextView empty.
        rvholder.premiumduration.text = recyclerViewDataList[position].premium
        rvholder.vipduration.text = recyclerViewDataList[position].vip
        rvholder.privateduration.text = recyclerViewDataList[position].private
        rvholder.user_name.text = recyclerViewDataList[position].user_name
        rvholder.user_level.text = recyclerViewDataList[position].user_level
        rvholder.credits.text = recyclerViewDataList[position].credits
        rvholder.upline.text = recyclerViewDataList[position].upline
        // Picasso fetches the avatar URL in the background and fills the ImageView when the image
        // arrives.
        Picasso.get().load(recyclerViewDataList[position].avatar).into(rvholder.avatar)
        // The animation is set on every bind, so recycled cards slide in again each time they
        // scroll back into view.
        rvholder.itemView.animation =
                AnimationUtils.loadAnimation(rvholder.itemView.context, R.anim.slide_in)
        rvholder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Preferences are read again on every tap, so a changed StringUserID takes effect
                // without rebuilding the adapter.
                sharedPreferences = mContext.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)
                val StringUserID = sharedPreferences.getString("StringUserID", null)
                // Only the user with decrypted ID "1" may open another user's profile
                if (crypto.decrypt(k, StringUserID).equals("1")) {
                    val intent = Intent(mContext, UserProfile::class.java)
                    intent.putExtra("client_username", recyclerViewDataList[position].user_name)
                    intent.putExtra("client_password", recyclerViewDataList[position].user_pass)
                    intent.putExtra("client_level", recyclerViewDataList[position].user_level)
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when mContext is not an
                    // Activity, for example an application context.
                    mContext.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else {
                    Toast.makeText(mContext, "You Are Not Allowed To Access This Account", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    override fun getItemCount(): Int {
        // The count always follows the current list, so the caller must call a notify method after
        // it changes that list.
        return recyclerViewDataList.size
    }

    /**
     * Looks up each card's views once, when the holder is created, so binding only assigns values.
     */
    inner class RVHOLDER(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val user_name: TextView
        val user_level: TextView
        val credits: TextView
        val premiumduration: TextView
        val vipduration: TextView
        val privateduration: TextView
        val upline: TextView
        val avatar: ImageView

        init {
            user_name = itemView.findViewById(R.id.user_name)
            // The user level is shown in the view with id textView2.
            user_level = itemView.findViewById(R.id.textView2)
            credits = itemView.findViewById(R.id.CreditsCount)
            premiumduration = itemView.findViewById(R.id.premiumduration)
            vipduration = itemView.findViewById(R.id.vipduration)
            privateduration = itemView.findViewById(R.id.privateduration)
            upline = itemView.findViewById(R.id.tvupline)
            avatar = itemView.findViewById(R.id.avatar)
        }
    }
}
