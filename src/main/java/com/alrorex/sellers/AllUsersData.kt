/*
 * Mutable holder of one user's fields as nullable strings, read by AllUsersAdapter for display and
 * navigation.
 */
package com.alrorex.sellers

class AllUsersData {
    var user_name: String? = null
    var user_pass: String? = null
    var upline: String? = null
    var avatar: String? = null
    var user_level: String? = null
    var credits: String? = null
    var premium: String? = null
    var vip: String? = null
    var private: String? = null
}
