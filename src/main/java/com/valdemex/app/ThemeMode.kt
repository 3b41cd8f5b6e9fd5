package com.valdemex.app

/** Theme variant together with the value it is stored under. */
enum class ThemeMode(val storageValue: String) {
    /**
     * Keep each storageValue distinct so that a stored string maps back to exactly one entry.
     */
    PremiumDark("premium_dark"),
    LiteLight("lite_light"),
}
