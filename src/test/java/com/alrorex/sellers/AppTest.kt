/*
 * Every test starts by resetting the backend, registering Picasso's provider, and recording each
 * request address Volley queues. Afterwards it checks that no recorded address carried a password,
 * then clears the Picasso and MySingleton singletons so the next test builds new ones. The helpers
 * drive MainActivity's login dialog and pump the main looper until Volley's answers have been
 * delivered. backend reads the server directly, so tests can compare its state with what the app
 * shows.
 */
package com.alrorex.sellers

import android.content.Context
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import org.robolectric.RuntimeEnvironment
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import java.io.IOException
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** What the tests share: the backend replacement back at its seed state, Picasso's provider, waits and the login. */
abstract class AppTest {
    /**
     * This is the same preference file the app reads its saved login from, so clearing it forces a
     * fresh login.
     */
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("sharePrefs", Context.MODE_PRIVATE)

    @Before
    fun seedBackend() {
        // The backend may still be starting, so this retries every 200 ms for up to 30 s and then
        // rethrows the last IOException.
        val deadline = System.currentTimeMillis() + 30000
        while (true) {
            try {
                URL("$apiaddress/reset").readText()
                break
            } catch (e: IOException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200)
            }
        }
        // Picasso needs its provider registered before any screen loads an image through it.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.alrorex.sellers.com.squareup.picasso")
        // The listener is added to each test's new queue, because clearSingletons throws the
        // previous queue away.
        MySingleton.getInstance(RuntimeEnvironment.getApplication()).requestQueue.addRequestEventListener { request, _ -> addresses += request.url }
    }

    /** The address of every call that the app queued. */
    private val addresses = CopyOnWriteArrayList<String>()

    /** A password never travels in an address, which servers, proxies and caches log. */
    @After
    fun noPasswordInAnAddress() {
        // Only the part after the ? is checked. An address such as
        // allusers.php?username=a&password=b fails, while the bare path that FormJsonRequest
        // queues passes.
        assertEquals(emptyList<String>(), addresses.distinct().filter { "pass" in it.substringAfter('?', "") })
    }

    @After
    fun clearSingletons() {
        // Reflection nulls the static fields, so the next test's calls create objects bound to
        // that test's application.
        for ((type, name) in listOf(Picasso::class.java to "singleton", MySingleton::class.java to "instance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until the condition holds (Volley answers on its own threads). */
    fun waitUntil(condition: () -> Boolean) {
        // Idling the looper delivers the answers Volley has posted. The check fails with "timed
        // out" after 15 s.
        val deadline = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The search box that the shown screen put into the action bar, found in the view tree. */
    fun search(view: View): SearchView? = when (view) {
        is SearchView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { search(view.getChildAt(it)) }
        else -> null
    }

    /** Runs the block with the app's backend address on a closed port: its calls fail as with no connection. */
    fun withoutConnection(block: () -> Unit) {
        // Port 1 on the loopback refuses connections. The finally block restores the address even
        // when the block throws.
        System.setProperty("sellers.api", "http://127.0.0.1:1")
        try {
            block()
        } finally {
            System.clearProperty("sellers.api")
        }
    }

    /** The backend's own answer, read past the app. */
    fun backend(call: String): JSONObject = JSONObject(URL("$apiaddress/$call").readText())

    /**
     * The first object of login.php's info array holds the account's stored fields.
     */
    fun backendAccount(username: String, password: String) =
        backend("login.php?username=$username&password=$password").getJSONArray("info").getJSONObject(0)

    /**
     * Set by start. login reads it again after the recreate to reach the new MainActivity.
     */
    var controller: ActivityController<MainActivity>? = null

    /** Starts MainActivity as the launcher does; after a recreate() the controller holds the new instance. */
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()

    /** Types the pair into MainActivity's login dialog and presses Login; answers the activity. */
    fun typeLogin(username: String, password: String): MainActivity {
        // start shows the login dialog, so the latest dialog is that one.
        val activity = start()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editTextUsername).setText(username)
        dialog.findViewById<EditText>(R.id.editTextPassword).setText(password)
        dialog.findViewById<Button>(R.id.buttonLogin).performClick()
        return activity
    }

    /** Logs in; answers the MainActivity that the app recreates with the session. */
    fun login(username: String, password: String): MainActivity {
        val activity = typeLogin(username, password)
        // A successful login recreates the activity, so the destroyed instance signals that the
        // session has begun.
        waitUntil { activity.isDestroyed }
        return controller!!.get()
    }
}
