package com.syvonix.lib.applet.canvas.path

import android.graphics.PointF
import kotlin.math.absoluteValue
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Vector in 2D space.
 *
 * @param initialX initial x-component of vector
 * @param initialY initial y-component of vector
 */
class VectorLine(initialX: Float = 0f, initialY: Float = 0f) {

    /** x-component of vector */
    var x: Float = 0f
        private set

    /** y-component of vector */
    var y: Float = 0f
        private set

    /**  The length of the vector */
    var length: Float = 0f
        private set

    /** Vector of unit length (1), pointing in the direction of current vector. */
    val unitVector: PointF = PointF()

    /**
     * Length and unit vector are computed at once, so a fresh instance is never out of sync.
     */
    init {
        setVector(initialX, initialY)
    }

    /**
     *@return The length of the vector calculated using x- and y-component of the vector.
     */
    private fun computeLength(): Float {
        // For example, (3, 4) has a length of 5.
        return sqrt(x.pow(2.toFloat()) + y.pow(2.toFloat())).toFloat()
    }

    /**
     * @return The sign of x-component of vector.
     */
    fun getSignX(): Int {
        // x divided by its absolute value yields 1 or -1; zero is handled separately because it
        // would divide by zero.
        return when {
            x == 0f -> 0
            else -> (x / x.absoluteValue).toInt()
        }
    }

    /**
     * @return The sign of y-component of vector.
     */
    fun getSignY(): Int {
        return when {
            y == 0f -> 0
            else -> (y / y.absoluteValue).toInt()
        }
    }

    /**
     * Sets the x- and y-components of the vector and updates its length and unit vector.
     *
     * @param newX The new x-component
     * @param newY The new y-component
     */
    fun setVector(newX: Float, newY: Float) {
        // The components are only set here, so length and unitVector always match x and y.
        this.x = newX
        this.y = newY
        length = computeLength()
        // A zero vector gives a length of 0 and NaN unit components.
        unitVector.set(x / length, y / length)
    }

    /**
     * Sets the vector to point from one point to another.
     *
     * @param from The start point of vector
     * @param to   The end point of vector
     */
    fun setFromPoints(from: PointF, to: PointF) {
        // The vector points from `from` to `to`; swapping the arguments reverses it.
        setVector(to.x - from.x, to.y - from.y)
    }

    /**
     * Computes the dot product of two vectors.
     *
     * @param line The second vector - A·B
     * @return returns the dot product - A·B
     */
    fun dot(line: VectorLine): Float {
        return x * line.x + y * line.y
    }

    /**
     * Computes the angle between two vectors in radians.
     *
     * @param line The second vector
     * @return returns the angle between the two vectors, in radians.
     */
    fun angleRadians(line: VectorLine): Float {
        val dotProduct = this.dot(line)
        val product = length * line.length
        // acos returns 0 to π, so the angle has no sign or turning direction.
        val acos = acos(dotProduct / product)
        return acos
    }

    /**
     * Computes the angle between two vectors in degrees.
     *
     * @param line The second vector
     * @return returns the angle between the two vectors, in degrees.
     */
    fun angleDegrees(line: VectorLine): Float {
        return Math.toDegrees(angleRadians(line).toDouble()).toFloat()
    }

    override fun toString(): String {
        return "VectorLineF(x=$x, y=$y)"
    }
}
