/*
 * Shares one lazily built Volley request queue across callers. getInstance uses double-checked
 * locking on a volatile field, so concurrent first calls still create one instance, and the
 * context passed in later calls is ignored.
 */
package com.alrorex.sellers

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

val iv: String = "fedcba9876543210"

// key for decrypting the backend base URL
val k: String = "YOUR_AES_KEY"

class MySingleton constructor(context: Context){
    companion object{
        @Volatile
        private var instance: MySingleton? = null
        fun getInstance(context: Context) = instance ?: synchronized(this){
            instance ?: MySingleton(context).also{
                instance = it
            }

        }
    }
    val requestQueue : RequestQueue by lazy{
        Volley.newRequestQueue(context.applicationContext)
    }

    fun <T>addToRequestQueue(req: Request<T>){
        requestQueue.add(req)
    }
}
