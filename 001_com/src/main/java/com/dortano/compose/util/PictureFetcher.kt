/*
 * Loads a Picture through Coil by asking the SupabaseClient for an authenticated URL and token in
 * the "photos" bucket. It then hands the rewritten request to whichever fetcher the ImageLoader
 * has registered for that URL, adding a bearer Authorization header. Here `request` holds the
 * Options and `options` holds the ImageLoader.
 */
package com.dortano.compose.util

import coil3.Extras
import coil3.ImageLoader
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.network.httpHeaders
import coil3.request.Options
import coil3.toUri

import com.dortano.core.model.Picture

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.authenticatedRequest
import io.github.jan.supabase.storage.storage

internal class PictureFetcher(
    private val client: SupabaseClient,
    private val picture: Picture,
    private val request: Options,
    private val options: ImageLoader,
) : Fetcher {
    override suspend fun fetch(): FetchResult? {
        // Access token and URL of the stored picture
        val (token, url) = client.storage.from("photos").authenticatedRequest(picture.path)
        // The query parameter changes the URL whenever picture.versionTag() changes, so each
        // version is requested as a distinct address.
        val authenticatedUrl = "$url?cacheNonce=${picture.versionTag()}"

        val extras = request.extras.newBuilder()
        // The header set is built from the request's existing headers, and set replaces any
        // Authorization header already present.
        extras[Extras.Key.httpHeaders] = request.httpHeaders.newBuilder().set("Authorization", "Bearer $token").build()

        // Destructuring keeps only the first component of the returned pair. If no fetcher accepts
        // the URI, checkNotNull throws IllegalStateException with the message below.
        val (fetcher) = checkNotNull(
            options.components.newFetcher(authenticatedUrl.toUri(), request.copy(extras = extras.build()), options)
        ) {
            "No fetcher registered for $authenticatedUrl"
        }

        return fetcher.fetch()
    }
}
