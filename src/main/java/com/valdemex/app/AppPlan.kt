package com.valdemex.app

/**
 * The two plan tiers, private to this file.
 */
private enum class AppPlan {
    Free,
    Pro
}
