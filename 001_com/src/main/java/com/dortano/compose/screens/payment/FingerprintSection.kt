package com.dortano.compose.screens.payment

import androidx.compose.runtime.Composable
import kotlinx.io.files.Path

// The desktop target shows no fingerprint UI.
@Composable fun FingerprintSection(fingerprint: Path?, saveFingerprint: (fingerprint: Path) -> Unit) {
}
