/*
 * Writes text into a Google Docs document and returns that document. The target comes from Compose
 * state read at call time. In New mode it creates a document with the stored new name; otherwise
 * it uses the stored id and name. The text is then inserted using the stored insert mode.
 */
package com.valdemex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class GoogleDocsCompletion(
    private val accessToken: String,
    private val documentText: String,
    private val googleDocsTargetMode: MutableState<GoogleDocsTargetMode>,
    private val googleDocsNewDocumentName: MutableState<String>,
    private val googleDocsDocumentId: MutableState<String>,
    private val googleDocsDocumentName: MutableState<String>,
    private val googleDocsInsertMode: MutableState<GoogleDocsInsertMode>
) : suspend (CoroutineScope) -> GoogleDocument {
    override suspend fun invoke(scope: CoroutineScope): GoogleDocument {
        // Any mode other than New goes to the existing-document branch, which builds the document
        // from state only.
        return if (googleDocsTargetMode.value == GoogleDocsTargetMode.New) {
            GoogleDocsDestinationSpec.createDocument(
                accessToken,
                googleDocsNewDocumentName.value
            )
        } else {
            GoogleDocument(
                googleDocsDocumentId.value,
                googleDocsDocumentName.value
            )
        }.also { document ->
            GoogleDocsDestinationSpec.insertText(
                accessToken,
                document.id,
                documentText,
                googleDocsInsertMode.value
            )
        }
    }
}
