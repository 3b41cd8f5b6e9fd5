package com.valdemex.app

private val taskKeywords = setOf("todo", "task", "remind", "call", "email", "finish", "schedule", "deadline", "pay")
private val shoppingKeywords = setOf("buy", "shop", "shopping", "groceries", "milk", "bread", "eggs", "store")

/**
 * Counts task and shopping keywords; the category with more wins, a text with none is an IdeaNote.
 * Confidence is the winner's share of the keywords found, and a tie is uncertain.
 */
internal fun classifyCapture(text: String): ClassificationResult {
    val words = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
    val taskHits = words.count { it in taskKeywords }
    val shoppingHits = words.count { it in shoppingKeywords }
    if (taskHits + shoppingHits == 0) return ClassificationResult(CaptureCategory.IdeaNote, 0.6f, uncertain = false)
    val category = if (shoppingHits > taskHits) CaptureCategory.Shopping else CaptureCategory.Task
    val confidence = maxOf(taskHits, shoppingHits).toFloat() / (taskHits + shoppingHits)
    return ClassificationResult(category, confidence, uncertain = confidence < 0.6f)
}
