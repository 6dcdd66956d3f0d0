/*
 * Placement choices for a page title, with loadBook defaulting to TOP.
 */
package com.solvitix.photoalbumviewer.data

enum class TitlePosition { TOP, BOTTOM, CENTER, LEFT, RIGHT }
