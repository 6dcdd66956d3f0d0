/*
 * Keeps a book's id, title and import time without its pages.
 */
package com.solvitix.photoalbumviewer.data

data class BookIndexEntry(
    val id: String,
    val title: String,
    val importedAt: Long
)
