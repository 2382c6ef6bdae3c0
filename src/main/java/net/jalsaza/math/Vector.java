package net.jalsaza.math;

/**
 * Immutable vector of doubles (2 or 3 components from the stack, any count from a string).
 */
public class Vector {
	private final double[] _v;

	public Vector(double... values) {
		this._v = values.clone();
	}

	public int size() { return this._v.length; }
	public double get(int i) { return this._v[i]; }

	public Vector add(Vector v) {
		double[] r = new double[this._v.length];
		for (int i = 0; i < r.length; i++) r[i] = this._v[i] + v._v[i];
		return new Vector(r);
	}

	public Vector sub(Vector v) { return this.add(v.scale(-1.0)); }

	public Vector scale(double k) {
		double[] r = new double[this._v.length];
		for (int i = 0; i < r.length; i++) r[i] = this._v[i] * k;
		return new Vector(r);
	}

	public double dot(Vector v) {
		double res = 0.0;
		for (int i = 0; i < this._v.length; i++) res += this._v[i] * v._v[i];
		return res;
	}

	/**
	 * Cross product; a 2-component vector counts as one with z = 0.
	 */
	public Vector cross(Vector v) {
		double[] a = this.xyz(), b = v.xyz();
		return new Vector(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
	}

	public double norm() { return Math.sqrt(this.dot(this)); }

	private double[] xyz() {
		return new double[] { this._v[0], this._v[1], (this._v.length > 2) ? this._v[2] : 0.0 };
	}
}
