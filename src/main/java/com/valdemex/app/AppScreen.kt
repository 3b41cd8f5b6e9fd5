package com.valdemex.app

/**
 * The screens the app can show, shared within the app module.
 */
internal enum class AppScreen {
    Capture,
    DestinationActions,
    DestinationEdit,
    Settings
}
