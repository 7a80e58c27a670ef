/*
 * Mutable holder for one server row; every field starts null.
 */
package com.alrorex.sellers

class ManageServerData {
    var serverName :String? = null
    var serverCategory :String?= null
    var serverIP :String?= null
    var serverPort : String?= null
    var serverStatus :String?= null
}
