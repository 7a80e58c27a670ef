package com.alrorex.sellers

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithLoginDialogAndDrawer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById<EditText>(R.id.editTextUsername))
        assertNotNull(dialog.findViewById<EditText>(R.id.editTextPassword))
        assertNotNull(dialog.findViewById<Button>(R.id.buttonLogin))
        assertEquals(16, activity.findViewById<NavigationView>(R.id.nav_view).menu.size())
    }
}
