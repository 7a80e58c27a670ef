/*
 * Mutable holder for one server's name and status, filled from JSON.
 */
package com.alrorex.sellers

class CheckServerData {
    var servername: String? = null
    var serverstatus: String? = null
}
