/*
 * Checks how binary operators in SFDL programs come through translation. Each program is parsed
 * with SFDLParser, compiled with TestUtil.compile, and run for three players with
 * TestUtil.runViff. For supported operators, each player's output text must contain a "### Output
 * of playerN: value" line. Division and shifts must instead be rejected at compile time with a
 * CompilerError carrying a fixed message. The expected values assume fixed player inputs, noted
 * per test.
 */
package org.valrinor.fairplay2viff;

import junit.framework.TestCase;

import org.junit.Test;

import sfdl.CompilerError;
import sfdl.program.Environment;

public class TestBinaryExpressions extends TestCase {
	@Test
	public void testAddition() throws Exception {
		// player1's input plus 1 must give 3, so these assertions assume player1 supplies 2; all
		// three players receive the same c.
		String program = "program AddProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<4> a;"
			+ "        var Int<4> b;"
			+ "        var Int<4> c;"
			+ "        a = player1.input;"
			+ "        b = 1;"
			+ "        c = a + b;"
			+ "        player0.output = c; "
			+ "        player1.output = c; "
			+ "        player2.output = c; "
			+ "    } "
			+ "}"; 
		// Parsing sits outside any try block, so a parse error fails the test through the declared
		// throws Exception.
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		// The player count passed here matches the three Player parameters of main.
		String[] output = TestUtil.runViff(3, prg.toString());
		// output[i] holds player i's text; contains lets the output line appear anywhere in it.
		assertTrue(output[0].contains("### Output of player0: 3"));
		assertTrue(output[1].contains("### Output of player1: 3"));
		assertTrue(output[2].contains("### Output of player2: 3"));
	}

	@Test
	public void testSubtraction() throws Exception {
		// player2's input minus 1 must be 2, so these assertions assume player2 supplies 3.
		String program = "program SubProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<4> a;"
			+ "        var Int<4> b;"
			+ "        var Int<4> c;"
			+ "        a = player2.input;"
			+ "        b = 1;"
			+ "        c = a - b;"
			+ "        player0.output = c; "
			+ "        player1.output = c; "
			+ "        player2.output = c; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: 2"));
		assertTrue(output[1].contains("### Output of player1: 2"));
		assertTrue(output[2].contains("### Output of player2: 2"));
	}
	
	@Test
	public void testMultiplication() throws Exception {
		// Multiplying by 1 keeps player2's input, 3, for every player.
		String program = "program SubProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<4> a;"
			+ "        var Int<4> b;"
			+ "        var Int<4> c;"
			+ "        a = player2.input;"
			+ "        b = 1;"
			+ "        c = a * b;"
			+ "        player0.output = c; "
			+ "        player1.output = c; "
			+ "        player2.output = c; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: 3"));
		assertTrue(output[1].contains("### Output of player1: 3"));
		assertTrue(output[2].contains("### Output of player2: 3"));
	}

	@Test
	public void testDivision() throws Exception {
		// Only compilation is attempted; the program parses, so the CompilerError must come from
		// TestUtil.compile with exactly this message.
		String program = "program DivProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<4> a;"
			+ "        var Int<4> b;"
			+ "        var Int<4> c;"
			+ "        a = player2.input;"
			+ "        b = 1;"
			+ "        c = a / b;"
			+ "        player0.output = c; "
			+ "        player1.output = c; "
			+ "        player2.output = c; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		// fail throws an AssertionFailedError, which the CompilerError catch does not intercept,
		// so a compile that succeeds fails the test.
		try {
			TestUtil.compile(program2);
			fail("Missing Exception.");
		} catch (CompilerError ex) {
			// assertEquals compares the whole message, so any change to the compiler's wording
			// breaks this test.
			assertEquals("Division is not supported", ex.getMessage());
		}
	}

	@Test
	public void testLeftSignedShift() throws Exception {
		// All three shift tests expect one shared message, so <<, >> and >>> must be rejected with
		// the same text.
		String program = "program LeftSignedShiftProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<4> a;"
			+ "        var Int<4> b;"
			+ "        var Int<4> c;"
			+ "        a = player2.input;"
			+ "        b = 1;"
			+ "        c = a << b;"
			+ "        player0.output = c; "
			+ "        player1.output = c; "
			+ "        player2.output = c; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		try {
			TestUtil.compile(program2);
			fail("Missing Exception.");
		} catch (CompilerError ex) {
			assertEquals("Shift is not supported", ex.getMessage());
		}
	}

	@Test
	public void testRightSignedShift() throws Exception {
		// Arithmetic right shift; like << it must stop compilation with the shared shift message.
		String program = "program RightSignedShiftProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<4> a;"
			+ "        var Int<4> b;"
			+ "        var Int<4> c;"
			+ "        a = player2.input;"
			+ "        b = 1;"
			+ "        c = a >> b;"
			+ "        player0.output = c; "
			+ "        player1.output = c; "
			+ "        player2.output = c; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		try {
			TestUtil.compile(program2);
			fail("Missing Exception.");
		} catch (CompilerError ex) {
			assertEquals("Shift is not supported", ex.getMessage());
		}
	}

	@Test
	public void testLogicalRightShift() throws Exception {
		// >>> is checked separately from >> but expects the same message.
		String program = "program LogicalRightShiftProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<4> a;"
			+ "        var Int<4> b;"
			+ "        var Int<4> c;"
			+ "        a = player2.input;"
			+ "        b = 1;"
			+ "        c = a >>> b;"
			+ "        player0.output = c; "
			+ "        player1.output = c; "
			+ "        player2.output = c; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		try {
			TestUtil.compile(program2);
			fail("Missing Exception.");
		} catch (CompilerError ex) {
			assertEquals("Shift is not supported", ex.getMessage());
		}
	}

	@Test
	public void testBooleanEqualityCompareDynamicStatic() throws Exception {
		// a is 3 and player0's input is compared against it; the expected False means player0
		// supplies some other value.
		String program = "program BooleanEqualityProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<4> a;"
			+ "        var Boolean b;"
			+ "        a = 3;"
			+ "        b = player0.input == a;"
			+ "        player0.output = b; "
			+ "        player1.output = b; "
			+ "        player2.output = b; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: False"));
		assertTrue(output[1].contains("### Output of player1: False"));
		assertTrue(output[2].contains("### Output of player2: False"));
	}

	@Test
	public void testBooleanEqualityStaticDynamic() throws Exception {
		// a is never assigned, so the comparison relies on its default value, which
		// TestFairPlay2Viff expects to be 0; the expected False means player1's input is not 0.
		String program = "program BooleanEqualityProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<4> a;"
			+ "        var Boolean b;"
			+ "        b = a == player1.input;"
			+ "        player0.output = b; "
			+ "        player1.output = b; "
			+ "        player2.output = b; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: False"));
		assertTrue(output[1].contains("### Output of player1: False"));
		assertTrue(output[2].contains("### Output of player2: False"));
	}

	@Test
	public void testBooleanEqualityStaticStatic() throws Exception {
		// Both sides are the same plain variable, so the expected True does not depend on any
		// player input.
		String program = "program BooleanEqualityProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<4> a;"
			+ "        var Boolean b;"
			+ "        b = a == a;"
			+ "        player0.output = b; "
			+ "        player1.output = b; "
			+ "        player2.output = b; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		// Boolean results appear in the output as True or False.
		assertTrue(output[0].contains("### Output of player0: True"));
		assertTrue(output[1].contains("### Output of player1: True"));
		assertTrue(output[2].contains("### Output of player2: True"));
	}

	@Test
	public void testBooleanEqualitySecretEqualsSecret() throws Exception {
		// Comparing one secret input with itself must yield True for every player.
		String program = "program BooleanEqualityProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Boolean b;"
			+ "        b = player0.input == player0.input;"
			+ "        player0.output = b; "
			+ "        player1.output = b; "
			+ "        player2.output = b; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: True"));
		assertTrue(output[1].contains("### Output of player1: True"));
		assertTrue(output[2].contains("### Output of player2: True"));
	}

	@Test
	public void testBooleanEqualitySecretNotEqualsSecret() throws Exception {
		// This Player declares a Boolean output, unlike the earlier equality tests, which write
		// the Boolean result into an Int<4> output; player0's and player2's inputs must differ for
		// False.
		String program = "program BooleanEqualityProgram { "
			+ "    type Player = struct {Int<4> input, Boolean output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Boolean b;"
			+ "        b = player0.input == player2.input;"
			+ "        player0.output = b; "
			+ "        player1.output = b; "
			+ "        player2.output = b; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: False"));
		assertTrue(output[1].contains("### Output of player1: False"));
		assertTrue(output[2].contains("### Output of player2: False"));
	}

	@Test
	public void testBooleanOrSecretSecret() throws Exception {
		// Both inputs are Boolean here; True for every player means at least one of player0's and
		// player2's inputs is true.
		String program = "program BooleanEqualityProgram { "
			+ "    type Player = struct {Boolean input, Boolean output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Boolean b;"
			+ "        b = player0.input || player2.input;"
			+ "        player0.output = b; "
			+ "        player1.output = b; "
			+ "        player2.output = b; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: True"));
		assertTrue(output[1].contains("### Output of player1: True"));
		assertTrue(output[2].contains("### Output of player2: True"));
	}

	@Test
	public void testEqualsBool() throws Exception {
		// player2's output echoes player0's input, so its expected True means that input is true.
		// That makes a == player0.input true for player1, and ANDing with b keeps it true for
		// player0.
		String program = "program CombineEqualsBoolProgram { "
			+ "    type Player = struct {Boolean input, Boolean output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Boolean a;"
			+ "        var Boolean b;"
			+ "        a = true;"
			+ "        b = true;"
			+ "        player0.output = (a == player0.input) && b;"
			+ "        player1.output = a == player0.input; "
			+ "        player2.output = player0.input; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: True"));
		assertTrue(output[1].contains("### Output of player1: True"));
		assertTrue(output[2].contains("### Output of player2: True"));
	}
}
