/*
 * Coil factory that wraps each Picture request in a PictureFetcher, sharing one SupabaseClient
 * across all of them.
 */
package com.dortano.compose.util

import coil3.ImageLoader
import coil3.fetch.Fetcher
import coil3.request.Options

import com.dortano.core.model.Picture

import io.github.jan.supabase.SupabaseClient

class PictureFetcherFactory(private val client: SupabaseClient) : Fetcher.Factory<Picture> {

    override fun create(data: Picture, request: Options, options: ImageLoader): Fetcher =
        PictureFetcher(client, data, request, options)
}
