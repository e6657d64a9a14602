package com.syvonix.lib.applet.canvas.path

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.sin
import kotlin.math.tan

/**
 * {@link Path} with additional functionality for calculating rounded corners.
 *
 * Rounded corners are implemented with arcs. Straight edges join the arcs. The arc is part of a
 * circle to which both straight edges are tangents, so the junction of straight edge to arc
 * continues the curve smoothly.
 *
 * The center of the circle lies on the bisector of the two edges meeting at the corner, at a
 * distance of radius / sin(half angle) from the corner. The tangent points, where the straight
 * edges join the arc, lie on the edges at a distance of radius / tan(half angle) from the corner.
 */
class RoundedPath : Path() {

    /**
     * Alternating directions lets a rectangle nested inside one of the other direction stay
     * unfilled under the default winding fill type.
     */
    companion object {
        private val DIRECTIONS = arrayOf(Path.Direction.CW, Path.Direction.CCW)
    }

    /** Calculator for the arc parameters */
    private val arcCalculator = ArcCalculator(this)

    /** Last point where the path ends */
    private val lastPoint = PointF()

    /** Index of array {DIRECTIONS}, to be used in a cyclic manner */
    private var directionIndex = 0

    /**
     * Adds a round corner to the current path.
     *
     * It defines an arc tangent to both the current position and the corner. And hence, the
     * corner stated here will not be part of the path.
     *
     * @param cornerX Corner position - x-axis
     * @param cornerY Corner position - y-axis
     * @param nextX   The position of next anchor point - x-axis
     * @param nextY   The position of next anchor point - y-axis
     * @param radius  The radius of the rounded corner
     */
    fun addRoundCorner(cornerX: Float, cornerY: Float, nextX: Float, nextY: Float, radius: Float) {
        // Calculate the arc parameters to join the lines
        arcCalculator.computeArc(cornerX, cornerY, nextX, nextY, radius)

        // Add a line to the start of the arc
        lineTo(arcCalculator.startTangent.x, arcCalculator.startTangent.y)

        // forceMoveTo is false, so the arc joins the line just drawn to the start tangent. arcTo
        // is not overridden, so lastPoint is set by hand below.
        arcTo(
            arcCalculator.arcBounds,
            arcCalculator.startAngle,
            arcCalculator.sweepAngle,
            false
        )

        // Update the last point of current path
        lastPoint.set(arcCalculator.endTangent)
    }

    /**
     * Adds a rectangle contour to the path.
     *
     * This function behaves like {@link #addRect(RectF, Direction)}.
     * But, instead of choosing the direction to be used, a cyclic manner is used to cycle through
     * clock-wise and CCW directions, so the direction alternates between calls.
     *
     * @param rectF The rectangle to be added to the path
     */
    fun addRectCycled(rectF: RectF) {
        // The first call after construction, reset() or close() is clockwise, the second
        // counter-clockwise, and so on.
        addRect(rectF, DIRECTIONS[directionIndex])
        directionIndex = (directionIndex + 1) % DIRECTIONS.size
    }

    /**
     * The direction cycle restarts with each new path, so the next addRectCycled is clockwise
     * again.
     */
    override fun reset() {
        super.reset()
        directionIndex = 0
    }

    /**
     * The direction cycle restarts after a contour is closed.
     */
    override fun close() {
        super.close()
        directionIndex = 0
    }

    /**
     * These overrides keep lastPoint in step with the path, since computeArc starts the arc from
     * it. Only these calls and addRoundCorner update it.
     */
    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        lastPoint.set(x, y)
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        lastPoint.set(x, y)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        lastPoint.set(x2, y2)
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        lastPoint.set(x3, y3)
    }


    /**
     * All fields are reused across calls, so each computeArc overwrites the results read from the
     * previous call.
     */
    class ArcCalculator(private val path: RoundedPath) {

        /** Starting angle for arc, in degrees.Angle is in degrees from the x-axis */
        var startAngle: Float = 0f
            private set

        /** Arc sweep angle, in degrees */
        var sweepAngle: Float = 0f
            private set

        /** Point on current path preceding the corner */
        private val pathPoint = PointF()

        /** Corner point of interest */
        private val cornerPoint = PointF()

        /** Anchor point of interest */
        private val nextPoint = PointF()

        /** Center of the arc */
        private val arcCenter = PointF()

        /** Start of the arc, where the tangent meets. */
        val startTangent = PointF()

        /** End of the arc, where the tangent meets. */
        val endTangent = PointF()

        /** Vector from the corner point {@link #cornerPoint} to the point in current path
         * {@link #pathPoint}.*/
        private val cornerToPrev = VectorLine()

        /** Vector from the corner point {@link #cornerPoint} to next point {@link #nextPoint}.*/
        private val cornerToNext = VectorLine()

        /** Bisector of the two vectors {@link #cornerToPrev}, {@link #cornerToNext}. */
        private val bisector = VectorLine()

        /**
         * Vector from the corner point {@link #cornerPoint} to center of circle {@link #arcCenter}.
         */
        private val centerOffset = VectorLine()

        /**
         * Vector from the corner point {@link #cornerPoint} to the start tangent point
         * {@link #startTangent}.
         */
        private val startOffset = VectorLine()

        /**
         * Vector from the corner point {@link #cornerPoint} to the end tangent point
         * {@link #endTangent}.
         */
        private val endOffset = VectorLine()

        /**
         * The bounds of the oval, for {@link Path#arcTo}, that defines the arc.
         */
        val arcBounds = RectF()

        /**
         * Scratch vectors reused by computeAngle on every call; their contents carry no meaning
         * between calls.
         */
        private val tmpVector = VectorLine()
        private val scratchVector = VectorLine()

        /**
         * Calculates and updates the parameters of the arc, starting at the last point of the path.
         *
         * @param cornerX Corner point to be rounded - x-axis
         * @param cornerY Corner point to be rounded - y-axis
         * @param nextX   End anchor point of arc - x-axis
         * @param nextY   End anchor point of arc - y-axis
         * @param radius  Arc radius
         */
        fun computeArc(
            cornerX: Float,
            cornerY: Float,
            nextX: Float,
            nextY: Float,
            radius: Float
        ) {
            // The arc starts from the last point recorded by the overridden path calls.
            pathPoint.set(path.lastPoint.x, path.lastPoint.y)
            cornerPoint.set(cornerX, cornerY)
            nextPoint.set(nextX, nextY)
            // Calculate vectors
            cornerToPrev.setFromPoints(cornerPoint, pathPoint)
            // Both neighbouring points must differ from the corner; a zero-length vector gives NaN
            // unit components.
            cornerToNext.setFromPoints(cornerPoint, nextPoint)

            // Calculate bisector vector
            bisector.setVector(
                cornerToNext.x + cornerToPrev.x,
                cornerToNext.y + cornerToPrev.y
            )

            // Half of angle between two vectors
            val angleBy2 = (cornerToPrev.angleRadians(cornerToNext) / 2).toDouble()
            // For a right-angle corner, the half angle is 45 degrees, so sin is about 0.707 and
            // tan is 1.
            val sinOfAngle = sin(angleBy2).toFloat()
            val tanOfAngle = tan(angleBy2).toFloat()

            // Scale center vector to radius distance
            val hypotenuse = radius / sinOfAngle
            // With radius 10 at a right angle, the center is about 14.14 from the corner and each
            // tangent point is 10 from it. As the edges close towards a zero angle, sin and tan
            // approach 0 and both distances grow without bound.
            val offsetToTangent = radius / tanOfAngle
            centerOffset.setVector(
                hypotenuse * bisector.unitVector.x,
                hypotenuse * bisector.unitVector.y
            )

            // Define center of arc
            arcCenter.set(
                centerOffset.x + cornerPoint.x,
                centerOffset.y + cornerPoint.y
            )

            // Define the points from corner to join the rounded corner
            startOffset.setVector(
                offsetToTangent * cornerToPrev.unitVector.x,
                offsetToTangent * cornerToPrev.unitVector.y
            )
            // The start tangent lies on the incoming edge, offsetToTangent away from the corner.
            startTangent.set(startOffset.x + cornerPoint.x, startOffset.y + cornerPoint.y)

            endOffset.setVector(
                offsetToTangent * cornerToNext.unitVector.x,
                offsetToTangent * cornerToNext.unitVector.y
            )
            // The end tangent lies on the outgoing edge, the same distance from the corner.
            endTangent.set(endOffset.x + cornerPoint.x, endOffset.y + cornerPoint.y)

            // Compute start and sweep angles, keeping the sweep within (-180, 180)
            startAngle = computeAngle(startTangent, arcCenter, radius)
            // Both angles lie in [-180, 180], so the raw difference spans [-360, 360]. For
            // example, a start of 170 and an end of -170 give -340, which becomes 20.
            sweepAngle = computeAngle(endTangent, arcCenter, radius) - startAngle
            if (sweepAngle < -180) {
                sweepAngle += 360f
            } else if (sweepAngle > 180) {
                sweepAngle -= 360f
            } else if (sweepAngle == 180f) {
                // An exactly 180-degree sweep is set to 0 here.
                sweepAngle = 0f
            }
            // Compute bounding box for arc
            arcBounds.set(
                arcCenter.x - radius, arcCenter.y - radius,
                arcCenter.x + radius, arcCenter.y + radius
            )
        }

        /**
         * @param p      Point for which angle with respect to center {@code o} needs to be
         *               calculated
         * @param o      The point of reference w.r.t which the angle for {@code p} needs to be
         *               calculated.
         * @param radius The length of the reference vector along the x-axis.
         */
        fun computeAngle(p: PointF, o: PointF, radius: Float): Float {
            // Only the direction of this reference vector matters. It points along +x, the zero
            // angle used by arcTo.
            tmpVector.setVector(radius, 0f)
            scratchVector.setFromPoints(o, p)
            // This is an unsigned angle from 0 to 180; the sign comes from the y component below.
            val angleDegrees = tmpVector.angleDegrees(scratchVector)
            var result = 0f
            // Screen y grows downward, so a negative y gives a negative (counter-clockwise) angle,
            // matching arcTo.
            if (scratchVector.getSignY() < 0) {
                result = -angleDegrees
            } else if (scratchVector.getSignY() > 0) {
                result = angleDegrees
            } else {
                // An offset with zero y maps to 180 when it points along -x, and to 0 otherwise.
                if (scratchVector.getSignX() <= 0 && scratchVector.getSignX() < 0) {
                    result = 180f
                }
            }
            return result
        }

    }

}
