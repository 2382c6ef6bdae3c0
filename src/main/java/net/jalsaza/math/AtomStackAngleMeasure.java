package net.jalsaza.math;

/**
 * Angle measure of the trigonometric stack functions.
 */
public enum AtomStackAngleMeasure {
	RADIAN, DEGREE, GRADIAN
}
