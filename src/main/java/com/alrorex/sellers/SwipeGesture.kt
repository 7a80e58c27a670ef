package com.alrorex.sellers

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper

/**
 * Swipe callback for the server list: a row swiped left or right is handed to the subclass's onSwiped.
 */
abstract class SwipeGesture(context: Context) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
