/*
 * Shows pictures loaded with Coil, either as a swipeable pager with overlaid controls or as a
 * single image, and falls back to a placeholder when there is nothing to show. Both PictureView
 * overloads pass each real picture to SinglePictureView, which builds a cached ImageRequest.
 * SinglePictureView swaps a tint filter as Coil reports loading, success or error. When no picture
 * is given, a caller-supplied placeholder wins over the bundled placeholder drawable, which is
 * tinted to match the surrounding content color.
 */
package com.dortano.compose.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.error
import com.dortano.compose.generated.resources.leading
import com.dortano.compose.generated.resources.leadingLabel
import com.dortano.compose.generated.resources.loading
import com.dortano.compose.generated.resources.placeholder
import com.dortano.compose.generated.resources.trailing
import com.dortano.compose.generated.resources.trailingLabel
import androidx.compose.material3.Button
import com.dortano.core.model.Picture

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Pager overload: the default pagerState takes its page count from pictures.size, so a
 * caller-supplied state should report the same count, because the counter text and the next and
 * previous buttons read from it.
 */
@Composable
fun PictureView(
    pictures: List<Picture>,
    modifier: Modifier = Modifier,
    pagerState: PagerState = rememberPagerState { pictures.size },
    placeholder: @Composable (() -> Unit)? = null,
    contentScale: ContentScale = ContentScale.Fit,
    contentDescription: String? = null,
    leadingActions: @Composable ((Picture) -> Unit) = {},
    trailingActions: @Composable ((Picture) -> Unit) = {}
) {
    // With an empty list no pager is built, so the remembered coroutine scope below exists only
    // while pictures are shown.
    if (pictures.isNotEmpty()) {
        // animateScrollToPage is a suspend function, so the button clicks need this
        // composition-bound scope to launch it.
        val coroutineScope = rememberCoroutineScope()

        // Pages are keyed by each picture's hashCode, which lets a page's state follow its picture
        // if the list is reordered; the pager expects these keys to be distinct.
        HorizontalPager(
            modifier = modifier,
            state = pagerState,
            pageSpacing = 8.dp,
            key = { pictures[it].hashCode() }
        ) { page: Int ->
            val picture = pictures[page]

            // Box stacks its children in declaration order, so the picture is drawn first and
            // every control after it sits on top.
            Box {
                SinglePictureView(
                    picture = picture,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = contentScale,
                    contentDescription = contentDescription
                )

                // Leading actions are placed at the top-left and spaced 8dp apart; the trailing
                // row below packs its actions at the top-right with no spacing.
                Row(
                    modifier = Modifier.align(Alignment.TopStart),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    leadingActions(picture)
                }

                Row(
                    modifier = Modifier.align(Alignment.TopEnd),
                    horizontalArrangement = Arrangement.Start
                ) {
                    trailingActions(picture)
                }

                // The previous button appears only after the first page; with a single picture
                // neither navigation button is shown.
                if (page > 0) {
                    Button(
                        onClick = { coroutineScope.launch { pagerState.animateScrollToPage(page - 1) } },
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(8.dp)
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.leading),
                            contentDescription = stringResource(Res.string.leadingLabel),
                            modifier = Modifier.size(48.dp)

                        )
                        Text(stringResource(Res.string.leadingLabel))
                    }
                }

                // The next button appears only before the last page, for example on pages 0 and 1
                // of three pictures, where lastIndex is 2.
                if (page < pictures.lastIndex) {
                    Button(
                        onClick = { coroutineScope.launch { pagerState.animateScrollToPage(page + 1) } },
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(8.dp)
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.trailing),
                            contentDescription = stringResource(Res.string.trailingLabel),
                            modifier = Modifier.size(48.dp)
                        )
                        Text(stringResource(Res.string.trailingLabel))
                    }
                }

                // Page counter is one-based: page 0 of three pictures reads "1 / 3".
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceContainerLowest,
                    modifier = Modifier.align(Alignment.TopCenter).padding(bottom = 8.dp)
                ) {
                    Text(
                        text = "${page + 1} / ${pagerState.pageCount}",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }
    } else if (placeholder != null) {
        // An empty list uses the caller's placeholder before the bundled drawable.
        placeholder()
    } else {
        // Bundled fallback, tinted with the ambient content color so it matches nearby text and
        // icons.
        Image(
            painter = painterResource(Res.drawable.placeholder),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
            colorFilter = ColorFilter.tint(color = LocalContentColor.current)
        )
    }
}

/**
 * Single-picture overload: a null picture takes the same placeholder path as an empty list, but
 * the fallback tint can be set through color.
 */
@Composable
fun PictureView(
    picture: Picture?,
    modifier: Modifier = Modifier,
    placeholder: @Composable (() -> Unit)? = null,
    color: Color = LocalContentColor.current,
    contentScale: ContentScale = ContentScale.Fit,
    contentDescription: String? = null
) {
    if (picture != null) {
        SinglePictureView(
            picture = picture,
            modifier = modifier,
            contentScale = contentScale,
            contentDescription = contentDescription
        )
    } else if (placeholder != null) {
        placeholder()
    } else {
        // Uses the color parameter, which defaults to LocalContentColor, instead of always using
        // the ambient color.
        Image(
            painter = painterResource(Res.drawable.placeholder),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
            colorFilter = ColorFilter.tint(color = color)
        )
    }
}

/**
 * Loads one picture with Coil, showing the loading and error drawables while no image is
 * available.
 */
@Composable
fun SinglePictureView(
    picture: Picture,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    contentDescription: String? = null
) {
    // Holds the current filter; it starts at null and the load callbacks replace it as the state
    // changes.
    var tint by remember { mutableStateOf<ColorFilter?>(null) }
    // Theme colors are read here during composition, because the Coil callbacks below run outside
    // it and cannot read composition locals.
    val contentTint = LocalContentColor.current
    val errorTint = MaterialTheme.colorScheme.error
    // The version tag makes a changed picture at the same path miss the cache
    val cacheKey = "${picture.path}#${picture.versionTag()}"
    // When localFile is null, the Picture itself becomes the request data.
    val fileToLoad = picture.localFile ?: picture

    // Both the memory cache and the disk cache use the same path-and-version key, so the two stay
    // consistent.
    AsyncImage(
        model = ImageRequest.Builder(LocalPlatformContext.current)
            .memoryCacheKey(cacheKey)
            .diskCacheKey(cacheKey)
            .data(fileToLoad)
            .build(),
        modifier = modifier,
        contentDescription = contentDescription,
        contentScale = contentScale,
        colorFilter = tint,
        placeholder = painterResource(Res.drawable.loading),
        error = painterResource(Res.drawable.error),
        // Only the placeholder and error icons are tinted; the loaded picture keeps its colors
        onLoading = {
            tint = ColorFilter.tint(contentTint)
        },
        onSuccess = {
            tint = null
        },
        onError = {
            tint = ColorFilter.tint(errorTint)
        }
    )
}
