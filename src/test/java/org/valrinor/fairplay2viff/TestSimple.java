/*
 * Runs end-to-end tests that each parse a small SFDL program with SFDLParser.parseSfdl, turn the
 * resulting environment into program text with TestUtil.compile, run that text for three players
 * with TestUtil.runViff, and check what each player printed. Every test follows the same parse,
 * compile, run order. runViff returns one output string per player, indexed by player number.
 * Assertions search those strings for a line of the form "### Output of playerN: value". Judging
 * by the expected values, player k is given the input k+1.
 */
package org.valrinor.fairplay2viff;

import junit.framework.TestCase;

import org.junit.Test;

/**
 * Test some very simple programs
 *
 */
public class TestSimple extends TestCase {

	/**
	 * Assigns only constants, so no player input is involved. Each player gets a distinct value,
	 * so output sent to the wrong player index makes an assertion fail.
	 */
	@Test
	public void testCanCompileSimplestProgram() throws Exception {
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program Simplest " +
				"{ " +
				"    type int = Int<4>; " +
				"    type Player = struct {int output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        player0.output = 42; " +
				"        player1.output = 43; " +
				"        player2.output = 44; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		// The player count of 3 matches the three Player parameters of main, and output[i] holds
		// what player i printed.
		String[] output = TestUtil.runViff(3, prg.toString());

		assertTrue(output[0].contains("### Output of player0: 42"));
		assertTrue(output[1].contains("### Output of player1: 43"));
		assertTrue(output[2].contains("### Output of player2: 44"));
	}



	/**
	 * Passes player0's input (1) through a local variable to all three players, so each player is
	 * expected to print 1.
	 */
	@Test
	public void testSimpleVariable() throws Exception {
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program TestProgram " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> foo; " +
				"       foo = player0.input; " +
				"       player0.output = foo; " +
				"        player1.output = foo; " +
				"        player2.output = foo; " +
				"    } " +
				"}"
			);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		assertTrue(output[0].contains("### Output of player0: 1"));
		assertTrue(output[1].contains("### Output of player1: 1"));
		assertTrue(output[2].contains("### Output of player2: 1"));
	}
	
	
	/**
	 * bar takes foo's value before foo is overwritten with 4, so bar keeps 1. Players 0 and 1
	 * expect 1 and player 2 expects 4, which checks that assignment copies the value rather than
	 * aliasing the variable.
	 */
	@Test
	public void testSimpleVariableAssignmentByValue() throws Exception {
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program TestProgram " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> foo; " +
				"       var Int<4> bar; " +
				"       foo = player0.input; " +
				"       bar = foo; " +
				"       foo = 4; " +
				"       player0.output = bar; " +
				"        player1.output = bar; " +
				"        player2.output = foo; " +
				"    } " +
				"}"
			);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		assertTrue(output[0].contains("### Output of player0: 1"));
		assertTrue(output[1].contains("### Output of player1: 1"));
		assertTrue(output[2].contains("### Output of player2: 4"));
	}


	/**
	 * Each player receives the next player's input in a cycle: player0 gets player1's input 2,
	 * player1 gets player2's input 3, and player2 gets player0's input 1.
	 */
	@Test
	public void testNoCurlyBraces() throws Exception {
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program StructProgram " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        player0.output = player1.input; " +
				"        player1.output = player2.input; " +
				"        player2.output = player0.input; " +
				"    } " +
				"}"
			);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		assertTrue(output[0].contains("### Output of player0: 2"));
		assertTrue(output[1].contains("### Output of player1: 3"));
		assertTrue(output[2].contains("### Output of player2: 1"));
	}


	/**
	 * foo is declared with five elements and never filled, so .length comes from the declared size
	 * and gives 5. Only player0's output is asserted.
	 */
	@Test
	public void testArrayLength() throws Exception {
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program StructProgram " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4>[5] foo; " +
				"       player0.output = foo.length; " +
				"        player1.output = foo.length; " +
				"        player2.output = foo.length; " +
				"    } " +
				"}"
			);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		assertTrue(output[0].contains("### Output of player0: 5"));
	}


	/**
	 * The constant 128 is expected to report a bitSize of 9, one more than the eight bits 128
	 * needs in binary.
	 */
	@Test
	public void testConstantBitSize() throws Exception {
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program StructProgram " +
				"{ " +
				"    const c = 128; " +
				"   type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<2> bar; " +
				"       player0.output = c.bitSize; " +
				"        player1.output = c.bitSize; " +
				"        player2.output = c.bitSize; " +
				"    } " +
				"}"
			);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		assertTrue(output[0].contains("### Output of player0: 9"));
	}


	/**
	 * bitSize follows the declared type rather than the stored value. player1.input is Int<4>, so
	 * it gives 4, and bar is Int<2>, so it gives 2. Player1's output is not asserted.
	 */
	@Test
	public void testBitSize() throws Exception {
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program StructProgram " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<2> bar; " +
				"       player0.output = player1.input.bitSize; " +
				"        player1.output = player1.input.bitSize; " +
				"        player2.output = bar.bitSize; " +
				"    } " +
				"}"
			);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		assertTrue(output[0].contains("### Output of player0: 4"));
		assertTrue(output[2].contains("### Output of player2: 2"));
	}
	
	
	/**
	 * This test has no assertion, so it passes whenever compiling and running finish without
	 * throwing. The program overwrites b's constant 2 with player1's input and multiplies a by b,
	 * yet every player outputs only a.
	 */
	@Test
	public void testHanging() throws Exception {
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program Hanging { " +
				"   type Player = struct {Int<4> input, Int<4> output}; " +
				"   function void main(Player player0, Player player1, Player player2) { " +
				"       var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       b = 2; " +
				"       a = player0.input; " +
				"       b = player1.input; " +
				"       c = a * b; " +
				"       player0.output = a; " +
				"       player1.output = a; " +
				"       player2.output = a; " +
				"   }" +
				"}"
		);
		
		StringBuffer prg = TestUtil.compile(program);
		TestUtil.runViff(3, prg.toString());
	}
	
	
	/**
	 * a and b are never assigned before the loops add to them, so the expected 6 and 2 rely on
	 * variables starting at zero. The upper bound is excluded, so the second loop, bounded by
	 * c.length of 2, runs its body twice.
	 */
	@Test
	public void testForLoop() throws Exception {
		sfdl.program.Environment program = SFDLParser.parseSfdl(
					"program TestForLoopProgram {\n" +
					"    type Player = struct {Int<7> input, Int<7> output};\n" +
					"    function void main(Player player0, Player player1, Player player2) {\n" +
					"        var Int<7> a;\n" +
					"        var Int<7> b;\n" +
					"        var Int<7>[2] c;\n" +
					"        for (i=0 to 4)\n" +
					"            a = a + i;\n" +
					"        for (i=0 to c.length)\n" +
					"            b = b + 1;\n" +
					"        player0.output = a;\n" +
					"        player1.output = b;\n" +
					"        player2.output = b;\n" +
					"    }" +
					"}"
		);
		
		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());
		
		assertTrue(output[0].contains("### Output of player0: 6")); // 0+1+2+3
		assertTrue(output[1].contains("### Output of player1: 2")); // 1+1
	}
	
	
}
