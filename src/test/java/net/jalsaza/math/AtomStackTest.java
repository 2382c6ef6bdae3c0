/*
 * Tests RPN evaluation through AtomStack.Eval and the stack's direct calls, with undo and a
 * variable list attached. eval clears the stack, requires OK and returns level 0, the top. levels
 * renders the stack deepest first, so the text reads in entry order. The tests cover type
 * promotion, complex mode, angle units, error codes with the arguments restored, stack moves,
 * undo, memory, variables, constants and history.
 */
package net.jalsaza.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RPN work through AtomStack.Eval and the stack's own calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AtomStackTest {
	private AtomStack stack;

	@Before
	public void setUp() {
		stack = new AtomStack();
		stack.setUndo(new AtomStackUndo());
		stack.setVars(new AtomList());
	}

	/** Evaluates a line on a cleared stack and gives the top */
	private Atom eval(String line) {
		// Clearing first makes each line start from an empty stack, and getAtom(0) is the top.
		stack.clear();
		assertEquals(stack.errorMsg(), AtomStack.OK, stack.Eval(line));
		return stack.getAtom(0);
	}

	private String levels() {
		StringBuilder b = new StringBuilder();
		// getAtom(count-1) is the deepest level, so "1 2 3" prints in the order it was pushed.
		for (int i = stack.count() - 1; i >= 0; i--)
			b.append(stack.getAtom(i)).append(' ');
		return b.toString().trim();
	}

	@Test
	public void rpnLinesComputeAndPromoteTypes() {
		// The top is the right operand: 5 3 - gives 5-3 = 2.
		Atom a = eval("5 3 -");
		assertEquals("2", a.toString());
		assertEquals(AtomType.INTEGER, a.type());
		assertEquals(Math.sqrt(2), eval("2 SQRT").asDouble(), 1e-12);
		assertEquals(256, eval("#HFF 1 +").asInteger());
		assertEquals(AtomType.INTEGER, eval("#HFF 1 +").type());
		assertEquals(AtomType.REAL, eval("2.5 2 *").type());
		assertEquals(5.0, eval("2.5 2 *").asDouble(), 0);
		assertEquals("3", eval("10 3 INTDIV").toString());
		// integer results that are not exact or do not fit an int become REAL
		assertEquals(AtomType.REAL, eval("10 4 /").type());
		assertEquals(2147483648.0, eval("2147483647 1 +").asDouble(), 0);
		assertEquals(AtomType.INTEGER, eval("2 10 ^").type());
		assertEquals(AtomType.REAL, eval("2 -1 ^").type());
		// Cross product: [2*6-3*5, 3*4-1*6, 1*5-2*4] = [-3 6 -3]. The dot product is 4+10+18 = 32.
		assertEquals("[-3.0 6.0 -3.0]", eval("[1 2 3] [4 5 6] CROSS").toString());
		assertEquals(32.0, eval("[1 2 3] [4 5 6] DOT").asDouble(), 0);
		assertEquals("-5", eval("5 NEG").toString());
		// NOT flips all 32 bits, so #HFF becomes #HFFFFFF00.
		assertEquals("#HFFFFFF00", eval("#HFF NOT").toString());
		assertEquals(6.0, eval("3 FACTORIAL").asDouble(), 1e-9);
		// 10 percent of 200 is 20. The change from 200 to 100 is (100-200)/200*100 = -50.
		assertEquals(20.0, eval("200 10 PERCENT").asDouble(), 1e-12);
		assertEquals(-50.0, eval("200 100 PERCENTCH").asDouble(), 1e-12);
	}

	@Test
	public void complexNumbersOnlyWhileAllowed() {
		// While complex numbers are off, the root of a negative number is a NaN real.
		assertTrue(Double.isNaN(eval("-4 SQRT").asDouble()));
		stack.allowComplex(true);
		assertEquals("(0.,2.0)", eval("-4 SQRT").toString());
		// (1+2i)(3+4i) = 3+4i+6i+8i^2 = -5+10i, and the absolute value of 3+4i is 5.
		assertEquals("(-5.0,10.0)", eval("(1,2) (3,4) *").toString());
		assertEquals(5.0, eval("(3,4) ABS").asDouble(), 1e-12);
	}

	@Test
	public void angleMeasureConvertsTrigonometry() {
		stack.setAngleMeasure(AtomStackAngleMeasure.DEGREE);
		// In degrees, sin 90 = 1. In gradians, 100 gradians is a right angle, so sin 100 = 1 as
		// well.
		assertEquals(1.0, eval("90 SIN").asDouble(), 1e-12);
		assertEquals(90.0, eval("1 ASIN").asDouble(), 1e-9);
		stack.setAngleMeasure(AtomStackAngleMeasure.GRADIAN);
		assertEquals(1.0, eval("100 SIN").asDouble(), 1e-12);
		// hyperbolic functions take no angle
		assertEquals(Math.sinh(1), eval("1 SINH").asDouble(), 1e-12);
		// The inverse hyperbolic sine of 2 is ln(2+sqrt(5)).
		assertEquals(Math.log(2 + Math.sqrt(5)), eval("2 ASINH").asDouble(), 1e-12);
	}

	@Test
	public void errorsReportAndRestoreArguments() {
		stack.clear();
		// After a failed operation, its arguments are back on the stack, so "1 0" remains.
		assertEquals(AtomStack.DIVISION_BY_ZERO, stack.Eval("1 0 /"));
		assertEquals("Division by zero!", stack.errorMsg());
		assertEquals("1 0", levels());

		stack.clear();
		assertEquals(AtomStack.UNKNOWN_STACK_FUNC, stack.Eval("@"));
		assertEquals("Unknown stack function!", stack.errorMsg());

		stack.clear();
		assertEquals(AtomStack.NOT_ENOUGH_ARGS, stack.Eval("1 +"));
		assertEquals("1", levels());

		stack.clear();
		assertEquals(AtomStack.NULL_RESULT, stack.Eval("'a' 1 +"));
		assertEquals("'a' 1", levels());

		// An unknown name is pushed as a symbol, not reported as an error.
		assertTrue(eval("foo").isSymbol());
		// An empty line returns -1 and leaves the message at "OK!".
		assertEquals(-1, stack.Eval(""));
		assertEquals("OK!", stack.errorMsg());

		// Once the stack holds size() atoms, pushing one more gives FULL_STACK.
		for (int i = 0; i < stack.size(); i++)
			stack.push(new Atom(i));
		assertEquals(AtomStack.FULL_STACK, stack.Eval("1"));
	}

	@Test
	public void stackCallsAndUndo() {
		// Starting from "1 2 3 4": drop(1) removes level index 1 (the 3), swap(0,1) exchanges 4
		// and 2, and toTop(2) moves the deepest atom, 1, to the top.
		eval("1 2 3 4");
		stack.drop(1);
		assertEquals("1 2 4", levels());
		stack.swap(0, 1);
		assertEquals("1 4 2", levels());
		stack.toTop(2);
		assertEquals("4 2 1", levels());
		stack.clear();
		assertTrue(stack.isEmpty());
		// drop has no result to check, so the failure is read from errorCode.
		stack.drop(0);
		assertEquals(AtomStack.OUT_OF_BOUNDS, stack.errorCode());

		eval("5 3 +");
		assertEquals("8", levels());
		// "5 3 +" gives two undo steps, the first leaving "5" and the second "5 3". A third undo
		// returns false.
		assertTrue(stack.undo());
		assertEquals("5", levels());
		assertTrue(stack.undo());
		assertEquals("5 3", levels());
		assertFalse(stack.undo());
	}

	@Test
	public void memoryFunctions() {
		// Memory survives eval's clear: after 7 MEMSTO, 3 MEMADD brings it to 10 and 4 MEMSUB to
		// 6, which MEMRCL then returns.
		assertEquals("7", eval("7 MEMSTO").toString());
		assertEquals(7, stack.memRcl().asInteger());
		assertEquals("10", eval("3 MEMADD").toString());
		assertEquals("6", eval("4 MEMSUB").toString());
		assertEquals("6", eval("MEMRCL").toString());
		stack.Eval("MEMCLEAR");
		assertEquals(0.0, stack.getMem().asDouble(), 0);
		stack.memSto(new Atom(2));
		assertEquals("2", stack.memRcl().toString());
		stack.memClear();
		assertEquals(0.0, stack.memRcl().asDouble(), 0);
	}

	@Test
	public void variablesAndConstants() {
		// STO takes the value, then the quoted name. The bare name evaluates to the value, and 'x'
		// RCL recalls it.
		eval("5 'x' STO");
		assertEquals("6", eval("x 1 +").toString());
		assertEquals("5", eval("'x' RCL").toString());

		stack.clear();
		assertEquals(AtomStack.VARIABLE_NOT_FOUND, stack.Eval("'y' RCL"));
		assertEquals("Variable not found", stack.errorMsg());

		// A constant named x wins over the variable x: "x" now gives 1, and storing to x is
		// refused.
		AtomList constants = new AtomList();
		constants.addAtom(new Atom(1), "x");
		stack.setConst(constants);
		assertEquals("1", eval("x").toString());
		stack.clear();
		assertEquals(AtomStack.OPERATION_NOT_ALLOWED, stack.Eval("3 'x' STO"));
	}

	@Test
	public void historyAndExpressions() {
		AtomInterHistory history = new AtomInterHistory();
		history.add(new Atom(42));
		stack.setHistory(history);
		// The level number picks the history entry: 1 ANS gives 42, and 2 ANS fails while there is
		// only one entry.
		assertEquals("42", eval("1 ANS").toString());
		stack.clear();
		assertEquals(AtomStack.NULL_RESULT, stack.Eval("2 ANS"));
		// EVALEXP evaluates a quoted algebraic expression from the stack.
		assertEquals("3", eval("'1+2' EVALEXP").toString());
	}
}
