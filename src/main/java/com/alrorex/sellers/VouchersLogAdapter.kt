/*
 * Binds VouchersLogData rows to the vouchers_loglayout item view, one item per list element. Each
 * holder looks up its four TextViews once when it is created. onBindViewHolder then copies the
 * username, quantity, category and date of the item at the given position into them. The item
 * count is the size of the list reference passed in.
 */
package com.alrorex.sellers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class VouchersLogAdapter(var vouchersLogDataList: List<VouchersLogData>, var mContext: Context) :
    RecyclerView.Adapter<VouchersLogAdapter.VouchersLogsHolder>() {
    inner class VouchersLogsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val vlogusername: TextView = itemView.findViewById(R.id.vlogsusername)
        val vlogquantity: TextView = itemView.findViewById(R.id.vlogsquantity)
        val vlogcategory: TextView = itemView.findViewById(R.id.vlogscategory)
        val vlogsdate: TextView = itemView.findViewById(R.id.vlogsdate)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): VouchersLogsHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself. The parent is
        // still passed, so the layout's size parameters resolve against it.
        val view = LayoutInflater.from(mContext).inflate(R.layout.vouchers_loglayout, viewGroup, false)
        return VouchersLogsHolder(view)
    }

    override fun onBindViewHolder(logsholder: VouchersLogsHolder, i: Int) {
        logsholder.vlogusername.text = vouchersLogDataList[i].vlogusername
        logsholder.vlogquantity.text = vouchersLogDataList[i].vlogquantity
        logsholder.vlogcategory.text = vouchersLogDataList[i].vlogcategory
        logsholder.vlogsdate.text = vouchersLogDataList[i].vlogdate
    }

    override fun getItemCount(): Int {
        return vouchersLogDataList.size
    }
}
