/*
 * Grades concentration into four levels, each carrying a display title.
 */
package com.velsalin.android.model

enum class ConcentrationLevel(val title: String) {
    UNAVAILABLE("数据不完整"),
    BALANCED("集中度尚可"),
    ELEVATED("集中度偏高"),
    HIGH("集中度较高");
}
