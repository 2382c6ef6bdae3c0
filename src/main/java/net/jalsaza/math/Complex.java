package net.jalsaza.math;

/**
 * Immutable complex number.
 */
public class Complex {
	public static final Complex NULL = new Complex(Double.NaN, Double.NaN);

	private final double _re;
	private final double _im;

	public Complex(double re, double im) {
		this._re = re;
		this._im = im;
	}

	public double real() { return this._re; }
	public double imag() { return this._im; }

	public double abs() { return Math.hypot(this._re, this._im); }
	public double arg() { return Math.atan2(this._im, this._re); }

	public Complex add(Complex c) { return new Complex(this._re + c._re, this._im + c._im); }
	public Complex sub(Complex c) { return new Complex(this._re - c._re, this._im - c._im); }

	public Complex mul(Complex c) {
		return new Complex(this._re * c._re - this._im * c._im, this._re * c._im + this._im * c._re);
	}

	public Complex div(Complex c) {
		double d = c._re * c._re + c._im * c._im;
		return new Complex((this._re * c._re + this._im * c._im) / d, (this._im * c._re - this._re * c._im) / d);
	}

	public Complex neg() { return new Complex(-this._re, -this._im); }
	public Complex conj() { return new Complex(this._re, -this._im); }

	public static Complex polar(double r, double theta) {
		return new Complex(r * Math.cos(theta), r * Math.sin(theta));
	}

	public Complex sqrt() {
		double r = this.abs();
		return new Complex(Math.sqrt((r + this._re) / 2.0), ((this._im < 0.0) ? -1.0 : 1.0) * Math.sqrt((r - this._re) / 2.0));
	}
	public Complex exp() { return Complex.polar(Math.exp(this._re), this._im); }
	public Complex ln() { return new Complex(Math.log(this.abs()), this.arg()); }

	public Complex log() {
		Complex c = this.ln();
		return new Complex(c._re / Math.log(10.0), c._im / Math.log(10.0));
	}

	public Complex pow(Complex c) {
		if ((this._re == 0.0) && (this._im == 0.0))
			return ((c._re == 0.0) && (c._im == 0.0)) ? new Complex(1.0, 0.0) : new Complex(0.0, 0.0);
		return c.mul(this.ln()).exp();
	}
}
