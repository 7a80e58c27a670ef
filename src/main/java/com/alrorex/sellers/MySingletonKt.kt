@file:JvmName("MySingletonKt")

package com.alrorex.sellers

/**
 * These are top-level values, exposed to Java callers through the MySingletonKt class.
 */
val iv: String = "fedcba9876543210"

// key for decrypting the backend base URL
val k: String = "YOUR_AES_KEY"

// the activity that a fragment is attached to
val androidx.fragment.app.Fragment.lifecycleActivity: androidx.fragment.app.FragmentActivity?
    get() = activity
