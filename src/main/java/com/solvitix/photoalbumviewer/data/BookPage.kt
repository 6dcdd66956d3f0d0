/*
 * Describes one page's photos, layout, title styling, text and background.
 */
package com.solvitix.photoalbumviewer.data

data class BookPage(
    val photoPaths: List<String>,
    val displayPaths: List<String>,
    val displayMode: PhotoDisplayMode,
    val title: String,
    val titlePosition: TitlePosition,
    val titleWritingDirection: WritingDirection,
    val titleFont: TitleFont,
    val titleColor: String,
    val text: String,
    val backgroundColor: String,
    val backgroundPhotoPath: String?
)
