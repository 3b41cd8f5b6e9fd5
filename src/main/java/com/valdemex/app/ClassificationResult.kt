/*
 * Pairs a chosen category with its confidence and an uncertainty flag.
 */
package com.valdemex.app

internal data class ClassificationResult(
    val category: CaptureCategory,
    val confidence: Float,
    val uncertain: Boolean
)
