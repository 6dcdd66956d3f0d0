/*
 * Layout choices for a page's photos, with loadBook defaulting to GRID.
 */
package com.solvitix.photoalbumviewer.data

enum class PhotoDisplayMode { SINGLE, GRID, SPREAD }
