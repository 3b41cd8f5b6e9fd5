package com.valdemex.app

/**
 * The screens the app can show, private to this file.
 */
private enum class AppScreen {
    Capture,
    DestinationActions,
    DestinationEdit,
    Settings
}
