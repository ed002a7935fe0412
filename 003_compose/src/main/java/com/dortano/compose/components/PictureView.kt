/*
 * Renders pictures in Compose: either one nullable picture or a list of them shown in a horizontal
 * pager with arrow buttons, corner icon slots and a page counter. When there is nothing to show,
 * both PictureView overloads fall back to the caller's emptyContent or to a tinted generic image
 * icon. Each real picture is drawn by SinglePictureView. It switches on a PictureState, by default
 * taken from picture.rememberPictureState(), to draw nothing, a loading hourglass, a broken-image
 * icon, or the loaded file. The loaded file's fileKey is passed to fileImage inside a Surface that
 * has the given shape and shadow elevation.
 */
package com.dortano.compose.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dortano.core.model.Picture

import kotlinx.coroutines.launch

/**
 * Picks the first case that applies: a non-null picture, then emptyContent, then a placeholder
 * icon; modifier and styling go to the picture or the placeholder only.
 */
@Composable
public fun PictureView(
    picture: Picture?,
    modifier: Modifier = Modifier,
    emptyContent: (@Composable () -> Unit)? = null,
    color: Color = LocalContentColor.current,
    contentScale: ContentScale = ContentScale.Fit,
    contentDescription: String? = null,
    shape: Shape = RectangleShape,
    elevation: Dp = 0.dp,
) {
    if (picture != null) {
        SinglePictureView(
            picture = picture,
            modifier = modifier,
            color = color,
            contentScale = contentScale,
            contentDescription = contentDescription,
            shape = shape,
            elevation = elevation,
        )
    } else if (emptyContent != null) {
        // The caller's emptyContent is drawn as given, without modifier, color or
        // contentDescription applied.
        emptyContent()
    } else {
        // Tinting with color, which defaults to LocalContentColor, makes the placeholder match the
        // surrounding content color.
        Image(
            imageVector = Icons.Default.Image,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
            colorFilter = ColorFilter.tint(color),
        )
    }
}

/**
 * Pages through a list of pictures, and hands each page's picture to leadingIcon and trailingIcon
 * so overlays can depend on it.
 */
@Composable
public fun PictureView(
    pictures: List<Picture>,
    modifier: Modifier = Modifier,
    emptyContent: (@Composable () -> Unit)? = null,
    color: Color = LocalContentColor.current,
    contentScale: ContentScale = ContentScale.Fit,
    contentDescription: String? = null,
    shape: Shape = RectangleShape,
    elevation: Dp = 0.dp,
    leadingIcon: @Composable (Picture) -> Unit = {},
    trailingIcon: @Composable (Picture) -> Unit = {},
) {
    if (pictures.isNotEmpty()) {
        // The pager starts on the first page with no scroll offset, and its page count is read
        // from the list size through the lambda.
        val pagerState = rememberPagerState(
            initialPage = 0,
            initialPageOffsetFraction = 0f,
            pageCount = { pictures.size },
        )
        // This composition-bound scope runs the suspending animateScrollToPage calls started from
        // the arrow buttons' click handlers.
        val coroutineScope = rememberCoroutineScope()
        // The outer modifier sizes the pager itself; pages are keyed by the picture's hash code
        // rather than by position.
        HorizontalPager(
            state = pagerState,
            modifier = modifier,
            pageSpacing = 8.dp,
            key = {
                pictures[it].hashCode()
            },
            pageContent = { index ->
                val picture = pictures[index]
                Box {
                    // No modifier is passed, so each page's picture uses SinglePictureView's
                    // defaults and the Box sizes to it.
                    SinglePictureView(
                        picture = picture,
                        color = color,
                        contentScale = contentScale,
                        contentDescription = contentDescription,
                        shape = shape,
                        elevation = elevation,
                    )
                    // The leading slot sits at the top-left, and several icons in it are spaced
                    // 8dp apart.
                    Row(
                        modifier = Modifier.align(Alignment.TopStart),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        leadingIcon(picture)
                    }
                    Row(
                        modifier = Modifier.align(Alignment.TopEnd),
                    ) {
                        trailingIcon(picture)
                    }
                    // The back arrow appears only after the first page; tapping it on index 2
                    // animates to index 1.
                    if (index > 0) {
                        IconButton(
                            onClick = { coroutineScope.launch { pagerState.animateScrollToPage(index - 1) } },
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(8.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.KeyboardArrowLeft,
                                contentDescription = null,
                                modifier = Modifier,
                            )
                        }
                    }
                    // lastIndex is size minus one, so with 5 pictures the page at index 4 shows no
                    // forward arrow.
                    if (index < pictures.lastIndex) {
                        IconButton(
                            onClick = { coroutineScope.launch { pagerState.animateScrollToPage(index + 1) } },
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(8.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.KeyboardArrowRight,
                                contentDescription = null,
                                modifier = Modifier,
                            )
                        }
                    }
                    // Page counter, e.g. "2 / 5"
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 8.dp)
                            .clip(CircleShape)
                            .background(Color.White),
                    ) {
                        // The index is zero-based, so the page at index 1 of 5 reads "2 / 5".
                        Text(
                            text = "${index + 1} / ${pagerState.pageCount}",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
            },
        )
    } else {
        // An empty list falls back exactly as a null picture does in the single-picture overload.
        if (emptyContent != null) {
            emptyContent()
        } else {
            Image(
                imageVector = Icons.Default.Image,
                contentDescription = contentDescription,
                modifier = modifier,
                contentScale = contentScale,
                colorFilter = ColorFilter.tint(color),
            )
        }
    }
}

/**
 * The state parameter defaults to one remembered from the picture, but callers may supply their
 * own to control which branch is shown.
 */
@Composable
public fun SinglePictureView(
    picture: Picture,
    state: PictureState = picture.rememberPictureState(),
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    contentScale: ContentScale = ContentScale.Fit,
    contentDescription: String? = null,
    shape: Shape = RectangleShape,
    elevation: Dp = 0.dp,
) {
    // The Empty branch emits no UI at all, so neither the modifier nor the placeholder icons take
    // effect.
    when (state) {
        is PictureState.Empty -> Unit
        is PictureState.Loading -> {
            // While loading, a tinted hourglass is shown, and it carries the caller's
            // contentDescription.
            Image(
                imageVector = Icons.Default.HourglassEmpty,
                contentDescription = contentDescription,
                modifier = modifier,
                contentScale = contentScale,
                colorFilter = ColorFilter.tint(color),
            )
        }

        is PictureState.Error -> {
            // The error icon gets a null contentDescription whatever the caller passed.
            Image(
                imageVector = Icons.Default.BrokenImage,
                contentDescription = null,
                modifier = modifier,
                contentScale = contentScale,
                colorFilter = ColorFilter.tint(color),
            )
        }

        is PictureState.Success -> {
            // Surface applies the shape and shadow elevation, and fileImage gets a plain Modifier,
            // so size constraints come only from the modifier on the Surface.
            Surface(
                modifier = modifier,
                shape = shape,
                shadowElevation = elevation,
                content = {
                    fileImage(
                        state.fileKey,
                        contentDescription,
                        Modifier,
                        contentScale,
                    )
                },
            )
        }
    }
}
