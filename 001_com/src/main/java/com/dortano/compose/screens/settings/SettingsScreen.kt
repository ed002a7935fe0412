/*
 * Renders the settings screen: a top bar above a preference list grouped into account, appearance,
 * people and devices sections, ending with a version row. SettingsScreen gets the preference store
 * and session manager from the view model and works out whether the device settings row may
 * appear. It then hands everything down through SettingsColumn into SettingsItems, which builds
 * the rows. Appearance and people rows read their values by collecting flows from the
 * PreferenceStore as Compose state. They write changes back by launching coroutines in the
 * screen's remembered scope, so a row shows a new value once the observed flow emits it.
 * Navigation rows just invoke the callbacks passed in.
 */
package com.dortano.compose.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.WideNavigationRailState
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import com.dortano.compose.components.AppTopBar
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.*
import com.dortano.compose.locale.Language
import com.dortano.compose.session.DeviceMode
import com.dortano.compose.session.EnrolledUser
import com.dortano.compose.session.localAccountSessionProvider as LocalSessionViewModel
import com.dortano.compose.theme.ThemeContrast
import com.dortano.compose.theme.ThemeMode
import com.dortano.compose.util.Defaults
import com.dortano.compose.util.LocalAccount
import com.dortano.core.model.Profile
import com.dortano.core.network.scale.ScaleAvailability
import com.dortano.core.preferences.PreferenceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.zhanghai.compose.preference.ListPreference
import me.zhanghai.compose.preference.Preference
import me.zhanghai.compose.preference.PreferenceCategory
import me.zhanghai.compose.preference.ProvidePreferenceTheme
import me.zhanghai.compose.preference.SwitchPreference
import org.jetbrains.compose.resources.stringResource

/**
 * Entry composable. Navigation callbacks are forwarded untouched. navigateToDeviceSettings
 * defaults to null, and a null value hides the device settings row even for an admin. railState
 * and suiteType only feed AppTopBar.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    currentUser: Profile?,
    navigateToAccountSettings: () -> Unit,
    navigateToUserList: () -> Unit,
    navigateToMyProfile: () -> Unit,
    navigateToLocationList: () -> Unit,
    navigateToCommodityList: () -> Unit,
    navigateToCategoryList: () -> Unit,
    navigateToQuickWordSettings: () -> Unit,
    navigateToCameraSettings: () -> Unit,
    navigateToScaleSettings: () -> Unit,
    navigateToPrinterSettings: () -> Unit,
    navigateToTillStations: () -> Unit,
    navigateToDeviceSettings: (() -> Unit)? = null,
    railState: WideNavigationRailState,
    suiteType: NavigationSuiteType,
) {
    // The scope belongs to this composition, so a preference write launched from it is cancelled
    // if the screen leaves composition before the write finishes.
    val scope = rememberCoroutineScope()
    val prefs = viewModel.encodedKeyStore
    val sessionManager = viewModel.sessionManager

    // Collected with an initial null, so deviceMode is null until the flow first emits. During
    // that window the fallback admin check below evaluates to false.
    val deviceMode = sessionManager.deviceModeFlow().collectAsState(initial = null).value

    // Determine if current user is ADMIN
    val sessionViewModel = LocalSessionViewModel.current
    // When a session provider is present in the composition, admin status comes from its enrolled
    // user. Without one, single-user device mode counts as admin. Example: with no provider and
    // deviceMode SINGLE_USER the result is true. With a provider whose enrolled user is null,
    // null?.isAdmin == true is false.
    val isAdmin = if (sessionViewModel != null) {
        sessionViewModel.enrolledUserState.collectAsState().readCurrentUserValue()?.isAdmin == true
    } else {
        deviceMode == DeviceMode.SINGLE_USER
    }

    // All three conditions must hold, so a null device callback, a non-admin user or a locked
    // device each hides the device settings row.
    val showDeviceSettings = navigateToDeviceSettings != null
        && isAdmin
        && !sessionManager.isDeviceSettingsLocked()

    // cashDrawerEnabled comes from the composition-local account context and is passed, with
    // currentUser, to buildBusinessSettings, which picks the account-section rows.
    val accountContext = LocalAccount.current
    val cashDrawerEnabled = accountContext.cashDrawerEnabled

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppTopBar(
            title = stringResource(Res.string.settings),
            railState = railState,
            suiteType = suiteType
        )
        // The library's preference composables read their styling from ProvidePreferenceTheme, so
        // every row has to be emitted inside this block.
        ProvidePreferenceTheme {
            SettingsColumn(
                currentUser = currentUser,
                cashDrawerEnabled = cashDrawerEnabled,
                prefs = prefs,
                scope = scope,
                printer = navigateToPrinterSettings,
                scale = navigateToScaleSettings,
                camera = navigateToCameraSettings,
                showDeviceSettings = showDeviceSettings,
                device = navigateToDeviceSettings,
                account = navigateToAccountSettings,
                users = navigateToUserList,
                myProfile = navigateToMyProfile,
                locations = navigateToLocationList,
                commodities = navigateToCommodityList,
                categories = navigateToCategoryList,
                quickWords = navigateToQuickWordSettings,
                tillStations = navigateToTillStations
            )
        }
    }
}

/**
 * Each of these helpers just returns State.value. Reading it inside a composable subscribes that
 * composable to recomposition when the state changes.
 */
private fun State<String?>.readThemeModeValue(): String? = this.value

private fun State<String?>.readThemeContrastValue(): String? = this.value

private fun State<String?>.readLanguageValue(): String? = this.value

private fun State<Boolean?>.readAutoPictureValue(): Boolean? = this.value

private fun State<Boolean?>.readCashierSignatureFlowValue(): Boolean? = this.value

private fun State<EnrolledUser?>.readCurrentUserValue(): EnrolledUser? = this.value

/**
 * Each save launches a write and returns at once, without waiting for it. The key string must
 * match the key observed in SettingsItems, here "theme_mode", or the row would never show the
 * saved value.
 */
private fun saveThemeMode(scope: CoroutineScope, prefs: PreferenceStore, value: String) {
    scope.launch { prefs.setString("theme_mode", value) }
}

private fun saveThemeContrast(scope: CoroutineScope, prefs: PreferenceStore, value: String) {
    scope.launch { prefs.setString("theme_contrast", value) }
}

private fun saveLanguage(scope: CoroutineScope, prefs: PreferenceStore, value: String) {
    scope.launch { prefs.setString("language", value) }
}

private fun saveAutoPicture(scope: CoroutineScope, prefs: PreferenceStore, value: Boolean) {
    scope.launch { prefs.setBoolean("auto_picture", value) }
}

private fun saveCashierSignatureFlow(scope: CoroutineScope, prefs: PreferenceStore, value: Boolean) {
    scope.launch { prefs.setBoolean("cashier_signature_flow", value) }
}

/**
 * Finds the ThemeMode whose lowercased name equals the stored string. A null or unmatched value,
 * or any entry other than LIGHT and DARK, shows the auto label. Example: "dark" matches DARK and
 * shows theme_dark, while "DARK" matches nothing and shows theme_auto.
 */
@Composable
private fun ThemeModeLabel(state: State<String?>) {
    val current = state.readThemeModeValue()
    Text(
        text = when (ThemeMode.entries.find { it.name.lowercase() == current }) {
            ThemeMode.LIGHT -> stringResource(Res.string.theme_light)
            ThemeMode.DARK -> stringResource(Res.string.theme_dark)
            else -> stringResource(Res.string.theme_auto)
        }
    )
}

/**
 * Supplies the text for each option in the list picker. The value is compared against lowercased
 * enum names, and anything else reads "Auto". These texts are fixed strings, while the summary
 * label uses string resources.
 */
@Composable
private fun formatThemeMode(value: String): AnnotatedString =
    AnnotatedString(
        text = when (value) {
            ThemeMode.LIGHT.name.lowercase() -> "Light"
            ThemeMode.DARK.name.lowercase() -> "Dark"
            else -> "Auto"
        }
    )

/**
 * Same lookup as ThemeModeLabel, applied to ThemeContrast. A null or unmatched value shows the
 * standard label.
 */
@Composable
private fun ThemeContrastLabel(state: State<String?>) {
    val current = state.readThemeContrastValue()
    Text(
        text = when (ThemeContrast.entries.find { it.name.lowercase() == current }) {
            ThemeContrast.MEDIUM -> stringResource(Res.string.theme_contrast_medium)
            ThemeContrast.HIGH -> stringResource(Res.string.theme_contrast_high)
            else -> stringResource(Res.string.theme_contrast_standard)
        }
    )
}

/**
 * Option text for the contrast picker. Anything other than the lowercased MEDIUM or HIGH names
 * reads "Standard".
 */
@Composable
private fun formatThemeContrast(value: String): AnnotatedString =
    AnnotatedString(
        text = when (value) {
            ThemeContrast.MEDIUM.name.lowercase() -> "Medium"
            ThemeContrast.HIGH.name.lowercase() -> "High"
            else -> "Standard"
        }
    )

/**
 * Same lookup, applied to Language. A null, unmatched or other entry shows the system-language
 * label.
 */
@Composable
private fun LanguageLabel(state: State<String?>) {
    val current = state.readLanguageValue()
    Text(
        text = when (Language.entries.find { it.name.lowercase() == current }) {
            Language.ENGLISH -> stringResource(Res.string.language_english)
            Language.SPANISH -> stringResource(Res.string.language_spanish)
            else -> stringResource(Res.string.language_system)
        }
    )
}

/**
 * Option text for the language picker. Anything other than the lowercased ENGLISH or SPANISH names
 * reads "System default".
 */
@Composable
private fun formatLanguage(value: String): AnnotatedString =
    AnnotatedString(
        text = when (value) {
            Language.ENGLISH.name.lowercase() -> "English"
            Language.SPANISH.name.lowercase() -> "Spanish"
            else -> "System default"
        }
    )

/**
 * Only wraps SettingsItems in a SpacedColumn, passing every argument through.
 */
@Composable
private fun SettingsColumn(
    currentUser: Profile?,
    cashDrawerEnabled: Boolean,
    prefs: PreferenceStore,
    scope: CoroutineScope,
    printer: () -> Unit,
    scale: () -> Unit,
    camera: () -> Unit,
    showDeviceSettings: Boolean,
    device: (() -> Unit)?,
    account: () -> Unit,
    users: () -> Unit,
    myProfile: () -> Unit,
    locations: () -> Unit,
    commodities: () -> Unit,
    categories: () -> Unit,
    quickWords: () -> Unit,
    tillStations: () -> Unit
) {
    SpacedColumn {
        // Arguments are passed by position, and many share the type () -> Unit. Reordering
        // parameters here or in SettingsItems without the other would silently wire the wrong
        // screen to a row.
        SettingsItems(
            currentUser,
            cashDrawerEnabled,
            prefs,
            scope,
            printer,
            scale,
            camera,
            showDeviceSettings,
            device,
            account,
            users,
            myProfile,
            locations,
            commodities,
            categories,
            quickWords,
            tillStations
        )
    }
}

/**
 * Declared on ColumnScope so its rows are emitted straight into the enclosing SpacedColumn.
 * Sections come out in a fixed order: account, appearance, people, devices, platform rows, then
 * version.
 */
@Composable
private fun ColumnScope.SettingsItems(
    currentUser: Profile?,
    cashDrawerEnabled: Boolean,
    prefs: PreferenceStore,
    scope: CoroutineScope,
    printer: () -> Unit,
    scale: () -> Unit,
    camera: () -> Unit,
    showDeviceSettings: Boolean,
    device: (() -> Unit)?,
    account: () -> Unit,
    users: () -> Unit,
    myProfile: () -> Unit,
    locations: () -> Unit,
    commodities: () -> Unit,
    categories: () -> Unit,
    quickWords: () -> Unit,
    tillStations: () -> Unit
) {
    PreferenceCategory(title = { Text(text = stringResource(Res.string.account)) })
    // The account rows are whatever buildBusinessSettings returns, in its order. The when maps
    // each BusinessSetting to one row and its callback.
    for (setting in buildBusinessSettings(currentUser, cashDrawerEnabled)) {
        when (setting) {
            BusinessSetting.ACCOUNT -> Preference(
                title = { Text(text = stringResource(Res.string.manage_your_account)) },
                icon = { Icon(Icons.Default.AccountCircle, contentDescription = null) },
                onClick = account
            )

            BusinessSetting.USERS -> Preference(
                title = { Text(text = stringResource(Res.string.user_list)) },
                icon = { Icon(Icons.Default.AccountBox, contentDescription = null) },
                onClick = users
            )

            // With no current user, the profile row stays visible but is disabled.
            BusinessSetting.MY_PROFILE -> Preference(
                title = { Text(text = stringResource(Res.string.my_profile)) },
                icon = { Icon(Icons.Default.Person, contentDescription = null) },
                onClick = myProfile,
                enabled = currentUser != null
            )

            BusinessSetting.LOCATIONS -> Preference(
                title = { Text(text = stringResource(Res.string.location_list)) },
                icon = { Icon(Icons.Default.LocationOn, contentDescription = null) },
                onClick = locations
            )

            BusinessSetting.COMMODITIES -> Preference(
                title = { Text(text = stringResource(Res.string.commodity_list)) },
                icon = { Icon(Icons.Default.ShoppingCart, contentDescription = null) },
                onClick = commodities
            )

            BusinessSetting.CATEGORIES -> Preference(
                title = { Text(text = stringResource(Res.string.category_list)) },
                icon = { Icon(Icons.Default.Menu, contentDescription = null) },
                onClick = categories
            )

            BusinessSetting.QUICK_WORDS -> Preference(
                title = { Text(text = stringResource(Res.string.quick_words)) },
                icon = { Icon(Icons.Default.Edit, contentDescription = null) },
                onClick = quickWords
            )

            BusinessSetting.TILL_STATIONS -> Preference(
                title = { Text(text = stringResource(Res.string.till_stations)) },
                icon = { Icon(Icons.Default.Home, contentDescription = null) },
                onClick = tillStations
            )
        }
    }

    PreferenceCategory(title = { Text(text = stringResource(Res.string.appearance)) })
    // The option values are lowercased enum names. The labels compare against this same form, and
    // this is the form saved under "theme_mode".
    val themeModeValues = ThemeMode.entries.map { it.name.lowercase() }
    // Collected with an initial null, so the row falls back to "auto" until the store emits, and
    // keeps that fallback if nothing is stored.
    val themeModeState = prefs.observeString("theme_mode").collectAsState(null)
    val themeModeValue = themeModeState.readThemeModeValue() ?: "auto".lowercase()
    // Keyed on scope and prefs, so the same callback instance survives recomposition and is
    // rebuilt only if either changes.
    val themeModeOnChange = remember(scope, prefs) {
        { value: String -> saveThemeMode(scope, prefs, value) }
    }
    ListPreference(
        value = themeModeValue,
        values = themeModeValues,
        onValueChange = themeModeOnChange,
        title = { Text(text = stringResource(Res.string.theme_mode)) },
        valueToText = { value -> formatThemeMode(value) },
        summary = {
            ThemeModeLabel(state = themeModeState)
        }
    )

    // Same pattern as theme mode, using the "theme_contrast" key, with "standard" as the fallback
    // while nothing is stored.
    val contrastValues = ThemeContrast.entries.map { it.name.lowercase() }
    val contrastState = prefs.observeString("theme_contrast").collectAsState(null)
    val contrastValue = contrastState.readThemeContrastValue() ?: "standard".lowercase()
    val contrastOnChange = remember(scope, prefs) {
        { value: String -> saveThemeContrast(scope, prefs, value) }
    }
    ListPreference(
        value = contrastValue,
        values = contrastValues,
        onValueChange = contrastOnChange,
        title = { Text(text = stringResource(Res.string.theme_contrast)) },
        valueToText = { value -> formatThemeContrast(value) },
        summary = { ThemeContrastLabel(state = contrastState) }
    )

    // Same pattern, using the "language" key, with "system" as the fallback while nothing is
    // stored.
    val localeValues = Language.entries.map { it.name.lowercase() }
    val languageState = prefs.observeString("language").collectAsState(null)
    val languageValue = languageState.readLanguageValue() ?: "system".lowercase()
    val languageOnChange = remember(scope, prefs) {
        { value: String -> saveLanguage(scope, prefs, value) }
    }
    ListPreference(
        value = languageValue,
        values = localeValues,
        onValueChange = languageOnChange,
        title = { Text(text = stringResource(Res.string.language)) },
        valueToText = { value -> formatLanguage(value) },
        summary = { LanguageLabel(state = languageState) }
    )

    PreferenceCategory(title = { Text(text = stringResource(Res.string.people)) })
    // The switch shows off until the store emits, and stays off when no value is stored.
    val autoPictureState = prefs.observeBoolean("auto_picture")
    val autoPictureChecked = autoPictureState.collectAsState(null).readAutoPictureValue() ?: false
    val autoPictureOnChange = remember(scope, prefs) {
        { value: Boolean -> saveAutoPicture(scope, prefs, value) }
    }
    SwitchPreference(
        value = autoPictureChecked,
        onValueChange = autoPictureOnChange,
        title = { Text(text = stringResource(Res.string.auto_take_picture)) },
        icon = { Icon(Icons.Default.Face, contentDescription = null) }
    )

    val signatureFlowState = prefs.observeBoolean("cashier_signature_flow")
    // A missing value falls back to Defaults.CASHIER_SIGNATURE_ENABLED rather than false, so the
    // switch reflects that default until the user picks a value.
    val signatureFlowChecked = signatureFlowState.collectAsState(null)
        .readCashierSignatureFlowValue() ?: Defaults.CASHIER_SIGNATURE_ENABLED
    val signatureFlowOnChange = remember(scope, prefs) {
        { value: Boolean -> saveCashierSignatureFlow(scope, prefs, value) }
    }
    SwitchPreference(
        value = signatureFlowChecked,
        onValueChange = signatureFlowOnChange,
        title = { Text(text = stringResource(Res.string.cashier_signature_flow)) },
        icon = { Icon(Icons.Default.Create, contentDescription = null) },
        summary = { Text(text = stringResource(Res.string.cashier_signature_flow_description)) }
    )

    PreferenceCategory(title = { Text(text = stringResource(Res.string.devices)) })
    Preference(
        title = { Text(text = stringResource(Res.string.printer_settings)) },
        icon = { Icon(Icons.Default.Settings, contentDescription = null) },
        onClick = printer
    )
    // The scale row is emitted only when ScaleAvailability.isSupported() returns true. Otherwise
    // it is left out entirely rather than disabled.
    if (ScaleAvailability.isSupported()) Preference(
        title = { Text(text = stringResource(Res.string.scale_settings)) },
        icon = { Icon(Icons.Default.Build, contentDescription = null) },
        onClick = scale
    )
    Preference(
        title = { Text(text = stringResource(Res.string.camera_settings)) },
        icon = { Icon(Icons.Default.Search, contentDescription = null) },
        onClick = camera
    )
    // Shown only when showDeviceSettings is true, and that flag can only be true when the device
    // callback was non-null.
    if (showDeviceSettings) Preference(
        title = { Text(text = stringResource(Res.string.device_scale_settings)) },
        icon = { Icon(Icons.Default.Phone, contentDescription = null) },
        onClick = device
    )
    // PlatformSettings gets the same store, and its rows appear between the devices rows and the
    // version row.
    PlatformSettings(prefs)

    // This row has no click action. It only displays the app version followed by the build number
    // in parentheses.
    Preference(
        title = { Text(text = stringResource(Res.string.version)) },
        icon = { Icon(Icons.Default.Info, contentDescription = null) },
        summary = {
            Text(
                text = "${RuntimePlatform.appVersion} (${RuntimePlatform.appBuildNumber})"
            )
        }
    )
}
