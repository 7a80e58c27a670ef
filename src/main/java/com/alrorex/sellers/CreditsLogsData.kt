/*
 * One credit log row, kept as the raw strings from the server JSON; each field is null until
 * parsed.
 */
package com.alrorex.sellers

class CreditsLogsData {
    var logsusername: String? = null
    var logscredits: String? = null
    var logsdate: String? = null
    var logselapse: String? = null
}
