/*
 * Moves, resizes and reshapes a CardView as an animation progress runs from 0 to 1. It either
 * interpolates each property in a straight line or moves the card along a circular arc between two
 * points. Start values default to the card's current size, position, corner radius and elevation,
 * read when the object is built. End values default to -1, and any negative end value leaves that
 * property untouched. createAnimator builds a ValueAnimator whose every frame goes through
 * applyProgress, which can also be called directly to set a pose.
 */
package app.anim

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.graphics.PointF
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.cardview.widget.CardView
import app.anim.arc.ArcPath
import app.crypto.sinDegrees
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt

open class CardAnimator(
    private val card: CardView,
    private val startWidth: Float = card.width.toFloat(),
    private val endWidth: Float = -1f,
    private val startHeight: Float = card.height.toFloat(),
    private val endHeight: Float = -1f,
    private val startX: Float = card.x,
    private val startY: Float = card.y,
    private val endX: Float = -1f,
    private val endY: Float = -1f,
    private val startRadius: Float = card.radius,
    private val endRadius: Float = -1f,
    private val startElevation: Float = card.elevation,
    private val endElevation: Float = -1f,
    private val arc: Boolean = false,
    private val duration: Long = 300L,
    private val interpolator: TimeInterpolator = AccelerateDecelerateInterpolator()
) {
    /**
     * Last value given to applyProgress; every interpolation in that call reads this field rather
     * than the argument.
     */
    private var progress = 0f

    /**
     * Forward runs progress from 0 to 1 and backward from 1 to 0, so reversing replays the same
     * poses in the opposite order. Each frame applies the pose first and then passes the same
     * progress to the optional listener.
     */
    fun createAnimator(
        forward: Boolean = true,
        listener: ((Float) -> Unit)? = null
    ): ValueAnimator = (if (forward) {
        ValueAnimator.ofFloat(0f, 1f)
    } else {
        ValueAnimator.ofFloat(1f, 0f)
    }).apply {
        addUpdateListener {
            val prog = it.animatedValue as Float
            applyProgress(prog)
            listener?.invoke(prog)
        }
        // The qualified names are needed because inside apply the bare names would resolve to the
        // ValueAnimator's own duration and interpolator.
        setDuration(this@CardAnimator.duration)
        interpolator = this@CardAnimator.interpolator
    }

    fun applyProgress(prog: Float) {
        progress = prog

        // Arc mode changes only x and y, and it rebuilds the arc geometry from the start and end
        // points on every call. Width and height are left alone here, while radius and elevation
        // below apply in both modes.
        if (arc) {
            val arcPath = ArcPath().apply {
                start.set(startX, startY)
                end.set(endX, endY)
                angle = 90f
            }

            // region Common

            with(arcPath) {
                //set default points
                mode = 1
                // mode is fixed at 1 just above, so the arc centre used for the final position is
                // points[1]. Both slots are reset on every call.
                points.indices.forEach {
                    points[it] = PointF()
                }

                //calculate params
                chord = sqrt(
                    (start.x - end.x).toDouble().pow(2) +
                            (start.y - end.y).toDouble().pow(2)
                ).toFloat()

                // With angle set to 90 this gives 45, the base angle of the isosceles triangle
                // formed by the chord and two radii.
                baseAngle = (180 - angle) / 2

                // radius and segment are derived from the chord through sinDegrees of the apex and
                // base angles. segment is the distance from the chord's midpoint to each candidate
                // centre.
                radius = chord / sinDegrees(angle.toDouble()) * sinDegrees(baseAngle.toDouble())
                segment = radius * sinDegrees(baseAngle.toDouble())

                //calculate center coordinate
                with(center) {
                    val halfChord = chord / 2
                    // halfChord times (end - start) / chord reduces to half the difference, so
                    // center is the chord midpoint. For start (0, 0) and end (200, 0), chord is
                    // 200 and center is (100, 0).
                    x =
                        start.x + halfChord * (end.x - start.x) / chord
                    y =
                        start.y + halfChord * (end.y - start.y) / chord
                }

                //calculate state1/state2 coordinate
                if (start.y > end.y || start.y == end.y) {
                    // The two candidate centres lie on the perpendicular through the midpoint,
                    // segment away on either side. When start.y >= end.y the pair is stored in
                    // this order, and otherwise the order is swapped, which decides which side
                    // points[1] falls on.
                    points[0] = PointF().apply {
                        x = center.x + segment * (end.y - start.y) / chord
                        y = center.y - segment * (end.x - start.x) / chord
                    }
                    points[1] = PointF().apply {
                        x = center.x - segment * (end.y - start.y) / chord
                        y = center.y + segment * (end.x - start.x) / chord
                    }
                } else {
                    points[0] = PointF().apply {
                        x = center.x - segment * (end.y - start.y) / chord
                        y = center.y + segment * (end.x - start.x) / chord
                    }
                    points[1] = PointF().apply {
                        x = center.x + segment * (end.y - start.y) / chord
                        y = center.y - segment * (end.x - start.x) / chord
                    }
                }

                // Calculate the tangent point coordinate
                when (mode) {
                    0 -> tangentPoint.apply {
                        x = points[0].x + radius
                        y = points[0].y
                    }
                    // In mode 1 the tangent point lies on the circle at the same height as
                    // points[1], one radius to its left.
                    1 -> tangentPoint.apply {
                        x = points[1].x - radius
                        y = points[1].y
                    }
                }

                // This is the straight distance from start to the tangent point, used as a chord
                // of the same circle.
                tangentLength = sqrt(
                    (tangentPoint.x - start.x).toDouble()
                        .pow(2) + (tangentPoint.y - start.y).toDouble().pow(2)
                ).toFloat()

                // Applies the law of cosines to a triangle whose two sides both equal radius: cos
                // = (2r² - d²) / 2r². The result is the angle at the centre between start and the
                // tangent point, converted to degrees.
                arcAngle = Math.toDegrees(
                    acos(
                        (radius.toDouble()
                            .pow(2) * 2 - tangentLength.toDouble().pow(2)) / (radius.toDouble()
                            .pow(2) * 2)
                    )
                ).toFloat()

            }

            // endregion

            // region State-depending

            when (arcPath.mode) {
                // Mode 0 measures from the rightmost point of the circle and mirrors the mode 1
                // rules around 0 degrees.
                0 -> {
                    if (arcPath.start.y <= arcPath.tangentPoint.y) {
                        val endY = arcPath.end.y

                        with(arcPath) {

                            startAngle = arcAngle + 0f
                            endAngle =
                                if (start.y > endY) {
                                    startAngle + angle
                                } else if (start.y == endY && start.x > end.x) {
                                    startAngle + angle
                                } else {
                                    startAngle - angle
                                }
                        }
                    } else if (arcPath.start.y >= arcPath.tangentPoint.y) {
                        val endY = arcPath.end.y
                        with(arcPath) {


                            startAngle = 0f - arcAngle
                            endAngle =

                                if (start.y < endY) {
                                    startAngle - angle
                                } else if (start.y == endY && start.x > end.x) {
                                    startAngle - angle
                                } else {
                                    startAngle + angle
                                }
                        }
                    }
                }
                // Screen y grows downward, so a start above the tangent point sits at 180 -
                // arcAngle and a start below it sits at 180 + arcAngle. If start.y equals the
                // tangent point's y, the first branch wins. endAngle then adds or subtracts the 90
                // degree sweep by comparing start.y with end.y, and x breaks a tie on y.
                1 -> {
                    if (arcPath.start.y <= arcPath.tangentPoint.y) {
                        val endY = arcPath.end.y
                        with(arcPath) {

                            startAngle = 180f - arcAngle
                            endAngle =
                                if (start.y > endY) {
                                    startAngle - angle
                                } else if (start.y == endY && start.x < end.x) {
                                    startAngle - angle
                                } else {
                                    startAngle + angle
                                }
                        }
                    } else if (arcPath.start.y >= arcPath.tangentPoint.y) {


                        val endY = arcPath.end.y
                        with(arcPath) {

                            startAngle = 180f + arcAngle
                            endAngle =
                                if (start.y < endY) {
                                    startAngle + angle
                                } else if (start.y == endY && start.x < end.x) {
                                    startAngle + angle
                                } else {
                                    startAngle - angle
                                }
                        }
                    }
                }
            }

            // endregion

            val currentAngle = (arcPath.endAngle - arcPath.startAngle) * progress + arcPath.startAngle


            // The angle moves linearly from startAngle to endAngle with progress. The card's
            // top-left corner is placed at the centre plus radius times cos, and the sine term is
            // subtracted from y because screen y points down.
            card.x = arcPath.points[arcPath.mode].x +
                    arcPath.radius *
                    cos(Math.toRadians(currentAngle.toDouble())).toFloat()
            card.y = arcPath.points[arcPath.mode].y - arcPath.radius *
                    sinDegrees(currentAngle.toDouble())
        } else {
            // Width and height change through layout params and are truncated to whole pixels.
            // They take effect only after requestLayout, which is issued once below if either one
            // changed.
            if (endWidth >= 0) {
                card.layoutParams.width = lerp(startWidth, endWidth, progress).toInt()
            }
            if (endHeight >= 0) {
                card.layoutParams.height = lerp(startHeight, endHeight, progress).toInt()
            }
            if (endWidth >= 0 || endHeight >= 0) {
                card.requestLayout()
            }
            if (endX >= 0) {
                card.x = lerp(startX, endX, progress)
            }
            if (endY >= 0) {
                card.y = lerp(startY, endY, progress)
            }
        }

        // Corner radius and elevation follow the same rule, where a negative end value means skip,
        // in both arc and straight-line modes.
        if (endRadius >= 0) {
            card.radius = lerp(startRadius, endRadius, progress)
        }

        if (endElevation >= 0) {
            card.cardElevation = lerp(startElevation, endElevation, progress)
        }
    }

    /**
     * Linear interpolation, for example lerp(100, 300, 0.25) = 200 * 0.25 + 100 = 150. A progress
     * outside 0 to 1 extrapolates past the ends.
     */
    private fun lerp(start: Float, end: Float, prog: Float) =
        (end - start) * prog + start
}
