/*
 * Builds reusable button content that lays out an icon, a fixed gap and a text label in a row,
 * sized with the Material 3 button icon defaults. The public iconContent value wraps the private
 * RowScope extension, so callers can pass it straight into a button's content slot.
 */
package com.dortano.compose.screens.carrieredit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.icon
import com.dortano.compose.generated.resources.label
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

object CarrierEditSingletons {

  @Composable
  private fun RowScope.renderIconRow() {
    Icon(
      painter = painterResource(
        resource = Res.drawable.icon,
      ),
      contentDescription = null,
      modifier = Modifier
        .size(size = ButtonDefaults.IconSize),
    )

    Spacer(
      modifier = Modifier
        .width(width = ButtonDefaults.IconSpacing),
    )

    Text(
      text = stringResource(Res.string.label),
    )
  }

  val iconContent: @Composable RowScope.() -> Unit = {
    renderIconRow()
  }
}
