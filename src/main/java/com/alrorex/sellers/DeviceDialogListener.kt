/*
 * Shows the device dialog on click and immediately asks login.php about the current client's
 * account, using profile.clientusername and clientpassword. The reply goes to DeviceInfoListener,
 * which gets the dialog's view so it can fill it. The dialog's clear and exit buttons get
 * listeners that share this listener and the shown dialog.
 */
package com.alrorex.sellers

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import java.net.URLEncoder

class DeviceDialogListener(val profile: UserProfile): View.OnClickListener{

    override fun onClick(view: View?) {

        // Inflated with a null parent, so the layout's root params come only from the dialog. This
        // local shadows the clicked view.
        var view =  LayoutInflater.from(profile).inflate(R.layout.dialog_device,null)
        var myDialog = AlertDialog.Builder(profile).setView(view).setTitle("Device Registered").show()

        // the backend base URL is stored encrypted
        var url = crypto.decrypt(k,apilink)+"/login.php?username="+URLEncoder.encode(profile.clientusername.toString(), "UTF-8")+"&password="+URLEncoder.encode(profile.clientpassword.toString(), "UTF-8")

        var jsrequest = FormJsonRequest(url,
            DeviceInfoListener(view),
            DeviceInfoErrorListener(this))

        MySingleton.getInstance(profile).addToRequestQueue(jsrequest)

        var clearbtn = view.findViewById<Button>(R.id.cleardevice)
        clearbtn.setOnClickListener(ClearDeviceConfirmListener(this,myDialog))
        var exitbtn = view.findViewById<Button>(R.id.exitdevice)
        exitbtn.setOnClickListener(ClearDeviceCancelListener(myDialog))
    }

}
