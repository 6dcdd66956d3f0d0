/*
 * Gives ViewPager2 a book-like page turn by setting camera distance, pivot, Y rotation and alpha
 * for each page from its offset, and hides pages more than one slot away. The page leaving to the
 * left pivots on its left edge, and the page entering from the right pivots on its right edge.
 * Both pages fade toward MIN_ALPHA as they move away from the center.
 */
package com.solvitix.photoalbumviewer.ui

import android.view.View
import androidx.viewpager2.widget.ViewPager2

/**
 * ページ送りアニメーション：
 * 平面を手前へ回転させながら、次のページが真後ろから立ち上がるように
 * “前に倒れてきて消えるように見える” 擬似ページめくり。
 */
class BookPageTransformer : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // Camera distance を dp 基準で調整（大きめにしてパースを強める）
        val scale = page.resources.displayMetrics.density
        page.cameraDistance = 24000f * scale

        // 視界外はアルファを0にして描かない
        if (position < -1f || position > 1f) {
            page.alpha = 0f
            return
        }

        if (position <= 0f) {
            // “出ていくページ”：左端を軸に前へ倒す（0 → -70°）
            page.pivotX = 0f
            page.pivotY = page.height / 2f
            page.rotationY = MAX_ROTATION_Y * position  // position は 0 → -1
            page.translationX = 0f
            // 少し透ける程度。あまり消しすぎない
            page.alpha = 1f + position * 0.45f // 1 → 0.55
        } else {
            // “入ってくるページ”：右端を軸に奥から寄ってくる（-70° → 0°）
            page.pivotX = page.width.toFloat()
            page.pivotY = page.height / 2f
            page.rotationY = -MAX_ROTATION_Y * position // position は 1 → 0
            // translationX is reset on both branches so no earlier offset stays on a view that
            // ViewPager2 reuses.
            page.translationX = 0f
            // Alpha trace: position 1 gives 0.55, 0.5 gives 0.775 and 0 gives 1, which mirrors the
            // outgoing page's fade from 1 to 0.55.
            page.alpha = MIN_ALPHA + (1f - position) * (1f - MIN_ALPHA)
        }
    }

    companion object {
        private const val MAX_ROTATION_Y = 70f   // 倒れ角（大きいほど深く倒れる）
        private const val MIN_ALPHA = 0.55f      // 入ってくるページの最小アルファ
    }
}
