/*
 * Mirrors the duration spinner's choice into the dialog's txtduration label by indexing options
 * with the adapter position. Because of that, options must be in the same order as the spinner's
 * adapter items, or the label shows the wrong category.
 */
package com.alrorex.sellers

import android.view.View
import android.widget.AdapterView
import android.widget.TextView

class DurationSpinnerListener(private val addDurationDialogView:View,private val options:Array<String>) : AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        addDurationDialogView.findViewById<TextView>(R.id.txtduration).setText(options[position])
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        addDurationDialogView.findViewById<TextView>(R.id.txtduration).setText(options[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // When the selection clears, the label falls back to premium, the first option.
        addDurationDialogView.findViewById<TextView>(R.id.txtduration).setText("premium")
    }

}
