package app.anim.arc

import android.graphics.PointF

// Geometry of the quarter-circle path CardAnimator moves a card along in arc mode.
class ArcPath {
    /**
     * The PointF fields are vals, updated in place and never replaced, so references to them stay
     * current.
     */
    val start = PointF()
    val end = PointF()
    val center = PointF()
    val tangentPoint = PointF()
    var points: Array<PointF> = arrayOf(PointF(), PointF())
    var angle = 0f
    var chord = 0f
    var baseAngle = 0f
    var radius = 0f
    var segment = 0f
    var tangentLength = 0f
    var arcAngle = 0f
    var startAngle = 0f
    var endAngle = 0f
    // Which of the two circle centres (one each side of the chord) the path uses
    var mode = 0
}
