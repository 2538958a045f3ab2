package com.dalnetec.isptv.ui.theme

import androidx.compose.runtime.compositionLocalOf
import com.dalnetec.isptv.data.panel.BrandingConfig

/** The panel's branding, null until it has loaded. */
val LocalBranding = compositionLocalOf<BrandingConfig?> { null }
