/*
 * Checks that text and images load through the generated Res accessors. One test reads plain and
 * formatted strings with getString. The other decodes two drawables with ImageIO and compares one
 * pixel of each. Both run in runBlocking because the resource readers are suspend functions.
 */
package com.dortano.compose

import com.dortano.compose.generated.resources.ListAlt
import com.dortano.compose.generated.resources.ListAltOutline
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.generated.resources.past_due_notice_suffix
import com.dortano.compose.generated.resources.printError
import com.dortano.compose.generated.resources.save
import com.dortano.compose.generated.resources.tab_open
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class ResourcesTest {
    @Test
    fun stringsAreReadThroughTheGeneratedRes() = runBlocking {
        assertEquals("Save", getString(Res.string.save))
        assertEquals("Cancel", getString(Res.string.cancel))
        // Format arguments, as the ticket list tabs and the print queue pass them
        assertEquals("Open (3)", getString(Res.string.tab_open, 3))
        assertEquals("Printing failed: paper out", getString(Res.string.printError, "paper out"))
        // An escaped leading space survives, so the past-due notice parts join into a sentence
        assertEquals(" to keep using the program.", getString(Res.string.past_due_notice_suffix))
    }

    @Test
    fun navigationIconsAreImagesThatTellSelectedFromUnselected() = runBlocking {
        val environment = getSystemResourceEnvironment()
        // ImageIO.read returns null when no reader can decode the bytes, and the getRGB call below
        // would then throw.
        val selected = ImageIO.read(getDrawableResourceBytes(environment, Res.drawable.ListAlt).inputStream())
        val unselected = ImageIO.read(getDrawableResourceBytes(environment, Res.drawable.ListAltOutline).inputStream())
        // The same value serves as x and y, so the sampled point lies on the image's diagonal.
        val centre = selected.width / 2
        // ushr 24 keeps only the alpha byte of the ARGB int, so for 0xFF112233 it gives 255, a
        // fully opaque pixel.
        assertEquals(255, selected.getRGB(centre, centre) ushr 24)
        // The outline icon must hold a different colour or alpha at that same point.
        assertNotEquals(selected.getRGB(centre, centre), unselected.getRGB(centre, centre))
    }
}
