/*
 * Mutable holder for one voucher log row; every field is a nullable string.
 */
package com.alrorex.sellers

class VouchersLogData {
    var vlogcategory: String? = null
    var vlogquantity: String? = null
    var vlogusername: String? = null
    var vlogdate: String? = null
}
