/*
 * Holds one fetched sub-admin row as nullable strings, filled field by field from the JSON.
 */
package com.alrorex.sellers

class SubAdminData {
    var user_name: String? = null
    var credits: String? = null
    var user_level: String? = null
    var avatar: String? = null
    var premium: String? = null
    var vip: String? = null
    var `private`: String? = null
    var user_pass: String? = null
}
