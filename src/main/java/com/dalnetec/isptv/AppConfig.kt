package com.dalnetec.isptv

/**
 * Panel connection settings. The panel address is a setting: the `isptv.panel` system property,
 * else the stand-in panel on this machine.
 */
object AppConfig {
    var panelUrl: String = System.getProperty("isptv.panel") ?: "http://localhost:8080/"
    val apiKey: String = System.getProperty("isptv.apikey") ?: "isptv-demo"
}
