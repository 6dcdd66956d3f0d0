/*
 * Font choices for a page title, with loadBook defaulting to DEFAULT.
 */
package com.solvitix.photoalbumviewer.data

enum class TitleFont { DEFAULT, SERIF, SANS_SERIF, MONOSPACE }
