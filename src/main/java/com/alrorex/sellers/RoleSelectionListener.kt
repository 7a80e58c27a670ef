/*
 * Mirrors the spinner's current choice into the dialog's role text view, which ConfirmRoleListener
 * later reads as the role to submit.
 */
package com.alrorex.sellers

import android.view.View
import android.widget.AdapterView
import android.widget.TextView

class RoleSelectionListener(private val dialogView: View, private val options: Array<String>) :
    AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    /**
     * With no selection, the text falls back to "normal", the one role every user level is
     * offered.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        val role = dialogView.findViewById<TextView>(R.id.txtchangerole)
        role.text = "normal"
    }

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        val role = dialogView.findViewById<TextView>(R.id.txtchangerole)
        role.text = options[position]
    }

    /**
     * Same position-to-role mapping as onItemSelected, for click-style callbacks.
     */
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        val role =dialogView.findViewById<TextView>(R.id.txtchangerole)
        role.text = options[position]
    }

}
