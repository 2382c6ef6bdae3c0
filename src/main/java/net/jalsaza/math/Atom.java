package net.jalsaza.math;

import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

/**
 * One value of the calculator: an integer, real, complex number, vector, expression or symbol.
 * The static operations compute a new Atom from their arguments; a combination they do not
 * support, and integer division by zero, gives Atom.Null.
 */
public class Atom {
	public static final Atom Null = new Atom();

	private static final int OP_ADD = 0;
	private static final int OP_SUB = 1;
	private static final int OP_MUL = 2;
	private static final int OP_DIV = 3;
	private static final int OP_POW = 4;

	private AtomType _type = AtomType.NULL;
	private AtomFormat _format = AtomFormat.NONE;
	private String _name = null;
	private int _int = 0;
	private double _double = 0.0;
	private Complex _complex = null;
	private Vector _vector = null;
	private String _expr = null;

	private Atom() { }

	public Atom(int Value) {
		this._type = AtomType.INTEGER;
		this._int = Value;
	}

	public Atom(double Value) {
		this._type = AtomType.REAL;
		this._double = Value;
	}

	public Atom(Complex Value) {
		this._type = AtomType.COMPLEX;
		this._complex = Value;
	}

	public Atom(Vector Value) {
		this._type = AtomType.VECTOR;
		this._vector = Value;
	}

	/**
	 * A quoted text ('x+1') gives an EXPRESSION holding the text between the quotes, any other
	 * text a SYMBOL.
	 */
	public Atom(String Text) {
		if ((Text.length() >= 2) && Text.startsWith("'") && Text.endsWith("'")) {
			this._type = AtomType.EXPRESSION;
			this._expr = Text.substring(1, Text.length() - 1);
		} else {
			this._type = AtomType.SYMBOL;
			this._expr = Text;
		}
	}

	/**
	 * Copy; a copy of Atom.Null is null too.
	 */
	public Atom(Atom a) {
		this.clone(a);
	}

	/**
	 * Copies the value and format of another Atom into this one; the name stays.
	 */
	public void clone(Atom a) {
		this._type = a._type;
		this._format = a._format;
		this._int = a._int;
		this._double = a._double;
		this._complex = a._complex;
		this._vector = a._vector;
		this._expr = a._expr;
	}

	public AtomType type() { return this._type; }
	public AtomFormat format() { return this._format; }
	public void setFormat(AtomFormat Format) { this._format = Format; }
	public String name() { return this._name; }
	void setName(String Name) { this._name = Name; }

	public boolean isNull() { return this._type == AtomType.NULL; }
	public boolean isNumeric() { return (this._type == AtomType.INTEGER) || (this._type == AtomType.REAL); }
	public boolean isDouble() { return this._type == AtomType.REAL; }
	public boolean isComplex() { return this._type == AtomType.COMPLEX; }
	public boolean isVector() { return this._type == AtomType.VECTOR; }
	public boolean isExpression() { return (this._type == AtomType.EXPRESSION) || (this._type == AtomType.SYMBOL); }
	public boolean isSymbol() { return this._type == AtomType.SYMBOL; }

	public double asDouble() {
		switch (this._type) {
			case INTEGER: return this._int;
			case REAL: return this._double;
			case COMPLEX: return this._complex.real();
			default: return Double.NaN;
		}
	}

	public int asInteger() {
		return (this._type == AtomType.INTEGER) ? this._int : (int) this.asDouble();
	}

	public Complex asComplex() {
		if (this.isComplex())
			return this._complex;
		return this.isNumeric() ? new Complex(this.asDouble(), 0.0) : Complex.NULL;
	}

	/**
	 * Text of an expression without its quotes, or the name of a symbol.
	 */
	public String asExpression() { return this._expr; }

	/**
	 * The text that AtomUtils.String2Atom reads back.
	 */
	public String asString() { return this.asString(this._format, -1); }

	@Override
	public String toString() { return this.asString(); }

	/**
	 * Text of the value in the given format, rounded to Prec digits (a negative Prec keeps them all).
	 */
	public String asString(AtomFormat Format, int Prec) {
		String res;
		switch (this._type) {
			case INTEGER:
				if (Format == AtomFormat.HEX)
					res = "#H" + Integer.toHexString(this._int).toUpperCase();
				else if (Format == AtomFormat.OCT)
					res = "#O" + Integer.toOctalString(this._int);
				else if (Format == AtomFormat.BIN)
					res = "#B" + Integer.toBinaryString(this._int);
				else
					res = Integer.toString(this._int);
				break;
			case REAL:
				res = real2String(this._double, Format, Prec);
				break;
			case COMPLEX:
				if (Format == AtomFormat.FIN)
					Format = AtomFormat.DEC;
				res = "(" + real2String(this._complex.real(), Format, Prec) + "," + real2String(this._complex.imag(), Format, Prec) + ")";
				break;
			case VECTOR:
				StringBuilder b = new StringBuilder("[");
				for (int i = 0; i < this._vector.size(); i++)
					b.append((i > 0) ? " " : "").append(real2String(this._vector.get(i), AtomFormat.DEC, Prec));
				res = b.append("]").toString();
				break;
			case EXPRESSION:
				res = "'" + this._expr + "'";
				break;
			case SYMBOL:
				res = this._expr;
				break;
			default:
				res = "NULL";
		}
		return res;
	}

	private static String real2String(double d, AtomFormat Format, int Prec) {
		if (Format == AtomFormat.EXP)
			return (Prec < 0) ? AtomUtils.Double2StringE(d) : AtomUtils.Double2StringE(d, Prec);
		if (Format == AtomFormat.FIN)
			return AtomUtils.Double2StringFin(d);
		return (Prec < 0) ? AtomUtils.Double2String(d) : AtomUtils.Double2String(d, Prec);
	}

	/*
	 * Helpers
	 */

	/**
	 * INTEGER when the exact value fits an int, else REAL.
	 */
	private static Atom exact(long v) {
		return ((v >= Integer.MIN_VALUE) && (v <= Integer.MAX_VALUE)) ? new Atom((int) v) : new Atom((double) v);
	}

	private static Atom real1(Atom a, DoubleUnaryOperator f) {
		return a.isNumeric() ? new Atom(f.applyAsDouble(a.asDouble())) : Atom.Null;
	}

	private static Atom real2(Atom a, Atom b, DoubleBinaryOperator f) {
		return (a.isNumeric() && b.isNumeric()) ? new Atom(f.applyAsDouble(a.asDouble(), b.asDouble())) : Atom.Null;
	}

	private static boolean isScalar(Atom a) { return a.isNumeric() || a.isComplex(); }

	/**
	 * Numeric argument below zero, or a complex one: the function is taken in the complex plane.
	 */
	private static boolean needsComplex(Atom a) {
		return a.isComplex() || (a.isNumeric() && (a.asDouble() < 0.0));
	}

	private static boolean isInt(Atom a) { return a._type == AtomType.INTEGER; }

	private static Atom arith(Atom a, Atom b, int op) {
		Atom res = Atom.Null;
		if (a.isVector() || b.isVector()) {
			res = vectorArith(a, b, op);
		} else if ((a.isComplex() || b.isComplex()) && isScalar(a) && isScalar(b)) {
			Complex x = a.asComplex(), y = b.asComplex();
			switch (op) {
				case OP_ADD: res = new Atom(x.add(y)); break;
				case OP_SUB: res = new Atom(x.sub(y)); break;
				case OP_MUL: res = new Atom(x.mul(y)); break;
				case OP_DIV: res = new Atom(x.div(y)); break;
				default: res = new Atom(x.pow(y));
			}
		} else if (isInt(a) && isInt(b) && (op != OP_POW)) {
			long x = a._int, y = b._int;
			switch (op) {
				case OP_ADD: res = exact(x + y); break;
				case OP_SUB: res = exact(x - y); break;
				case OP_MUL: res = exact(x * y); break;
				default:
					if (y != 0)
						res = ((x % y) == 0) ? exact(x / y) : new Atom((double) x / (double) y);
			}
		} else if (a.isNumeric() && b.isNumeric()) {
			double x = a.asDouble(), y = b.asDouble();
			switch (op) {
				case OP_ADD: res = new Atom(x + y); break;
				case OP_SUB: res = new Atom(x - y); break;
				case OP_MUL: res = new Atom(x * y); break;
				case OP_DIV: res = new Atom(x / y); break;
				default:
					if ((x < 0.0) && (y != Math.rint(y))) {
						res = new Atom(a.asComplex().pow(b.asComplex()));
					} else {
						double p = Math.pow(x, y);
						res = (isInt(a) && isInt(b) && (y >= 0) && (Math.abs(p) <= Integer.MAX_VALUE)) ? exact((long) p) : new Atom(p);
					}
			}
		}
		return res;
	}

	private static Atom vectorArith(Atom a, Atom b, int op) {
		Atom res = Atom.Null;
		if (a.isVector() && b.isVector() && (a._vector.size() == b._vector.size())) {
			if (op == OP_ADD)
				res = new Atom(a._vector.add(b._vector));
			else if (op == OP_SUB)
				res = new Atom(a._vector.sub(b._vector));
		} else if (a.isVector() && b.isNumeric() && ((op == OP_MUL) || (op == OP_DIV))) {
			res = new Atom(a._vector.scale((op == OP_MUL) ? b.asDouble() : 1.0 / b.asDouble()));
		} else if (b.isVector() && a.isNumeric() && (op == OP_MUL)) {
			res = new Atom(b._vector.scale(a.asDouble()));
		}
		return res;
	}

	/*
	 * Arithmetic
	 */

	public static Atom add(Atom a, Atom b) { return arith(a, b, OP_ADD); }
	public static Atom sub(Atom a, Atom b) { return arith(a, b, OP_SUB); }
	public static Atom mul(Atom a, Atom b) { return arith(a, b, OP_MUL); }
	public static Atom div(Atom a, Atom b) { return arith(a, b, OP_DIV); }
	public static Atom pow(Atom a, Atom b) { return arith(a, b, OP_POW); }

	public static Atom neg(Atom a) {
		if (isInt(a))
			return exact(-(long) a._int);
		if (a.isComplex())
			return new Atom(a._complex.neg());
		if (a.isVector())
			return new Atom(a._vector.scale(-1.0));
		return real1(a, x -> -x);
	}

	public static Atom sign(Atom a) {
		return isInt(a) ? new Atom(Integer.signum(a._int)) : real1(a, Math::signum);
	}

	public static Atom abs(Atom a) {
		if (isInt(a))
			return exact(Math.abs((long) a._int));
		if (a.isComplex())
			return new Atom(a._complex.abs());
		return real1(a, Math::abs);
	}

	public static Atom sqrt(Atom a) {
		return needsComplex(a) ? new Atom(a.asComplex().sqrt()) : real1(a, Math::sqrt);
	}

	public static Atom ln(Atom a) {
		return needsComplex(a) ? new Atom(a.asComplex().ln()) : real1(a, Math::log);
	}

	public static Atom log(Atom a) {
		return needsComplex(a) ? new Atom(a.asComplex().log()) : real1(a, Math::log10);
	}

	public static Atom exp(Atom a) {
		return a.isComplex() ? new Atom(a._complex.exp()) : real1(a, Math::exp);
	}

	/** ln(1+x) */
	public static Atom lnp1(Atom a) { return real1(a, Math::log1p); }
	/** e^x-1 */
	public static Atom expm(Atom a) { return real1(a, Math::expm1); }

	public static Atom factorial(Atom a) { return real1(a, x -> AtomUtils.gamma(x + 1.0)); }
	public static Atom gamma(Atom a) { return real1(a, AtomUtils::gamma); }
	public static Atom psi(Atom a) { return real1(a, AtomUtils::psi); }

	/** Integer part */
	public static Atom ip(Atom a) {
		return isInt(a) ? new Atom(a._int) : real1(a, x -> (x < 0.0) ? Math.ceil(x) : Math.floor(x));
	}

	/** Fractional part */
	public static Atom fp(Atom a) {
		return isInt(a) ? new Atom(0) : real1(a, x -> x - ((x < 0.0) ? Math.ceil(x) : Math.floor(x)));
	}

	/** x*y/100 */
	public static Atom percent(Atom x, Atom y) { return real2(x, y, (a, b) -> a * b / 100.0); }
	/** 100*y/x */
	public static Atom percentt(Atom x, Atom y) { return real2(x, y, (a, b) -> 100.0 * b / a); }
	/** 100*(y-x)/x */
	public static Atom percentch(Atom x, Atom y) { return real2(x, y, (a, b) -> 100.0 * (b - a) / a); }

	/*
	 * Trigonometric functions (radians)
	 */

	public static Atom sin(Atom a) { return real1(a, Math::sin); }
	public static Atom cos(Atom a) { return real1(a, Math::cos); }
	public static Atom tan(Atom a) { return real1(a, Math::tan); }
	public static Atom cot(Atom a) { return real1(a, x -> 1.0 / Math.tan(x)); }
	public static Atom sinh(Atom a) { return real1(a, Math::sinh); }
	public static Atom cosh(Atom a) { return real1(a, Math::cosh); }
	public static Atom tanh(Atom a) { return real1(a, Math::tanh); }
	public static Atom coth(Atom a) { return real1(a, x -> 1.0 / Math.tanh(x)); }
	public static Atom asin(Atom a) { return real1(a, Math::asin); }
	public static Atom acos(Atom a) { return real1(a, Math::acos); }
	public static Atom atan(Atom a) { return real1(a, Math::atan); }
	public static Atom acot(Atom a) { return real1(a, x -> Math.atan(1.0 / x)); }
	public static Atom asinh(Atom a) { return real1(a, x -> Math.log(x + Math.sqrt(x * x + 1.0))); }
	public static Atom acosh(Atom a) { return real1(a, x -> Math.log(x + Math.sqrt(x * x - 1.0))); }
	public static Atom atanh(Atom a) { return real1(a, x -> 0.5 * Math.log((1.0 + x) / (1.0 - x))); }
	public static Atom acoth(Atom a) { return real1(a, x -> 0.5 * Math.log((x + 1.0) / (x - 1.0))); }
	public static Atom atan2(Atom y, Atom x) { return real2(y, x, Math::atan2); }

	/*
	 * Angle conversions
	 */

	public static Atom deg2rad(Atom a) { return real1(a, Math::toRadians); }
	public static Atom rad2deg(Atom a) { return real1(a, Math::toDegrees); }
	public static Atom grad2rad(Atom a) { return real1(a, x -> x * Math.PI / 200.0); }
	public static Atom rad2grad(Atom a) { return real1(a, x -> x * 200.0 / Math.PI); }

	public Atom deg2rad() { return Atom.deg2rad(this); }
	public Atom rad2deg() { return Atom.rad2deg(this); }
	public Atom grad2rad() { return Atom.grad2rad(this); }
	public Atom rad2grad() { return Atom.rad2grad(this); }

	/*
	 * Complex numbers
	 */

	public static Atom Real2Complex(Atom re, Atom im) {
		return (re.isNumeric() && im.isNumeric()) ? new Atom(new Complex(re.asDouble(), im.asDouble())) : Atom.Null;
	}

	public static Atom real(Atom a) { return isScalar(a) ? new Atom(a.asComplex().real()) : Atom.Null; }
	public static Atom imag(Atom a) { return isScalar(a) ? new Atom(a.asComplex().imag()) : Atom.Null; }
	public static Atom arg(Atom a) { return isScalar(a) ? new Atom(a.asComplex().arg()) : Atom.Null; }
	public static Atom conj(Atom a) { return isScalar(a) ? new Atom(a.asComplex().conj()) : Atom.Null; }

	public static Atom polar(Atom r, Atom theta) {
		return (r.isNumeric() && theta.isNumeric()) ? new Atom(Complex.polar(r.asDouble(), theta.asDouble())) : Atom.Null;
	}

	/*
	 * Vectors
	 */

	public static Atom dot(Atom a, Atom b) {
		return (a.isVector() && b.isVector() && (a._vector.size() == b._vector.size())) ? new Atom(a._vector.dot(b._vector)) : Atom.Null;
	}

	public static Atom cross(Atom a, Atom b) {
		return (a.isVector() && b.isVector() && (a._vector.size() <= 3) && (b._vector.size() <= 3)) ? new Atom(a._vector.cross(b._vector)) : Atom.Null;
	}

	public static Atom norm(Atom a) {
		return a.isVector() ? new Atom(a._vector.norm()) : Atom.abs(a);
	}

	/*
	 * Formats
	 */

	/**
	 * Copy in the given format: of an INTEGER (Int) or, as a REAL, of a number.
	 */
	private static Atom formatted(Atom a, boolean Int, AtomFormat Format) {
		Atom res = Int ? (isInt(a) ? new Atom(a) : Atom.Null) : real1(a, x -> x);
		if (!res.isNull())
			res.setFormat(Format);
		return res;
	}

	public static Atom int2dec(Atom a) { return formatted(a, true, AtomFormat.DEC); }
	public static Atom int2bin(Atom a) { return formatted(a, true, AtomFormat.BIN); }
	public static Atom int2oct(Atom a) { return formatted(a, true, AtomFormat.OCT); }
	public static Atom int2hex(Atom a) { return formatted(a, true, AtomFormat.HEX); }
	public static Atom real2exponent(Atom a) { return formatted(a, false, AtomFormat.EXP); }
	public static Atom exponent2real(Atom a) { return formatted(a, false, AtomFormat.DEC); }

	/*
	 * 32-bit integer operations; the result keeps the first argument's format.
	 */

	private static Atom bits(Atom a, Atom b, int Value) {
		Atom res = Atom.Null;
		if (isInt(a) && isInt(b)) {
			res = new Atom(Value);
			res.setFormat(a._format);
		}
		return res;
	}

	public static Atom anot(Atom a) { return bits(a, a, ~a._int); }
	public static Atom aand(Atom a, Atom b) { return bits(a, b, a._int & b._int); }
	public static Atom aor(Atom a, Atom b) { return bits(a, b, a._int | b._int); }
	public static Atom axor(Atom a, Atom b) { return bits(a, b, a._int ^ b._int); }
	public static Atom adiv(Atom a, Atom b) { return (b._int != 0) ? bits(a, b, a._int / b._int) : Atom.Null; }
	public static Atom amod(Atom a, Atom b) { return (b._int != 0) ? bits(a, b, a._int % b._int) : Atom.Null; }
	public static Atom aslb(Atom a) { return bits(a, a, a._int << 1); }
	public static Atom asrb(Atom a) { return bits(a, a, a._int >>> 1); }
	public static Atom arlb(Atom a) { return bits(a, a, Integer.rotateLeft(a._int, 1)); }
	public static Atom arrb(Atom a) { return bits(a, a, Integer.rotateRight(a._int, 1)); }
}
