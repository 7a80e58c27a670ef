/*
 * Shows the signed-in seller's dashboard from values cached in shared preferences, and lets the
 * seller change their password or email, upload an avatar image and add time to their own account.
 * Each action opens an AlertDialog and builds a Volley request with the account's username and
 * password. The request goes through the MySingleton queue, and the JSON or text reply updates the
 * dialog, the preferences or the dashboard views. After a password or email change succeeds, the
 * new value is saved to preferences and the activity is recreated so onCreateView reads it again.
 * Uploading an avatar takes several steps in order: picking a file fills img and encodeImageString
 * through onActivityResult, and only then can uploaddatatodb send them.
 */
package com.alrorex.sellers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream

import org.json.JSONException

class MyDashBoard : Fragment() {

    /**
     * Assigned in onCreate, before onCreateView reads it, and used by every handler as the store
     * for the cached account fields and the credentials sent with each request.
     */
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Set each time the upload dialog opens; onActivityResult puts the picked picture in it and
     * uploaddatatodb resets it and uses its context for toasts.
     */
    lateinit var img: ImageView
    lateinit var bitmap: Bitmap
    /**
     * Only encodeBitmapImage assigns this, so it holds a value only after an image has been
     * picked; uploaddatatodb reads it when the POST body is built.
     */
    lateinit var encodeImageString: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "sharePrefs" file is opened in private mode; the !! throws if the fragment has no
        // context at this point.
        sharedPreferences = context?.getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_my_dash_board, container, false)

        // These are read once per view creation; the self-reload dialog's requests below capture
        // these same username and password values.
        var username = sharedPreferences.getString("StringUsername", null)
        var password = sharedPreferences.getString("StringPassword", null)
        var Role = sharedPreferences.getString("StringUserlevel", null)

        view.findViewById<TextView>(R.id.DBusername).text = username
        view.findViewById<TextView>(R.id.DBpassword).text = password
        // The stored user level is passed through crypto.decrypt with k before it is shown; the
        // username and password are shown as stored.
        val role = crypto.decrypt(k, Role)
        view.findViewById<TextView>(R.id.DBrole).text = role
        // getString returns a nullable String, so calling toString on a missing key puts the
        // literal text "null" in the view instead of leaving it blank.
        view.findViewById<TextView>(R.id.DBemail).text = sharedPreferences.getString("useremail", null).toString()
        view.findViewById<TextView>(R.id.DBcredits).text = sharedPreferences.getString("credits", null).toString()
        view.findViewById<TextView>(R.id.DBtotalclient).text = sharedPreferences.getString("allclients", null).toString()
        view.findViewById<TextView>(R.id.DBfreeze).text = sharedPreferences.getString("freezedclients", null).toString()
        view.findViewById<TextView>(R.id.DBsuspended).text = sharedPreferences.getString("suspendedClient", null).toString()
        view.findViewById<TextView>(R.id.DBduration).text = sharedPreferences.getString("premduration", null).toString()
        view.findViewById<TextView>(R.id.DBvipduration).text = sharedPreferences.getString("vipduration", null).toString()
        view.findViewById<TextView>(R.id.DBprivateduration).text = sharedPreferences.getString("priduration", null).toString()
        view.findViewById<TextView>(R.id.DBssport).text = sharedPreferences.getString("shadowsocksport", null).toString()
        view.findViewById<TextView>(R.id.DBssusername).text = username
        view.findViewById<TextView>(R.id.DBv2rayid).text = sharedPreferences.getString("v2rayid", null).toString()
        // The avatar is loaded from whatever location string is stored under StringAvatar.
        Picasso.get().load(sharedPreferences.getString("StringAvatar", null))
            .into(view.findViewById<ImageView>(R.id.MyDashBoardimage))

        // Opens the avatar dialog; its Browse button starts the image picker and its Upload button
        // posts the current encodeImageString.
        view.findViewById<ImageView>(R.id.imgUpload).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var dialogView =
                    LayoutInflater.from(container?.context).inflate(R.layout.dialog_upload_img, null)
                var builder = AlertDialog.Builder(container!!.context)
                builder.setView(dialogView)
                builder.setPositiveButton("Exit", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                    }
                })
                builder.create()
                builder.show()

                // img must be assigned here, before Browse is pressed, because onActivityResult
                // writes the picked bitmap into it.
                img = dialogView.findViewById(R.id.img)
                dialogView.findViewById<Button>(R.id.browse).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Asks for read access to storage at runtime before the picker is started.
                        Dexter.withActivity(activity)
                            .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            .withListener(object : PermissionListener {
                                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                                    var intent = Intent(Intent.ACTION_PICK)
                                    intent.setType("image/*")
                                    // Request code 1 is the value onActivityResult checks to
                                    // recognise this picker result.
                                    startActivityForResult(
                                        Intent.createChooser(intent, "Browse Image"),
                                        1
                                    )
                                }

                                // Dexter keeps the permission request going without showing any
                                // explanation to the user.
                                override fun onPermissionRationaleShouldBeShown(
                                    permission: PermissionRequest,
                                    token: PermissionToken
                                ) {
                                    token.continuePermissionRequest()
                                }

                                // If access is denied, the picker is not started and nothing else
                                // happens.
                                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                                }
                            }).check()
                    }

                })

                dialogView.findViewById<Button>(R.id.upload).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Sends whatever image was last encoded; nothing here checks that a
                        // picture was picked.
                        uploaddatatodb()
                    }
                })
            }
        })

        view.findViewById<ImageView>(R.id.DBedit_password).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val dialogView = LayoutInflater.from(container?.context)
                    .inflate(R.layout.dialog_editpassword, null)

                // The dialog is built from the container's context, so this depends on the
                // fragment having a parent container.
                val dialog = AlertDialog.Builder(container!!.context)
                    .setView(dialogView)
                    .setTitle("Edit My Password")
                    .show()

                dialogView.findViewById<Button>(R.id.btnConfirmEditPassword).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        var username = sharedPreferences.getString("StringUsername", null)
                        var password = sharedPreferences.getString("StringPassword", null)
                        var newpassword = dialogView.findViewById<EditText>(R.id.etEditPassword).text

                        // The server base URL is obtained by passing apilink through
                        // crypto.decrypt with k, and each endpoint path is appended to it.
                        var url = crypto.decrypt(
                            k,
                            apilink
                        )
                        url = "$url/editaccount.php?"
                        // Each value goes through Uri.encode, so for example a new password "a
                        // b&c" is sent as newpassword=a%20b%26c and cannot split the query.
                        url = "${url}username=${Uri.encode(username)}&password=${Uri.encode(password)}&edittype=editpassword&newpassword=${Uri.encode(newpassword.toString())}"

                        var request = FormJsonRequest(url,
                            Response.Listener { response ->
                                try {
                                    // The reply must be an object with a "data" array; each entry
                                    // needs both "status" and "errormsg", or getString throws and
                                    // the catch only logs it.
                                    val data = response.getJSONArray("data")
                                    for (i in 0 until data.length()) {
                                        val obj = data.getJSONObject(i)
                                        val status = obj.getString("status")
                                        val errormsg = obj.getString("errormsg")

                                        if (status == "success") {
                                            Toast.makeText(
                                                container.context,
                                                "Successfully Edit Password",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                            // The new password is stored locally only after the
                                            // server reports success, so later requests send the
                                            // credentials the server now expects.
                                            val editor = sharedPreferences.edit()
                                            editor.putString(
                                                "StringPassword",
                                                newpassword.toString()
                                            )
                                            editor.apply()
                                            dialog.dismiss()

                                            // Recreating the activity rebuilds this fragment, so
                                            // onCreateView shows the updated password from
                                            // preferences.
                                            activity?.recreate()
                                        } else if (status == "error") {
                                            // On an "error" status the dialog stays open and shows
                                            // the server's message, so the user can correct the
                                            // input and try again.
                                            val errorText =
                                                dialogView.findViewById<TextView>(R.id.editpass_error)
                                            errorText.text = errormsg
                                        }
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            },
                            Response.ErrorListener { error ->
                                Toast.makeText(
                                    container.context,
                                    "" + error.networkResponse,
                                    Toast.LENGTH_SHORT
                                ).show()
                            })

                        // The request goes through the shared queue from MySingleton rather than a
                        // queue created for this fragment.
                        val queue = MySingleton.getInstance(container.context)
                        queue.addToRequestQueue(request)
                    }
                })

                dialogView.findViewById<Button>(R.id.btnCancelEditPassword).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }
                })
            }
        })

        view.findViewById<ImageView>(R.id.edit_DBemail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val dialogView = LayoutInflater.from(container?.context)
                    .inflate(R.layout.dialog_editemail, null)

                val dialog = AlertDialog.Builder(container!!.context)
                    .setView(dialogView)
                    .setTitle("Edit My Email")
                    .setPositiveButton("Change", null)
                    .setNegativeButton("Cancel", null)
                    .show()

                // The Change button's listener is replaced after show(), so a click runs this
                // handler and does not close the dialog by itself; the dialog closes only through
                // the dismiss on success.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            var username = sharedPreferences.getString("StringUsername", null)
                            var password = sharedPreferences.getString("StringPassword", null)
                            var editemail = dialogView.findViewById<EditText>(R.id.etEditEmail).text

                            var url = crypto.decrypt(
                                k,
                                apilink
                            )
                            url = "$url/editaccount.php?"
                            // Same pattern as the password change but with edittype=editmail and
                            // the encoded address in newmail.
                            url = "${url}username=${Uri.encode(username)}&password=${Uri.encode(password)}&edittype=editmail&newmail=${Uri.encode(editemail.toString())}"

                            var request = FormJsonRequest(url,
                                Response.Listener { response ->

                                    try {
                                        val data = response.getJSONArray("data")
                                        for (i in 0 until data.length()) {
                                            val obj = data.getJSONObject(i)
                                            val status = obj.getString("status")
                                            // The "errormsg" field is used for both outcomes: on
                                            // success it is the toast text, on error it fills the
                                            // dialog's error view.
                                            val statusm = obj.getString("errormsg")
                                            if (status == "success") {
                                                Toast.makeText(
                                                    container.context,
                                                    statusm,
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                                val editor = sharedPreferences.edit()
                                                // The cached email is updated only after the server
                                                // confirms, then the recreate below shows it on the
                                                // dashboard.
                                                editor.putString("useremail", editemail.toString())
                                                editor.apply()
                                                dialog.dismiss()

                                                activity?.recreate()
                                            } else if (status == "error") {
                                                val errorText =
                                                    dialogView.findViewById<TextView>(R.id.error_editEmail)
                                                errorText.text = statusm
                                            }
                                        }
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                },
                                Response.ErrorListener { error ->
                                    Toast.makeText(
                                        container.context,
                                        "" + error.networkResponse,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                })

                            val queue = MySingleton.getInstance(container.context)
                            queue.addToRequestQueue(request)
                        }
                    })
            }
        })

        view.findViewById<CardView>(R.id.DBcreditslogs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(activity, CreditLogs::class.java))
            }
        })

        view.findViewById<CardView>(R.id.DBVouchersLog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.startActivity(Intent(activity, VouchersLog::class.java))
            }
        })

        // Lets sellers add premium, vip or private duration to their own account: the dialog first
        // fetches the current credits, then posts the chosen category on OK.
        view.findViewById<CardView>(R.id.DBSelfReload).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val dialogView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.dialog_addduration, null)

                val dialog = AlertDialog.Builder(requireContext())
                    .setView(dialogView)
                    .setTitle("Self Reload Duration")
                    .show()

                val spinner = dialogView.findViewById<Spinner>(R.id.durationspinner)
                // Spinner positions map to these strings, for example position 1 gives "vip", and
                // the selected string is also sent as the category.
                val items = arrayOf("premium", "vip", "private")
                spinner.adapter =
                    ArrayAdapter<String>(dialogView.context, android.R.layout.simple_list_item_1, items)
                // Mirrors the current selection into txtduration; when nothing is selected the
                // text falls back to "premium".
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener,
                    AdapterView.OnItemClickListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        itemView: View?,
                        position: Int,
                        id: Long
                    ) {
                        dialogView.findViewById<TextView>(R.id.txtduration).text = items[position]
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        dialogView.findViewById<TextView>(R.id.txtduration).text = "premium"
                    }

                    override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                        dialogView.findViewById<TextView>(R.id.txtduration).text = items[position]
                    }
                }

                // One voucher is preset, so creditused=1 is what the OK button sends unless the
                // layout lets the user change this text.
                dialogView.findViewById<TextView>(R.id.vouchers).text = "1"

                // GET USERCREDIT OF LOGGED-IN ACCOUNT
                var url = crypto.decrypt(
                    k,
                    apilink
                )
                url = "$url/login.php?"
                // Uses the username and password captured in onCreateView, not values read again
                // from preferences when the dialog opens.
                url = "${url}username=${Uri.encode(username)}&password=${Uri.encode(password)}"

                var request = FormJsonRequest(url,
                    Response.Listener { response ->

                        try {
                            // The login reply is expected to carry an "info" array; the "ucredits"
                            // of each entry is written to the same view, so the last entry wins.
                            val info = response.getJSONArray("info")
                            for (i in 0 until info.length()) {
                                val obj = info.getJSONObject(i)
                                val ucredits = obj.getString("ucredits")
                                dialogView.findViewById<TextView>(R.id.userCredits).text = ucredits
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    },
                    Response.ErrorListener { error ->
                        Toast.makeText(
                            dialogView.context,
                            "" + error.networkResponse,
                            Toast.LENGTH_SHORT
                        ).show()
                    })

                val queue = MySingleton.getInstance(requireContext())
                queue.addToRequestQueue(request)

                // ADD DURATION TO USER
                dialogView.findViewById<Button>(R.id.ok_addDuration).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Hiding OK until a reply arrives stops a second tap from sending another
                        // duration request while the first is in flight.
                        dialogView.findViewById<Button>(R.id.ok_addDuration).visibility = View.INVISIBLE
                        var duration = spinner.selectedItem.toString()
                        var voucher = dialogView.findViewById<TextView>(R.id.vouchers).text.toString()

                        var url = crypto.decrypt(
                            k,
                            apilink
                        )
                        url = "$url/addduration.php?"
                        // The account's own username is sent both as the login and as
                        // clientusername, so the duration is added to the seller's own account.
                        url =
                            "${url}username=${Uri.encode(username)}&password=${Uri.encode(password)}&clientusername=${Uri.encode(username)}&category=${Uri.encode(duration)}&creditused=${Uri.encode(voucher)}"

                        var request = FormJsonRequest(url,
                            Response.Listener { response ->

                                try {
                                    val data = response.getJSONArray("data")
                                    for (i in 0 until data.length()) {
                                        val obj = data.getJSONObject(i)
                                        val status = obj.getString("status")

                                        // Only the "notenoughcredits" branch, the JSON catch and
                                        // the network error listener make OK visible again; the
                                        // other error statuses leave it hidden and only change the
                                        // message text.
                                        if (status == "notenoughcredits") {
                                            dialogView.findViewById<TextView>(R.id.txtduration).text =
                                                "Your Credits Is Not Enough"
                                            dialogView.findViewById<Button>(R.id.ok_addDuration).visibility =
                                                View.VISIBLE
                                        } else if (status == "wrongcategory") {
                                            dialogView.findViewById<TextView>(R.id.txtduration).text =
                                                "No category set!!..."
                                        } else if (status == "noclient") {
                                            dialogView.findViewById<TextView>(R.id.txtduration).text =
                                                "Client not found!!.."
                                        } else if (status == "failed") {
                                            dialogView.findViewById<TextView>(R.id.txtduration).text =
                                                "Login Account is invalid!!..."
                                        } else if (status == "success") {
                                            Toast.makeText(
                                                dialogView.context,
                                                "Success Adding Duration",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                            // Refreshes the three duration fields on the dashboard
                                            // from the server before the dialog closes.
                                            checkduration(view)
                                            dialog.dismiss()
                                        }
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    dialogView.findViewById<Button>(R.id.ok_addDuration).visibility = View.VISIBLE
                                }

                            },
                            Response.ErrorListener { error ->
                                Toast.makeText(
                                    dialogView.context,
                                    "" + error.networkResponse,
                                    Toast.LENGTH_SHORT
                                ).show()
                                dialogView.findViewById<Button>(R.id.ok_addDuration).visibility = View.VISIBLE
                            })

                        val queue = MySingleton.getInstance(requireContext())
                        queue.addToRequestQueue(request)
                    }
                })

                //cancel
                dialogView.findViewById<Button>(R.id.cancel_AddDuration).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }
                })
            }
        })
        return view
    }

    /**
     * Handles only the picker started with request code 1 and a RESULT_OK result; every other
     * result goes straight to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            val filepath = data!!.data!!
            try {

                val inputStream = activity?.contentResolver?.openInputStream(filepath)
                // use closes the stream after decoding, even when decodeStream throws.
                bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                img.setImageBitmap(bitmap)
                // Encoding right after decoding means encodeImageString always matches the picture
                // currently shown in img.
                encodeBitmapImage(bitmap)
            } catch (ex: Exception) {

            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun encodeBitmapImage(bitmap: Bitmap) {
        val bytesOfImage = ByteArrayOutputStream()
        // The bitmap is re-encoded as JPEG at quality 100, whatever format the picked file was in.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytesOfImage)
        val imageBytesArray: ByteArray = bytesOfImage.toByteArray()
        // Base64.DEFAULT wraps the output with line breaks, so the uploaded field is multi-line
        // text.
        encodeImageString = Base64.encodeToString(imageBytesArray, Base64.DEFAULT)
    }

    /**
     * Posts the encoded image together with the stored credentials as form fields to
     * imagefileuploader.php; the server's text reply is shown as a toast.
     */
    internal fun uploaddatatodb() {
        val username = sharedPreferences.getString("StringUsername", null)
        val password = sharedPreferences.getString("StringPassword", null)

        val stringRequest: StringRequest = object : StringRequest(Method.POST,
            crypto.decrypt(k, apilink) + "/imagefileuploader.php",
            Response.Listener { response ->
                img.setImageResource(R.drawable.ic_launcher_foreground)
                // On success img is reset to the launcher foreground drawable, and the server's
                // reply is shown whatever it says.
                Toast.makeText(img.context, response, Toast.LENGTH_LONG).show()
            },
            Response.ErrorListener { error ->
                Toast.makeText(img.context, "Please select a photo!!!", Toast.LENGTH_LONG)
                    .show()
            }) {
            // Volley calls getParams when it builds the POST body, so encodeImageString is read
            // then, not when uploaddatatodb is called.
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // The !! operators throw if either credential is missing from preferences.
                params["t1"] = username!!
                params["t2"] = password!!
                params["upload"] = encodeImageString
                return params
            }
        }
        MySingleton.getInstance(requireContext()).addToRequestQueue(stringRequest)
    }

    /**
     * Calls login.php again to check that the account is still usable, then either logs out
     * through MainActivity or caches the three durations and shows them in the given view.
     */
    internal fun checkduration(view: View) {
        var username = sharedPreferences.getString("StringUsername", null)
        var password = sharedPreferences.getString("StringPassword", null)


        var url = crypto.decrypt(
            k,
            apilink
        )
        url = "$url/login.php?"

        url = "${url}username=${Uri.encode(username)}&password=${Uri.encode(password)}"

        var request = FormJsonRequest(url,
            Response.Listener { response ->
                try {
                    // All five fields are read before any check, so if any one is missing, a
                    // JSONException skips both the logout and the save for that entry.
                    val info = response.getJSONArray("info")

                    for (i in 0 until info.length()) {
                        val obj = info.getJSONObject(i)
                        val status = obj.getString("status")
                        val uisfreeze = obj.getString("uisfreeze")
                        val upremduration = obj.getString("upremduration")
                        val uvipduration = obj.getString("uvipduration")
                        val upriduration = obj.getString("upriduration")

                        // Checked in order: an "invalid" status, then uisfreeze "1", then ustatus
                        // "suspended"; any one of them logs out, and only an account that passes
                        // all three gets its durations saved.
                        if (status == "invalid") {
                            (view.context as MainActivity).logout()
                        } else if (uisfreeze == "1") {
                            (view.context as MainActivity).logout()
                        } else if (obj.getString("ustatus") == "suspended") {
                            (view.context as MainActivity).logout()
                        } else {
                            // The durations are written to preferences first and then read back
                            // for display, so the dashboard and the cache stay the same.
                            val editor = sharedPreferences.edit()
                            editor.putString("premduration", upremduration)
                            editor.putString("vipduration", uvipduration)
                            editor.putString("priduration", upriduration)
                            editor.apply()
                            view.findViewById<TextView>(R.id.DBduration).text =
                                sharedPreferences.getString("premduration", null).toString()
                            view.findViewById<TextView>(R.id.DBvipduration).text =
                                sharedPreferences.getString("vipduration", null).toString()
                            view.findViewById<TextView>(R.id.DBprivateduration).text =
                                sharedPreferences.getString("priduration", null).toString()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            },
            Response.ErrorListener { error ->
                Toast.makeText(
                    view.context,
                    "No Connection " + error.networkResponse,
                    Toast.LENGTH_SHORT
                ).show()
            }
        )

        val queue = MySingleton.getInstance(view.context)
        queue.addToRequestQueue(request)

        // Sets a 60000 ms (60 second) initial timeout and keeps Volley's default retry count and
        // backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            60000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    }

}
