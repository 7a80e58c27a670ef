/*
 * Splits the given address at its first ?, posting the part after it as the body to the part
 * before it, so callers can build one address string just as they would for a GET.
 */
package com.alrorex.sellers

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * A backend call that carries the seller's name and password: the values written after the "?" of the
 * given address are sent as a form in the body of a POST, so that no server, proxy or cache logs them.
 */
class FormJsonRequest(url: String, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) :
    JsonObjectRequest(Request.Method.POST, url.substringBefore('?'), null, listener, errorListener) {
    /**
     * Without a ? the body is empty, because substringAfter answers its default. For example,
     * base/x.php?username=a&password=b posts username=a&password=b to base/x.php.
     */
    private val form = url.substringAfter('?', "")

    override fun getBodyContentType() = "application/x-www-form-urlencoded; charset=UTF-8"

    /**
     * Callers have already percent-encoded each value, so the form is sent exactly as it stands.
     */
    override fun getBody(): ByteArray = form.toByteArray(Charsets.UTF_8)
}
