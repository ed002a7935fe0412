package com.dortano.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.icon
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getSystemResourceEnvironment

/** The program's icon, read once; the first window waits for it if the preload has not finished. */
private val appIcon: ImageBitmap by lazy {
    runBlocking { getDrawableResourceBytes(getSystemResourceEnvironment(), Res.drawable.icon) }.decodeToImageBitmap()
}

/** Reads the icon ahead of the first window, off the UI thread. */
fun preloadAppIcons() {
    appIcon
}

private val appIconPainter: Painter by lazy { BitmapPainter(appIcon) }

/** The program's main window, with its icon. */
@Composable
fun AppWindow(
    onCloseRequest: () -> Unit,
    title: String,
    state: WindowState,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    Window(onCloseRequest = onCloseRequest, state = state, title = title, icon = appIconPainter, content = content)
}

/** A dialog window over the main window, with the program's icon. */
@Composable
fun AppDialogWindow(
    onCloseRequest: () -> Unit,
    title: String,
    state: DialogState,
    content: @Composable DialogWindowScope.() -> Unit,
) {
    DialogWindow(onCloseRequest = onCloseRequest, state = state, title = title, icon = appIconPainter, content = content)
}
