/*
 * Models an imported book and its cover photos.
 */
package com.solvitix.photoalbumviewer.data

data class Book(
    val id: String,
    val title: String,
    val folder: String,
    val pages: List<BookPage>,
    val importedAt: Long
)

/**
 * Takes display paths, else photo paths, per page; repeats are dropped before limit applies.
 */
fun Book.coverPhotoPaths(limit: Int = 5): List<String> =
    pages
        .asSequence()
        .flatMap { page -> page.displayPaths.ifEmpty { page.photoPaths }.asSequence() }
        .distinct()
        .take(limit)
        .toList()
