package com.dortano.core.common

/**
 * The backend the program works against. Each target reads its addresses and key from settings
 * (a system property such as `-Dsupabase.url=...` or the environment variable `SUPABASE_URL`);
 * only [LOCAL] has built-in defaults, which point at the backend stand-in on this machine.
 */
enum class AppTarget(private val defaultSupabaseUrl: String?, private val defaultSupabaseKey: String?) {
    LOCAL("http://127.0.0.1:54321", "local-anon-key"),
    STAGING(null, null),
    PRODUCTION(null, null);

    /** The Supabase project URL. */
    val supabaseUrl: String get() = setting("supabase.url") ?: defaultSupabaseUrl ?: missing("supabase.url")

    /** The Supabase anonymous (public) API key. */
    val supabaseKey: String get() = setting("supabase.key") ?: defaultSupabaseKey ?: missing("supabase.key")

    /** The web app's address, without a trailing slash; by default the Supabase URL. */
    val webBaseUrl: String get() = (setting("web.base.url") ?: supabaseUrl).trimEnd('/')

    private fun setting(name: String): String? =
        (System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_')))?.takeIf { it.isNotBlank() }

    private fun missing(key: String): Nothing =
        error("No $key setting for the $name target: set -D$key or ${key.uppercase().replace('.', '_')}")
}
