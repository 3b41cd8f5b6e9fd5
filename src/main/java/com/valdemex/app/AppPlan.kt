package com.valdemex.app

/**
 * The two plan tiers, shared within the app module.
 */
internal enum class AppPlan {
    Free,
    Pro
}
