/*
 * Shows the image stored under a FileKey: it takes the FileStore from LocalFileStore, resolves the
 * key to a file and passes that file to Coil's AsyncImage, which loads it.
 */
package com.dortano.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.dortano.core.files.FileStore
import com.dortano.core.files.JvmFileStore
import com.dortano.core.model.FileKey

@Composable
fun FileImage(
    key: FileKey,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val fileStore: FileStore = LocalFileStore.current
    // Only a JVM-backed store can resolve a key to a java.io.File.
    check(fileStore is JvmFileStore) { "non-jvm filesystem on JVM" }
    // The check above throws IllegalStateException during composition for any other store, and its
    // smart cast allows getFile here.
    AsyncImage(
        model = fileStore.getFile(key),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
    )
}
