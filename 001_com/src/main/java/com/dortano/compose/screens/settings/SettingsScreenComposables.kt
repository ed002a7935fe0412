/*
 * Supplies fixed settings-screen snippets, each a parameterless composable lambda that draws one
 * text label or one icon, for settings screen code to slot into its layouts. Most text comes from
 * the generated Res string table, and every icon comes from Res drawables. Entries are mostly
 * option title and icon pairs, with section headers, action labels and a subtitle between them.
 * None take arguments or keep state. They must be invoked from composable context, because
 * stringResource, painterResource and LocalAppLocale only resolve inside a composition.
 */
package com.dortano.compose.screens.settings

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.action_icon
import com.dortano.compose.generated.resources.device_settings_icon
import com.dortano.compose.generated.resources.eighth_option_icon
import com.dortano.compose.generated.resources.eighth_option_title
import com.dortano.compose.generated.resources.eleventh_option_icon
import com.dortano.compose.generated.resources.eleventh_option_title
import com.dortano.compose.generated.resources.fifth_option_icon
import com.dortano.compose.generated.resources.fifth_option_title
import com.dortano.compose.generated.resources.first_action_label
import com.dortano.compose.generated.resources.first_option_icon
import com.dortano.compose.generated.resources.first_option_title
import com.dortano.compose.generated.resources.first_section_title
import com.dortano.compose.generated.resources.fourteenth_option_icon
import com.dortano.compose.generated.resources.fourteenth_option_title
import com.dortano.compose.generated.resources.fourth_option_icon
import com.dortano.compose.generated.resources.fourth_option_title
import com.dortano.compose.generated.resources.fourth_section_title
import com.dortano.compose.generated.resources.ninth_option_icon
import com.dortano.compose.generated.resources.ninth_option_subtitle
import com.dortano.compose.generated.resources.ninth_option_title
import com.dortano.compose.generated.resources.second_action_label
import com.dortano.compose.generated.resources.second_option_icon
import com.dortano.compose.generated.resources.second_option_title
import com.dortano.compose.generated.resources.second_section_title
import com.dortano.compose.generated.resources.settings_title
import com.dortano.compose.generated.resources.seventh_option_icon
import com.dortano.compose.generated.resources.seventh_option_title
import com.dortano.compose.generated.resources.sixth_option_icon
import com.dortano.compose.generated.resources.sixth_option_title
import com.dortano.compose.generated.resources.tenth_option_title
import com.dortano.compose.generated.resources.third_option_title
import com.dortano.compose.generated.resources.third_section_title
import com.dortano.compose.generated.resources.thirteenth_option_icon
import com.dortano.compose.generated.resources.thirteenth_option_title
import com.dortano.compose.generated.resources.twelfth_option_icon
import com.dortano.compose.generated.resources.twelfth_option_title
import com.dortano.compose.components.IconComponent
import com.dortano.compose.locale.LocalAppLocale
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Composable lambdas used by the settings screen.
 */
internal object SettingsScreenComposables {
    /**
     * Each snippet is held as a val on the object, so every read returns the same lambda instance,
     * and a caller passing it as a slot parameter hands over an unchanged reference across
     * recompositions. stringResource looks the text up for the current resource environment at
     * composition time, so a language change resolves it again instead of keeping an earlier
     * string.
     */
    internal val entry1: @Composable () -> Unit = {
        Text(stringResource(Res.string.settings_title))
}

internal val entry2: @Composable () -> Unit = {
        Text(stringResource(Res.string.first_option_title))
}

/**
 * This icon goes with the title in entry2. contentDescription is null, so accessibility services
 * treat the icon as decorative and the neighbouring title carries the meaning. painterResource
 * builds the painter within the composition.
 */
internal val entry3: @Composable () -> Unit = {
        Icon(
                        painter = painterResource(Res.drawable.first_option_icon),
                        contentDescription = null
                    )
}

internal val entry4: @Composable () -> Unit = {
        Text(stringResource(Res.string.second_option_title))
}

internal val entry5: @Composable () -> Unit = {
        Icon(
                        painter = painterResource(Res.drawable.second_option_icon),
                        contentDescription = null
                    )
}

internal val entry6: @Composable () -> Unit = {
        Text(stringResource(Res.string.third_option_title))
}

/**
 * This draws the same drawable as entry5, so both rows show one image, and changing
 * second_option_icon changes both of them.
 */
internal val entry7: @Composable () -> Unit = {
        Icon(
                        painter = painterResource(Res.drawable.second_option_icon),
                        contentDescription = null
                    )
}

internal val entry8: @Composable () -> Unit = {
        Text(stringResource(Res.string.fourth_option_title))
}

internal val entry9: @Composable () -> Unit = {
        Icon(
                        painter = painterResource(Res.drawable.fourth_option_icon),
                        contentDescription = null
                    )
}

internal val entry10: @Composable () -> Unit = {
        Text(stringResource(Res.string.fifth_option_title))
}

internal val entry11: @Composable () -> Unit = {
        Icon(
                        painter = painterResource(Res.drawable.fifth_option_icon),
                        contentDescription = null
                    )
}

internal val entry12: @Composable () -> Unit = {
        Text(stringResource(Res.string.sixth_option_title))
}

internal val entry13: @Composable () -> Unit = {
        Icon(
                        painter = painterResource(Res.drawable.sixth_option_icon),
                        contentDescription = null
                    )
}

internal val entry14: @Composable () -> Unit = {
        Text(stringResource(Res.string.seventh_option_title))
}

internal val entry15: @Composable () -> Unit = {
        Icon(
                        painter = painterResource(Res.drawable.seventh_option_icon),
                        contentDescription = null
                    )
}

internal val entry16: @Composable () -> Unit = {
        Text(stringResource(Res.string.eighth_option_title))
}

/**
 * This and several later icons go through IconComponent, which receives the drawable resource
 * handle itself instead of a painter built here with painterResource. How the image is drawn is
 * decided inside IconComponent, so moving an entry between the two styles means checking that
 * component first.
 */
internal val entry17: @Composable () -> Unit = {
        IconComponent(
                        icon = Res.drawable.eighth_option_icon,
                        contentDescription = null
                    )
}

/**
 * Entries 18 to 21 are section headers. They are text only, with no paired icon.
 */
internal val entry18: @Composable () -> Unit = {
        Text(stringResource(Res.string.first_section_title))
}

internal val entry19: @Composable () -> Unit = {
        Text(stringResource(Res.string.second_section_title))
}

internal val entry20: @Composable () -> Unit = {
        Text(stringResource(Res.string.third_section_title))
}

internal val entry21: @Composable () -> Unit = {
        Text(stringResource(Res.string.fourth_section_title))
}

/**
 * Entries 22 and 23 are action labels, and entry24 supplies the one action icon, drawn through
 * IconComponent.
 */
internal val entry22: @Composable () -> Unit = {
        Text(stringResource(Res.string.first_action_label))
}

internal val entry23: @Composable () -> Unit = {
        Text(stringResource(Res.string.second_action_label))
}

internal val entry24: @Composable () -> Unit = {
        IconComponent(
                        icon = Res.drawable.action_icon,
                        contentDescription = null
                    )
}

internal val entry25: @Composable () -> Unit = {
        Text(stringResource(Res.string.ninth_option_title))
}

internal val entry26: @Composable () -> Unit = {
        IconComponent(
                        icon = Res.drawable.ninth_option_icon,
                        contentDescription = null
                    )
}

/**
 * This subtitle text belongs to the ninth option, whose title and icon are entry25 and entry26.
 * The entry28 that follows is a title with no paired icon entry.
 */
internal val entry27: @Composable () -> Unit = {
        Text(stringResource(Res.string.ninth_option_subtitle))
}

internal val entry28: @Composable () -> Unit = {
        Text(stringResource(Res.string.tenth_option_title))
}

internal val entry29: @Composable () -> Unit = {
        Text(stringResource(Res.string.eleventh_option_title))
}

internal val entry30: @Composable () -> Unit = {
        IconComponent(
                        icon = Res.drawable.eleventh_option_icon,
                        contentDescription = null
                    )
}

internal val entry31: @Composable () -> Unit = {
        Text(stringResource(Res.string.twelfth_option_title))
}

internal val entry32: @Composable () -> Unit = {
        IconComponent(
                        icon = Res.drawable.twelfth_option_icon,
                        contentDescription = null
                    )
}

internal val entry33: @Composable () -> Unit = {
        Text(stringResource(Res.string.thirteenth_option_title))
}

internal val entry34: @Composable () -> Unit = {
        IconComponent(
                        icon = Res.drawable.thirteenth_option_icon,
                        contentDescription = null
                    )
}

/**
 * Unlike the other text entries, this passes a literal string straight to Text. It bypasses
 * stringResource and shows the same words whatever language the resources resolve to.
 */
internal val entry35: @Composable () -> Unit = {
        Text("Device Settings")
}

/**
 * Like the other Icon entries, this builds its painter with painterResource and leaves
 * contentDescription null, so the Device Settings text in entry35 is what describes the row.
 */
internal val entry36: @Composable () -> Unit = {
        Icon(
                        painter = painterResource(Res.drawable.device_settings_icon),
                        contentDescription = null
                    )
}

internal val entry37: @Composable () -> Unit = {
        Text(stringResource(Res.string.fourteenth_option_title))
}

internal val entry38: @Composable () -> Unit = {
        Icon(
                        painter = painterResource(Res.drawable.fourteenth_option_icon),
                        contentDescription = null
                    )
}

/**
 * This reads the LocalAppLocale composition local through current, taking the value from the
 * nearest enclosing provider or else the local's default. The read happens inside the lambda, so
 * the Text recomposes whenever a different value is provided above it. The value goes to Text
 * directly, so the local must hold a value Text accepts.
 */
internal val entry39: @Composable () -> Unit = {
        Text(LocalAppLocale.current)
}
}
