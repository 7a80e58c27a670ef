/*
 * Opens the V2ray dialog for the client on the profile screen and wires its buttons. The dialog is
 * shown first, and then a login request is queued. V2rayInfoListener writes that request's reply
 * into the dialog view, so the ID field fills in once the server answers. The generate button
 * passes the same dialog to GenerateV2rayConfirmListener, and the cancel button passes it to
 * GenerateV2rayCancelListener.
 */
package com.alrorex.sellers

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog


/**
 * profile is public because V2rayInfoErrorListener and GenerateV2rayConfirmListener read it
 * through outer.profile for toasts and the request queue.
 */
class GenerateV2rayListener(val profile: UserProfile) : View.OnClickListener {
    override fun onClick(v: View?) {
        val v2rayDialog = LayoutInflater.from(profile).inflate(R.layout.dialog_v2ray, null)
        val dialog = AlertDialog.Builder(profile).setView(v2rayDialog)
            .setTitle("Generate V2ray ID").show()

        // loads the current V2ray ID into the dialog
        val objectRequest = FormJsonRequest(
            "${crypto.decrypt(k, apilink)}/login.php?username=${Uri.encode(profile.clientusername)}" +
                    "&password=${Uri.encode(profile.clientpassword)}",
            V2rayInfoListener(v2rayDialog),
            V2rayInfoErrorListener(this))
        MySingleton.getInstance(profile).addToRequestQueue(objectRequest)

        v2rayDialog.findViewById<Button>(R.id.V2rayGenerate)
            .setOnClickListener(GenerateV2rayConfirmListener(this, dialog))
        v2rayDialog.findViewById<Button>(R.id.v2raycancel)
            .setOnClickListener(GenerateV2rayCancelListener(dialog))
    }
}
