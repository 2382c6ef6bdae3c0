/*
 * Tests the algebraic interpreter wired to a stack, with the stack and interpreter sharing one
 * variable list and one history. calc requires both parsing and evaluation to succeed, puts the
 * interpreter's error message in the failure text and returns the result as text. The tests cover
 * precedence, minus after postfix operators, literals, assignment, ANS, complex values and the
 * error codes and positions.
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
 * Algebraic expressions through AtomInter on a stack.
 */
@RunWith(RobolectricTestRunner.class)
public class AtomInterTest {
	private AtomStack stack;
	private AtomInter inter;
	private AtomInterHistory history;

	@Before
	public void setUp() {
		stack = new AtomStack();
		history = new AtomInterHistory();
		// The stack and interpreter share this history and this vars list, so a variable stored by
		// an expression shows up in stack.getVariables().
		stack.setHistory(history);
		AtomList vars = new AtomList();
		stack.setVars(vars);
		inter = new AtomInter();
		inter.setStack(stack);
		inter.setVars(vars);
		inter.setHistory(history);
	}

	private String calc(String expr) {
		// Because && short-circuits, calcExp runs only after a successful parse.
		assertTrue(expr + ": " + inter.errorMsg(), inter.parseExpression(expr) && inter.calcExp());
		return inter.getResult().toString();
	}

	@Test
	public void expressionsFollowPrecedenceAndNegation() {
		assertEquals("14", calc("2*(3+4)"));
		assertEquals("14", calc("2+3*4"));
		assertEquals(6.0, AtomUtils.String2Double(calc("2sin(0)+3!")), 1e-12);
		assertEquals("0.5", calc("50%"));
		// a '-' after a postfix operator subtracts
		assertEquals(4.0, AtomUtils.String2Double(calc("3!-2")), 1e-12);
		// 50% is 0.5, and 0.5 - 1 gives -0.5.
		assertEquals(-0.5, AtomUtils.String2Double(calc("50%-1")), 1e-12);
		assertEquals("-2", calc("-3+1"));
		assertEquals("-6", calc("2*-3"));
		assertEquals("1", calc("8/4/2"));
		// Grouping from the right would give 2^9 = 512, so the expected 64 = (2^3)^2 means ^
		// groups from the left, as / does in 8/4/2 = 1.
		assertEquals("64", calc("2^3^2"));
		// #hFF is 255, and 255 + 1 gives 256.
		assertEquals("256", calc("#hFF+1"));
		assertEquals("12", calc("3 * 4"));
		assertEquals("7", calc(" 1 + 2 * 3 "));
		// The interpreter leaves nothing on the shared stack.
		assertEquals(0, stack.count());
	}

	@Test
	public void variablesHistoryAndComplex() {
		assertEquals("5", calc("x:=5"));
		assertEquals("25", calc("x^2"));
		// The STO operator stores the left value under the name on its right and yields the stored
		// value.
		assertEquals("7", calc("7" + AtomFunc.STO_STR + "y"));
		assertEquals("7", stack.getVariables().getAtom("y").toString());
		history.add(new Atom(42));
		// ANS(1) yields 42, the entry just added.
		assertEquals("43", calc("ANS(1)+1"));
		// Complex literals are only tested after allowComplex(true).
		stack.allowComplex(true);
		assertEquals("(1.0,2.0)", calc("(1,2)"));
		assertEquals("(2.0,3.0)", calc("(1,2)+(1,1)"));
	}

	@Test
	public void errorsGiveCodeAndMessage() {
		assertFalse(inter.parseExpression("2+)"));
		assertEquals(2, inter.errorCode());
		// Positions count from 1: in "2+)" the ')' is at 1-based position 3, and in "sqrt(4) + zz"
		// the name zz starts at position 11.
		assertEquals("Error code 2 at pos.3 in: )", inter.errorMsg());
		assertFalse(inter.parseExpression("(1+2"));
		assertEquals(11, inter.errorCode());
		assertFalse(inter.parseExpression("2+"));
		assertEquals(10, inter.errorCode());
		assertFalse(inter.parseExpression("2$"));
		assertEquals(5, inter.errorCode());
		// A function name without parentheses gets the same code 10 as an expression that ends in
		// an operator.
		assertFalse(inter.parseExpression("sin 2"));
		assertEquals(10, inter.errorCode());
		// Division by zero passes the parse and fails only in calcExp.
		assertTrue(inter.parseExpression("1/0"));
		assertFalse(inter.calcExp());
		assertEquals(14, inter.errorCode());
		assertTrue(inter.parseExpression("sqrt(4) + zz"));
		assertFalse(inter.calcExp());
		assertEquals("Error code 6 at pos.11 in: zz", inter.errorMsg());
		// Filling the stack to size() makes a later evaluation fail with code 14, the same code as
		// division by zero.
		for (int i = 0; i < stack.size(); i++)
			stack.push(new Atom(i));
		assertTrue(inter.parseExpression("1+2"));
		assertFalse(inter.calcExp());
		assertEquals(14, inter.errorCode());
	}
}
