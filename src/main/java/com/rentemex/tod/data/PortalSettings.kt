package com.rentemex.tod.data

import java.util.Properties

/**
 * Where the Portal is: `portal.url` and `portal.anon_key` from portal.properties, shipped with the
 * app; a JVM system property of the same name takes precedence. Blank means not configured.
 */
object PortalSettings {
    private val file: Properties by lazy {
        Properties().apply {
            PortalSettings::class.java.classLoader?.getResourceAsStream("portal.properties")?.use { load(it) }
        }
    }

    private fun read(key: String): String =
        (System.getProperty(key) ?: file.getProperty(key)).orEmpty().trim()

    val url: String get() = read("portal.url").trimEnd('/')
    val anonKey: String get() = read("portal.anon_key")
}
