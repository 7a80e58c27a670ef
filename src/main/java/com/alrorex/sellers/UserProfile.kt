/*
 * Shows one client account's details and hosts the actions that can be taken on it. onCreate loads
 * a banner ad and reads a username and password stored under StringUsername and StringPassword in
 * shared preferences. It then reads the client's credentials from the launching intent, attaches a
 * listener to each action card and finally calls getDetails to fetch and display the account.
 * Every listener receives this activity and reads clientusername and clientpassword from it.
 * getDetails is internal, so other code in the module can call it again to reload the values.
 */
package com.alrorex.sellers

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.content.SharedPreferences

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserProfile : AppCompatActivity(){

    lateinit var mAdView : AdView
    lateinit var sharedPreferences: SharedPreferences
    lateinit var bundle: Bundle
    /**
     * Set in onCreate from the intent extras; reading either field before onCreate assigns it
     * throws UninitializedPropertyAccessException.
     */
    lateinit var clientusername: String
    lateinit var clientpassword: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_userprofile)
        this.title = "UserProfile"

        // The completion callback is empty, so the ad request below is sent without waiting for
        // initialization to finish.
        MobileAds.initialize(this) {}

        mAdView = findViewById(R.id.adView2)

        val adRequest = AdRequest.Builder().build()

        mAdView.loadAd(adRequest)

        // Both keys may be absent, in which case head_username and head_password are null and are
        // passed on as null to the credit and duration dialogs.
        sharedPreferences = getSharedPreferences("sharePrefs",Context.MODE_PRIVATE)

        val head_username = sharedPreferences.getString("StringUsername",null)

        val head_password = sharedPreferences.getString("StringPassword",null)

        // The !! calls make the client credentials mandatory. A missing extras bundle or key ends
        // onCreate with a NullPointerException before any listener is attached.
        bundle = intent.extras!!

        clientusername = bundle.getString("client_username")!!

        clientpassword = bundle.getString("client_password")!!

        // Inside apply, this is the ImageView, so this@UserProfile is needed to pass the activity
        // rather than the view.
        findViewById<ImageView>(R.id.edit_username).apply {
            setOnClickListener(EditUsernameClickListener(this@UserProfile))
        }

        findViewById<ImageView>(R.id.edit_password).apply {
            setOnClickListener(EditPasswordClickListener(this@UserProfile))
        }

        findViewById<CardView>(R.id.freeze_account).apply {
            setOnClickListener(FreezeAccountClickListener(this@UserProfile))
        }

        findViewById<CardView>(R.id.suspend_account).apply {
            setOnClickListener(SuspendDialogListener(this@UserProfile))
        }

        findViewById<CardView>(R.id.delete_account).apply {
            setOnClickListener(DeleteAccountListener(this@UserProfile))
        }
        findViewById<CardView>(R.id.change_role).apply {
                setOnClickListener(ChangeRoleDialogListener(this@UserProfile))
        }
        findViewById<CardView>(R.id.add_credits2).apply {
            // Only the credit and duration dialogs receive the stored preference credentials in
            // addition to the activity.
            setOnClickListener(ShowAddCreditsDialogListener(this@UserProfile, head_username, head_password))
        }
        findViewById<CardView>(R.id.addDuration).apply {
            setOnClickListener(ShowAddDurationDialogListener(this@UserProfile, head_username, head_password))
        }

        val Generatev2rayid = findViewById<CardView>(R.id.v2rayid)

        Generatev2rayid.setOnClickListener(GenerateV2rayListener(this))

        val deviceid = findViewById<CardView>(R.id.deviceclear)

        deviceid.setOnClickListener(DeviceDialogListener(this))

        // This runs last, after clientusername and clientpassword are set, because it builds its
        // request URL from them.
        getDetails()
    }

    /**
     * Fetches the client's account through login.php and writes each field into the profile views.
     * The request is asynchronous, so the views keep their layout defaults until the reply
     * arrives, and a failure leaves them that way.
     */
    internal fun getDetails() {
        // the API base URL is stored encrypted and decrypted at runtime
        val url =
            "${crypto.decrypt(k, apilink)}/login.php?username=${Uri.encode(clientusername)}" +
                    "&password=${Uri.encode(clientpassword)}"
        val objectRequest = FormJsonRequest(
            url,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject?) {
                    try {
                        val infoObject: JSONArray = response!!.getJSONArray("info")
                        // Each info entry overwrites the same views, so with several entries the
                        // last one is shown. An empty array leaves the screen unchanged.
                        for (i in 0 until infoObject.length()) {
                            val jObj: JSONObject = infoObject.getJSONObject(i)

                            // getString throws JSONException for a missing key. Fields earlier in
                            // this order stay updated, and the rest, including the avatar, are
                            // skipped for that entry.
                            val username = jObj.getString("uname")

                            this@UserProfile.findViewById<TextView>(R.id.profileusername).text = username

                            val password = jObj.getString("upass")

                            this@UserProfile.findViewById<TextView>(R.id.profilepassword).text = password

                            val status = jObj.getString("ustatus")

                            this@UserProfile.findViewById<TextView>(R.id.profilestatus).text = status

                            val credits = jObj.getString("ucredits")

                            this@UserProfile.findViewById<TextView>(R.id.profilecredits).text = credits

                            val duration = jObj.getString("upremduration")

                            this@UserProfile.findViewById<TextView>(R.id.profileduration).text = duration

                            val vipDuration = jObj.getString("uvipduration")

                            this@UserProfile.findViewById<TextView>(R.id.profilevipduration).text = vipDuration

                            val priDuration = jObj.getString("upriduration")

                            this@UserProfile.findViewById<TextView>(R.id.profileprivateduration).text = priDuration

                            val role = jObj.getString("uuserlevel")

                            this@UserProfile.findViewById<TextView>(R.id.profilerole).text = role

                            val image = jObj.getString("uavatar")

                            // Picasso loads the avatar URL in the background and sets it on
                            // profileimage when it finishes. The unqualified findViewById resolves
                            // to the activity.
                            Picasso.get().load(image).into(findViewById<ImageView>(R.id.profileimage))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    Toast.makeText(this@UserProfile, "" + error!!.networkResponse, Toast.LENGTH_SHORT)
                        .show()
                }
            })
        MySingleton.getInstance(this).addToRequestQueue(objectRequest)
    }
}
