/*
 * Hosts the seller dashboard: a navigation drawer that swaps fragments into frameLayout, a banner
 * ad, and the login session kept in the "sharePrefs" file. onCreate either shows the blocking
 * login dialog or, for a cached session, fills the drawer header, hides menu entries by the
 * decrypted user level, opens the starting fragment and re-checks the account with the backend. A
 * successful login caches the server's account fields and recreates the activity so that onCreate
 * takes the logged-in path. logout clears the file and recreates the activity back to the login
 * dialog. The backend's notification endpoint also feeds a system notification and a forced-update
 * prompt.
 */
package com.alrorex.sellers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every request's base address is crypto.decrypt(k, apilink), with an endpoint path such as
 * /login.php appended.
 */
const val apilink = "VMafiKiRHcFluh0xomlOYtiXPadxIwk+UWxrpOst5GeP59Ck0tgXKJj9sDQCqV0i:ZmVkY2JhOTg3NjU0MzIxMA=="
// the backend's address that crypto.decrypt(k, apilink) answers: the JVM property sellers.api, else this machine
val apiaddress: String get() = System.getProperty("sellers.api") ?: "http://127.0.0.1:18080"

const val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
const val AD_UNIT_ID2 = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY"

class MainActivity : AppCompatActivity() {
    //    Advertising Part
    lateinit var mAdView: AdView
    /**
     * createNotificationChannel and sendNotification both use this ID, so notifications on Android
     * 8 or later land in the channel created at startup.
     */
    private val CHANNEL_ID = "StrongHOld"

    /**
     * A fixed ID means each new notification replaces the previous one instead of stacking.
     */
    private val notificationID = 121

    lateinit var drawerLayout: DrawerLayout
    lateinit var toggle: ActionBarDrawerToggle
    lateinit var sharedPreferences: SharedPreferences


    /**
     * Order matters: the channel is created before checknotification can post into it, and
     * sharedPreferences is assigned before the session check, logout or showLogin read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setTitle("Sellers App StrongHold")

        // Set Channel Notification
        createNotificationChannel()

        MobileAds.initialize(this) {}

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        drawerLayout = findViewById(R.id.drawerLayout)
        val navView: NavigationView = findViewById(R.id.nav_view)


        // Cached login data
        sharedPreferences = this.getSharedPreferences("sharePrefs", MODE_PRIVATE)

        // The level is stored encrypted (see showLogin), so every comparison below decrypts it
        // first.
        val loginname = sharedPreferences.getString("StringUsername", null)
        val userlevel = sharedPreferences.getString("StringUserlevel", null)


        // A blank or missing username means no session. The login dialog then stays up and this
        // branch, including the start fragment, is skipped until a login recreates the activity.
        if (loginname.isNullOrBlank()) {
            showLogin()
        } else {
            val avatar = sharedPreferences.getString("StringAvatar", null)
            val headerView = navView.getHeaderView(0)
            val menu = navView.menu

            headerView.findViewById<TextView>(R.id.navHeaderUsername).text = loginname
            headerView.findViewById<TextView>(R.id.navRole).text = crypto.decrypt(k, userlevel)
            Picasso.get().load(avatar).into(headerView.findViewById<ImageView>(R.id.navHeaderPic))

            checknotification()

            // superadmin and administrator keep every entry and each lower level hides more; any
            // other decrypted value ends the session through logout.
            if (crypto.decrypt(k, userlevel) != "superadmin" && crypto.decrypt(k, userlevel) != "administrator") {
                if (crypto.decrypt(k, userlevel) == "subadmin") {
                    menu.findItem(R.id.navSubAdmin).isVisible = false
                    menu.findItem(R.id.navSystemNotif).isVisible = false
                    menu.findItem(R.id.navAllUsers).isVisible = false
                    menu.findItem(R.id.navManageServers).isVisible = false
                } else if (crypto.decrypt(k, userlevel) == "reseller") {
                    menu.findItem(R.id.navSubAdmin).isVisible = false
                    menu.findItem(R.id.navResellers).isVisible = false
                    menu.findItem(R.id.navAllUsers).isVisible = false
                    menu.findItem(R.id.navSystemNotif).isVisible = false
                    menu.findItem(R.id.navManageServers).isVisible = false
                } else if (crypto.decrypt(k, userlevel) == "subreseller") {
                    menu.findItem(R.id.navSubAdmin).isVisible = false
                    menu.findItem(R.id.navResellers).isVisible = false
                    menu.findItem(R.id.navSubResellers).isVisible = false
                    menu.findItem(R.id.navAllUsers).isVisible = false
                    menu.findItem(R.id.navSystemNotif).isVisible = false
                    menu.findItem(R.id.navManageServers).isVisible = false
                } else if (crypto.decrypt(k, userlevel) == "normal") {
                    // The normal level keeps only the entries not listed here: navMyDashboard,
                    // navEarnPoints and logout.
                    menu.findItem(R.id.navDeleted).isVisible = false
                    menu.findItem(R.id.navBanned).isVisible = false
                    menu.findItem(R.id.navSuspended).isVisible = false
                    menu.findItem(R.id.navFreezed).isVisible = false
                    menu.findItem(R.id.navMyClients).isVisible = false
                    menu.findItem(R.id.navSubResellers).isVisible = false
                    menu.findItem(R.id.navSubAdmin).isVisible = false
                    menu.findItem(R.id.navResellers).isVisible = false
                    menu.findItem(R.id.navSubResellers).isVisible = false
                    menu.findItem(R.id.navAllUsers).isVisible = false
                    menu.findItem(R.id.navSystemNotif).isVisible = false
                    menu.findItem(R.id.navManageServers).isVisible = false
                    menu.findItem(R.id.navInactiveClients).isVisible = false
                    menu.findItem(R.id.navCheckServers).isVisible = false
                } else {
                    logout()
                }
            }



            // normal users start on MyDashBoard because navMyClients is hidden for them; every
            // other level starts on MyClient.
            if (crypto.decrypt(k, userlevel) == "normal") {
                val fragmentManager = supportFragmentManager
                fragmentManager.beginTransaction().replace(R.id.frameLayout, MyDashBoard()).commit()
            } else {
                val fragmentManager = supportFragmentManager
                fragmentManager.beginTransaction().replace(R.id.frameLayout, MyClient()).commit()
            }


            // Runs after the menu is built from the cached level, so a server-side change of level
            // or status can still end the session.
            checkaccountstatus()

        }

        toggle = ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close)
        drawerLayout.addDrawerListener(toggle)
        // syncState makes the action bar's drawer indicator match whether the drawer is open or
        // closed.
        toggle.syncState()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

//      Drawer menu navigation
        navView.setNavigationItemSelectedListener {
            // Marks the chosen entry in the drawer; returning true at the end keeps it shown as
            // selected.
            it.isChecked = true

            when (it.itemId) {
//                Main Menu
                R.id.navMyDashboard -> replaceFragment(MyDashBoard())
                R.id.navMyClients -> replaceFragment(MyClient())
                R.id.navInactiveClients -> replaceFragment(InActiveClient())
                R.id.navAllUsers -> replaceFragment(AllUsers())
                R.id.navResellers -> replaceFragment(Reseller())
                R.id.navSubResellers -> replaceFragment(SubReseller())
                R.id.navSubAdmin -> replaceFragment(SubAdmin())
                R.id.navEarnPoints -> replaceFragment(EarnPoints())
                R.id.navCheckServers -> replaceFragment(CheckServer())
                R.id.navDeleted -> replaceFragment(Deleted())
                R.id.navFreezed -> replaceFragment(freeze())
                R.id.navSuspended -> replaceFragment(Suspended())
                R.id.navBanned -> replaceFragment(Banned())
                R.id.navManageServers -> replaceFragment(ManageServers())


//              Edit the system notification shown to users
                R.id.navSystemNotif -> {
                    // The edit request sends the cached username and password along with the new
                    // title, message and version.
                    val loginpass = sharedPreferences.getString("StringPassword", null)

                    val dialogview = LayoutInflater.from(this).inflate(R.layout.dialog_notification, null)
                    // The dialog is shown before the current notification is fetched, so its
                    // fields start empty and are filled when notification.php answers; a submit
                    // before that answer sends empty fields.
                    AlertDialog.Builder(this)
                            .setTitle("Set Notification Message")
                            .setView(dialogview)
                            .setCancelable(true)
                            .setPositiveButton("SetNotificatiom") { dialog, id ->
                                val notiftitle = dialogview.findViewById<EditText>(R.id.etTitleNotif)?.text
                                val notifmessage = dialogview.findViewById<EditText>(R.id.etMessageNotif)?.text
                                val appversion = dialogview.findViewById<EditText>(R.id.etAppversion)?.text

                                // Encoding each value keeps spaces or '&' in the title or message
                                // from splitting the query string.
                                val url: String = crypto.decrypt(k, apilink) + "/notificationedit.php?username=" + Uri.encode(loginname) + "&password=" + Uri.encode(loginpass) + "&title=" + Uri.encode(notiftitle?.toString()) + "&message=" + Uri.encode(notifmessage?.toString()) + "&version=" + Uri.encode(appversion?.toString())
                                val jsonObjectRequest = FormJsonRequest(
                                        url,
                                        Response.Listener { response ->
                                            try {
                                                val jarray: JSONArray = response.getJSONArray("data")
                                                for (i in 0 until jarray.length()) {
                                                    val `object`: JSONObject = jarray.getJSONObject(i)
                                                    val status: String = `object`.getString("status")
                                                    val message: String = `object`.getString("message")
                                                    if (status == "valid") {
                                                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                                                    } else {
                                                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                                                    }
                                                }
                                            } catch (e: JSONException) {
                                                e.printStackTrace()
                                            }
                                        },
                                        Response.ErrorListener { error ->
                                            Toast.makeText(this@MainActivity, "" + error.networkResponse, Toast.LENGTH_SHORT).show()
                                        }
                                )
                                // The dialog closes right after queueing, so the outcome appears
                                // only as a toast from the listeners.
                                MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)

                                dialog.dismiss()
                            }
                            .setNegativeButton("Cancel") { dialog, id ->
                                dialog.dismiss()
                            }
                            .show()

                    //            Load the current notification into the dialog
                    val jurl = crypto.decrypt(k, apilink) + "/notification.php"
                    val jrequest = JsonObjectRequest(
                            Request.Method.GET,
                            jurl, null,
                            Response.Listener { response ->

                                try {

                                    // Each entry overwrites the same three fields, so with several
                                    // entries the last one wins.
                                    val jarray: JSONArray = response.getJSONArray("data")

                                    for (i in 0 until jarray.length()) {

                                        val `object` = jarray.getJSONObject(i)

                                        val title = `object`.getString("title")
                                        val message = `object`.getString("message")
                                        val version = `object`.getString("version")

                                        dialogview.findViewById<EditText>(R.id.etTitleNotif)?.setText(title)
                                        dialogview.findViewById<EditText>(R.id.etMessageNotif)?.setText(message)
                                        dialogview.findViewById<EditText>(R.id.etAppversion)?.setText(version)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            },
                            Response.ErrorListener { error ->
                                Toast.makeText(this, "" + error.networkResponse, Toast.LENGTH_SHORT).show()


                            }
                    )
                    MySingleton.getInstance(this).addToRequestQueue(jrequest)

                }

//              Log out
                R.id.navlogout -> logout()
            }
            true
        }
    }

    /**
     * Re-sends the cached credentials to login.php and logs out when the server reports status
     * invalid or a level that differs from the decrypted cached one, for example a cached reseller
     * that the server now reports as subreseller.
     */
    fun checkaccountstatus() {
        val username = sharedPreferences.getString("StringUsername", null)
        val password = sharedPreferences.getString("StringPassword", null)
        val level = sharedPreferences.getString("StringUserlevel", null)

        // The password sent here is the upass value cached from the login response, not the text
        // typed in the login form.
        val url = crypto.decrypt(k, apilink) + "/login.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)

        val jsonObjectRequest = FormJsonRequest(
            url,
            { response ->
                try {
                    val jarray: JSONArray = response.getJSONArray("info")
                    for (i in 0 until jarray.length()) {
                        val `object` = jarray.getJSONObject(i)
                        val uuserlevel: String = `object`.getString("uuserlevel")
                        val status: String = `object`.getString("status")

                        if (crypto.decrypt(k, level) != uuserlevel) {
                            logout()
                        }
                        if (status == "invalid") {
                            logout()
                        }


                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            { error -> Toast.makeText(this, "" + error.networkResponse, Toast.LENGTH_SHORT).show() }
        )
        MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }


    /**
     * The drawer toggle consumes the home button; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (toggle.onOptionsItemSelected(item)) {
            return true
        }
        return super.onOptionsItemSelected(item)

    }


    /**
     * The dialog ignores back presses and outside taps, so it closes only when a login reaches the
     * success branch.
     */
    fun showLogin() {
        val loginview = LayoutInflater.from(this).inflate(R.layout.loginform, null)
        val alertDialog = AlertDialog.Builder(this)
            .setCancelable(false)
            .setView(loginview)
            .show()
        loginview.findViewById<Button>(R.id.buttonLogin).setOnClickListener {
            val username = loginview.findViewById<TextView>(R.id.editTextUsername).text
            val userpass = loginview.findViewById<TextView>(R.id.editTextPassword).text
            // The fields are read at click time, so every tap sends their current contents.
            val url = crypto.decrypt(k, apilink) + "/login.php?username=" + Uri.encode(username.toString()) + "&password=" + Uri.encode(userpass.toString())

            val jsonObjectRequest = FormJsonRequest(
                url,
                { response ->
                    try {
                        val jarray: JSONArray = response.getJSONArray("info")
                        for (i in 0 until jarray.length()) {
                            val `object` = jarray.getJSONObject(i)
                            // getString throws for a missing key, so an answer that lacks any of
                            // these fields, even an invalid-login answer, ends in the catch with
                            // no message in the dialog.
                            val userid: String = `object`.getString("user_id")
                            val uname: String = `object`.getString("uname")
                            val upass: String = `object`.getString("upass")
                            val status: String = `object`.getString("status")
                            val uisfreeze: String = `object`.getString("uisfreeze")
                            val userlevel: String = `object`.getString("uuserlevel")
                            val enuserlevel = crypto.encrypt(k, iv, userlevel)
                            val avatar: String = `object`.getString("uavatar")
                            val email: String = `object`.getString("umail")
                            val credits: String = `object`.getString("ucredits")
                            val totalallclients: String = `object`.getString("totalclients")
                            val freezedclients: String = `object`.getString("totalfreezed")
                            val suspendedclients: String = `object`.getString("totalsuspended")
                            val premduration: String = `object`.getString("upremduration")
                            val vipduration: String = `object`.getString("uvipduration")
                            val priduration: String = `object`.getString("upriduration")
                            val shadowsocksport: String = `object`.getString("ussid")
                            val v2rayportid: String = `object`.getString("v2rayid")


                            // The checks run in order: bad credentials first, then uisfreeze equal
                            // to "1", then ustatus "suspended"; only an account that passes all
                            // three is cached.
                            if (status == "invalid") {
                                loginview.findViewById<TextView>(R.id.tvLogin).text = "Invalid Username Or Password!!.."
                            } else if (uisfreeze == "1") {
                               loginview.findViewById<TextView>(R.id.tvLogin).text = "Account is Freeze!!.." 
                            } else if (`object`.getString("ustatus") == "suspended") {
                               loginview.findViewById<TextView>(R.id.tvLogin).text = "Account is Suspended!!.." 
                            } else {
//                                Cache the login session
                                val editor = sharedPreferences.edit()
                                editor.run {
                                    putString("StringUserID", crypto.encrypt(k, iv, userid))
                                    putString("StringUsername", uname)
                                    putString("StringPassword", upass)
                                    putString("StringUserlevel", enuserlevel)
                                    putString("StringAvatar", avatar)
                                    putString("useremail", email)
                                    putString("credits", credits)
                                    putString("allclients", totalallclients)
                                    putString("freezedclients", freezedclients)
                                    putString("suspendedClient", suspendedclients)
                                    putString("premduration", premduration)
                                    putString("vipduration", vipduration)
                                    putString("priduration", priduration)
                                    putString("shadowsocksport", shadowsocksport)
                                    putString("v2rayid", v2rayportid)
                                    apply()
                                }

                                alertDialog.dismiss()
                                val fragmentManager = supportFragmentManager
                                fragmentManager.beginTransaction().run {
                                    replace(R.id.frameLayout, MyDashBoard())
                                    commit()
                                }
                                // recreate reruns onCreate, which now finds StringUsername set and
                                // builds the logged-in drawer and start fragment.
                                recreate()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                { error ->
                    Toast.makeText(this, "No Connection " + error.networkResponse, Toast.LENGTH_SHORT).show()

                }
            )
            val queue = MySingleton.getInstance(this)
            queue.addToRequestQueue(jsonObjectRequest)
            // Each login attempt waits up to 60000 ms, with Volley's default retries and backoff.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        }


    }

    fun logout() {
        // commit() finishes the clear before recreate, whose onCreate then finds no username and
        // shows the login dialog.
        this.drawerLayout.closeDrawers()
        sharedPreferences.edit().clear().commit()
        // the shown screen is not brought back without a session: MyDashBoard can't show an empty one
        supportFragmentManager.findFragmentById(R.id.frameLayout)?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        recreate()
    }


    /**
     * commit() schedules the swap instead of running it at once; the drawer closes and the title
     * resets for every destination.
     */
    fun replaceFragment(fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction().replace(R.id.frameLayout, fragment).run {
            commit()
        }
        drawerLayout.closeDrawers()
        setTitle("Sellers App StrongHold")
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8 (API 26); creating one again with an
        // existing ID does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "StongHoldVPN"
            val description = "The Best VPN"
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }


    /**
     * Posts through NotificationManagerCompat with the shared channel ID and the fixed
     * notificationID.
     */
    fun sendNotification(title: String, msg: String) {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(msg)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(notificationID, builder)


    }


    /**
     * Runs once per logged-in start: a non-empty title becomes a system notification, and a server
     * version above this build's number opens an update prompt.
     */
    private fun checknotification() {
        val jsonurl = crypto.decrypt(k, apilink) + "/notification.php"
        val version = 10    // version of this build, compared with the server's
        val jrequest = JsonObjectRequest(
            Request.Method.GET,
            jsonurl, null,
            { response ->

                try {

                    val jarray: JSONArray = response.getJSONArray("data")

                    for (i in 0 until jarray.length()) {

                        val `object` = jarray.getJSONObject(i)

                        val title = `object`.getString("title")
                        val message = `object`.getString("message")
                        // getInt throws JSONException when version isn't numeric, which skips both
                        // actions for this entry and for any entry after it.
                        val newversion = `object`.getInt("version")
                        if (title.isNotEmpty()){
                            sendNotification(title, message)
                        }



                        // With version 10 here, a server value of 11 shows the prompt, while 10 or
                        // below does not.
                        if (newversion > version){
                            val builder = AlertDialog.Builder(this)
                            builder.setTitle("App Warning")
                            builder.setMessage("APP need to be updated")
                            builder.setCancelable(false)
                            builder.setPositiveButton("Update") { dialog, which ->
                                val i = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.alrorex.sellers")
                                )
                                startActivity(i);
                            }
                            val dialog: AlertDialog = builder.create()
                            dialog.show()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            { error ->
                Toast.makeText(this, "" + error.networkResponse, Toast.LENGTH_SHORT).show()

            }
        )
        MySingleton.getInstance(this).addToRequestQueue(jrequest)
    }

}
