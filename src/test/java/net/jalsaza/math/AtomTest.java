/*
 * Tests that an Atom's text form reads back through String2Atom with the same type, value and
 * text. It also checks operations that give Null outside their types, function-table lookups and
 * argument counts, the tokenizer's grouping, and AtomUtils formatting and special functions.
 */
package net.jalsaza.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Atom's text form and rules, the function table, the tokenizer and the AtomUtils helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AtomTest {
	/**
	 * Sets the format on the atom itself and returns it, so it can be used inside the array
	 * initializer.
	 */
	private static Atom formatted(Atom a, AtomFormat f) {
		a.setFormat(f);
		return a;
	}

	@Test
	public void asStringReadsBackThroughString2Atom() {
		Atom[] atoms = { new Atom(42), formatted(new Atom(-1), AtomFormat.HEX), formatted(new Atom(42), AtomFormat.OCT),
				formatted(new Atom(5), AtomFormat.BIN), new Atom(2.5), new Atom(-0.001), formatted(new Atom(1234.5), AtomFormat.EXP),
				formatted(new Atom(1234.5), AtomFormat.FIN), new Atom(1e20), new Atom(new Complex(1, -2)),
				new Atom(new Vector(1, 2)), new Atom("'x+1'"), new Atom("x") };
		for (Atom a : atoms) {
			Atom b = AtomUtils.String2Atom(a.asString());
			assertEquals(a.asString(), a.type(), b.type());
			// The tolerance scales with the magnitude: for 1e20 it is 1e8, for 2.5 it is 2.5e-12.
			assertEquals(a.asString(), a.asDouble(), b.asDouble(), Math.abs(a.asDouble()) * 1e-12);
			assertEquals(a.asString(), b.asString());
		}
		// -1 in HEX is shown as its 32-bit pattern, and FIN adds thousands separators with two
		// decimals.
		assertEquals("#HFFFFFFFF", atoms[1].asString());
		assertEquals("1,234.50", atoms[7].asString());
		// asExpression gives the expression without its quotes.
		assertEquals("x+1", atoms[11].asExpression());
		assertTrue(new Atom(Atom.Null).isNull());
	}

	@Test
	public void operationsOutsideTheirTypesGiveNull() {
		// Each case here yields Null: division by zero, a symbol in addition, vectors of lengths 2
		// and 3, a bitwise AND on a real, and hex conversion of a real.
		assertTrue(Atom.div(new Atom(1), new Atom(0)).isNull());
		assertTrue(Atom.adiv(new Atom(1), new Atom(0)).isNull());
		assertTrue(Atom.add(new Atom("x"), new Atom(1)).isNull());
		assertTrue(Atom.add(new Atom(new Vector(1, 2)), new Atom(new Vector(1, 2, 3))).isNull());
		assertTrue(Atom.aand(new Atom(1.5), new Atom(1)).isNull());
		assertTrue(Atom.int2hex(new Atom(1.5)).isNull());
		// A negative base with a fractional power, and the log of -1, give COMPLEX even though no
		// stack allows complex here.
		assertEquals(AtomType.COMPLEX, Atom.pow(new Atom(-8.0), new Atom(0.5)).type());
		assertEquals(AtomType.COMPLEX, Atom.ln(new Atom(-1)).type());
		assertEquals(AtomFormat.EXP, Atom.real2exponent(new Atom(3)).format());
		// ip cuts toward zero, so -2.5 gives -2, and fp keeps the sign, giving -0.5.
		assertEquals(-2.0, Atom.ip(new Atom(-2.5)).asDouble(), 0);
		assertEquals(-0.5, Atom.fp(new Atom(-2.5)).asDouble(), 0);
	}

	@Test
	public void functionTableAndTokenizer() {
		// Symbol names such as "+/-" and ":=" are looked up in the same table as word names.
		assertEquals(AtomFuncType.SQRT, AtomFunc.getFuncTypeByName("sqrt"));
		assertEquals(AtomFuncType.NEG, AtomFunc.getFuncTypeByName("+/-"));
		assertEquals(AtomFuncType.STO, AtomFunc.getFuncTypeByName(":="));
		assertEquals(AtomFuncType.UNKNOWN, AtomFunc.getFuncTypeByName("foo"));
		assertNull(AtomFunc.getFuncByName("foo"));
		// Expected argument counts: three for REAL2VECTOR3, two for R2C, none for MEMRCL and one
		// for SIN.
		assertEquals(3, AtomFunc.getArgCountByFuncType(AtomFuncType.REAL2VECTOR3));
		assertEquals(2, AtomFunc.getFuncByName("R2C").argc());
		assertEquals(0, AtomFunc.getArgCountByFuncType(AtomFuncType.MEMRCL));
		assertEquals(1, AtomFunc.getArgCountByFuncType(AtomFuncType.SIN));
		// Splits on blanks, but bracketed, quoted and parenthesised groups stay whole, inner
		// blanks included. Repeated and surrounding blanks produce no empty tokens.
		assertArrayEquals(new String[] { "5", "[1 2]", "'(a b)'", "(1,2)", "\"s t\"", "+" },
				AtomTokenizator.makeTokens(" 5  [1 2] '(a b)' (1,2) \"s t\" + "));
	}

	@Test
	public void utilsFormatAndDigest() {
		// Each formatter rounds to its digits: 1/3 to 0.33, 1234.5 to 1.23E3, and 2.999 in FIN to
		// 3.00.
		assertEquals("0.33", AtomUtils.Double2String(1.0 / 3.0, 2));
		assertEquals("1.23E3", AtomUtils.Double2StringE(1234.5, 2));
		assertEquals("-1,234,567.89", AtomUtils.Double2StringFin(-1234567.891));
		assertEquals("1.29", AtomUtils.Double2StringFin(1.29));
		assertEquals("3.00", AtomUtils.Double2StringFin(2.999));
		assertEquals(-1234.56, AtomUtils.FinString2Double("-1,234.56"), 1e-9);
		// gamma(6) = 5! = 120. psi(3) = 1 + 1/2 - 0.5772… ≈ 0.9228.
		assertEquals(120.0, AtomUtils.gamma(6), 1e-9);
		assertEquals(0.9227843350984671, AtomUtils.psi(3), 1e-12);
		// A name with a digit, such as "a1", does not count as a symbol string.
		assertFalse(AtomUtils.isSymbolStr("a1"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", AtomUtils.md5(""));
	}
}
