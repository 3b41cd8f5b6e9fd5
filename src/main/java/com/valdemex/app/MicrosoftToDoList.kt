/*
 * Holds one Microsoft To Do list's id and display name.
 */
package com.valdemex.app

data class MicrosoftToDoList(val id: String, val displayName: String)
