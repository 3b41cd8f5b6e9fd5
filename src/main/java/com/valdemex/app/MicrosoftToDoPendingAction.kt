/*
 * Marks which Microsoft To Do step, if any, is pending.
 */
package com.valdemex.app

internal enum class MicrosoftToDoPendingAction { None, LoadLists, SendTask }
