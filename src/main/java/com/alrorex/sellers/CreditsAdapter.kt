/*
 * Binds a list of CreditsLogsData to rows inflated from creditslog_layout, one row per entry in
 * list order. onCreateViewHolder inflates a row, and LogsHolder finds its four TextViews once.
 * onBindViewHolder then copies one entry's four strings into them, and getItemCount reports the
 * list size.
 */
package com.alrorex.sellers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CreditsAdapter(
    var creditsViewDataList: List<CreditsLogsData>,
    var mContext: Context
) : RecyclerView.Adapter<CreditsAdapter.LogsHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LogsHolder {
        // inflate one log row from creditslog_layout
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.creditslog_layout, viewGroup, false)
        return LogsHolder(view)
    }

    /**
     * The elapse value is shown in the view with the id logstime, not in a separate elapse view.
     */
    override fun onBindViewHolder(logsholder: LogsHolder, position: Int) {

        logsholder.logusername.text = creditsViewDataList[position].logsusername
        logsholder.logcredit.text = creditsViewDataList[position].logscredits
        logsholder.logdate.text = creditsViewDataList[position].logsdate
        logsholder.logtime.text = creditsViewDataList[position].logselapse


    }

    override fun getItemCount(): Int {
        // The list is read directly at each call, so changes to it show only after the adapter is
        // notified.
        return creditsViewDataList.size
    }

    /**
     * The view lookups run once per holder when it is created, not on every bind.
     */
    inner class LogsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logusername: TextView =
            itemView.findViewById(R.id.logsusername)

        val logcredit: TextView =
            itemView.findViewById(R.id.logscredit)

        val logdate: TextView =
            itemView.findViewById(R.id.logsdate)

        val logtime: TextView =
            itemView.findViewById(R.id.logstime)


    }

}
