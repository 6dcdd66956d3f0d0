/*
 * Text direction for a page title, with loadBook defaulting to HORIZONTAL.
 */
package com.solvitix.photoalbumviewer.data

enum class WritingDirection { HORIZONTAL, VERTICAL }
