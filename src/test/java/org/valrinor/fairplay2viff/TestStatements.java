/*
 * Checks end to end that if statements, for loops and bare blocks give the expected outputs when
 * run by three players, mostly where a condition reads player inputs. Each test parses an SFDL
 * source string into an environment, passes it to TestUtil.compile to get program text, runs that
 * text with TestUtil.runViff and searches each player's captured output for a line naming its
 * value. The steps must run in that order, since each one consumes the result of the one before.
 * output[0] to output[2] are checked against player0 to player2, and no state is kept between
 * tests.
 */
package org.valrinor.fairplay2viff;

import java.io.IOException;

import junit.framework.TestCase;

import org.junit.Test;

import sfdl.CompilerError;

/**
 * Tests of if, for and nested blocks, mostly with conditions that depend on player inputs. The
 * expected values assume that player0, player1 and player2 supply the inputs 1, 2 and 3.
 */
public class TestStatements extends TestCase {

	/**
	 * a and b both come from player1 and equal 2, so the true branch runs. That gives a = 2 + 2 =
	 * 4, and c = 3 replaces 42, while b stays 2.
	 */
	@Test
	public void testClosedIfSecretFalse() throws Exception {
		// The SFDL source is one string with no line breaks, so only the semicolons and braces
		// separate its statements. The Player struct gives each party an input field to read and
		// an output field to print.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program ClosedIfProgram1 " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       c = 42; " +
				"       b = player1.input; " +
				"       a = player1.input; " +
				"       if (a == b) { " +
				"         a = player1.input + a; " +
				"         c = player2.input; " +
				"       } else { " +
				"         a = player1.input; " +
				"         b = player1.input; " +
				"       } " +
				"       player0.output = a; " +
				"        player1.output = b; " +
				"        player2.output = c; " +
				"    } " +
				"}"
		);

		// An exception from parsing or compiling ends the test before any player runs, so such a
		// failure never shows up as a missing output line.
		StringBuffer prg = TestUtil.compile(program);
		// The 3 matches the three Player parameters of main, and the returned array is read at
		// indices 0 to 2, one entry per player.
		String[] output = TestUtil.runViff(3, prg.toString());

		// If the else branch had run, a would stay at player1's 2, so 4 is the value that shows
		// the true branch was taken.
		assertTrue(output[0].contains("### Output of player0: 4"));
		assertTrue(output[1].contains("### Output of player1: 2"));
		// c reaches 3 only through the true branch; the else branch never assigns c, so it would
		// keep 42.
		assertTrue(output[2].contains("### Output of player2: 3"));
	}
	
	/**
	 * a = 2 equals b, so the true branch runs and c = 2. The assignments to a and b in either
	 * branch do not reach the outputs.
	 */
	@Test
	public void testClosedIfSecretTrue() throws Exception {
		// Unlike the first test, the condition compares player1's input with the constant 2 rather
		// than two copies of the same input.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program ClosedIfProgram2 " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       b = 2; " +
				"       a = player1.input; " +
				"       if (a == b) { " +
				"         a = player1.input + 8; " +
				"         c = player1.input; " +
				"       } else { " +
				"         a = player1.input + 8; " +
				"         b = player1.input; " +
				"       } " +
				"       player0.output = c; " +
				"        player1.output = c; " +
				"        player2.output = c; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		// Only c reaches the outputs, and the else branch never assigns it. testNestedFor expects
		// an unassigned variable to print 0, so the value 2 here shows the true branch ran.
		assertTrue(output[0].contains("### Output of player0: 2"));
		assertTrue(output[1].contains("### Output of player1: 2"));
		assertTrue(output[2].contains("### Output of player2: 2"));
	}

	
	/**
	 * Within the taken branch the later assignment wins: a goes from 2 to 1, and c goes from 2 to
	 * 3.
	 */
	@Test
	public void testIfMultipleAssignments() throws Exception {
		// Each variable is assigned twice in the true branch, so the outputs show which of two
		// writes to the same variable in one branch is kept.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program ClosedIfProgram3 " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       b = 2; " +
				"       a = player1.input; " +
				"       if (a == b) { " +
				"         a = player1.input; " +
				"         c = player1.input; " +
				"         a = player0.input; " +
				"         c = player2.input; " +
				"       } else { " +
				"         a = player2.input; " +
				"         b = player0.input; " +
				"       } " +
				"       player0.output = a; " +
				"        player1.output = c; " +
				"        player2.output = c; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		// 1 shows that a = player0.input replaced the earlier a = player1.input. The else branch
		// would give player2's 3 instead.
		assertTrue(output[0].contains("### Output of player0: 1"));
		// player1 and player2 both print c. The 3 comes from the second write, c = player2.input,
		// not the first, which gave 2.
		assertTrue(output[1].contains("### Output of player1: 3"));
		assertTrue(output[2].contains("### Output of player2: 3"));
	}
	
	
	/**
	 * The outer condition is true, but the inner a != b compares 2 with 2 and is false. So a = 1 +
	 * 4 = 5 and c = 3, while b keeps 2.
	 */
	@Test
	public void testClosedNestedIf() throws Exception {
		// The inner if sits inside the outer true branch, so its else branch takes effect only
		// when the outer condition is true and the inner one is false.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program ClosedIfProgram4 " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       b = 2; " +
				"       a = player1.input; " +
				"       if (a == b) { " +
				"         a = player1.input; " +
				"         c = player1.input; " +
				"         if (a != b) { " +
				"           a = player0.input + 5; " +
				"           b = player1.input; " +
				"         } else { " +
				"           a = player0.input + 4; " +
				"           c = player2.input; " +
				"         } " +
				"       } else { " +
				"         a = player2.input; " +
				"         b = player0.input; " +
				"       } " +
				"       player0.output = a; " +
				"        player1.output = b; " +
				"        player2.output = c; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		// 5 needs both choices to be right. The inner true branch would give 1 + 5 = 6, and the
		// outer else would give player2's 3.
		assertTrue(output[0].contains("### Output of player0: 5"));
		// b is set to 2 in the inner true branch and to 1 in the outer else, and it already holds
		// 2. So player0 and player2 carry the branch check here, not player1.
		assertTrue(output[1].contains("### Output of player1: 2"));
		assertTrue(output[2].contains("### Output of player2: 3"));
	}
	
	
	/**
	 * Each inner condition reads values set earlier in the same branch. First a = 2 and c = 4.
	 * Then 2 != 2 is false, so a = 6 and c = 9. Then 6 != 2 is true, so a = 3 + 7 = 10 and b = 1 +
	 * 8 = 9.
	 */
	@Test
	public void testClosedDeeplyNestedIf() throws Exception {
		// A different constant is added in each branch so that the paths give different outputs.
		// Both innermost branches give a = 10, so b and c tell them apart: the innermost else
		// would leave b at 2 and set c = 3 + 10 = 13.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program ClosedIfProgram5 " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       b = 2; " +
				"       a = player1.input; " +
				"       if (a == b) { " +
				"         a = player0.input + 1; " +
				"         c = player1.input + 2; " +
				"         if (a != b) { " +
				"           a = player2.input + 3; " +
				"           b = player0.input + 4; " +
				"         } else { " +
				"           a = player0.input + 5; " +
				"           c = player2.input + 6; " +
				"           if (a != b) { " +
				"             a = player2.input + 7; " +
				"             b = player0.input + 8; " +
				"           } else { " +
				"             a = player0.input + 9; " +
				"             c = player2.input + 10; " +
				"           } " +
				"         } " +
				"       } else { " +
				"         a = player2.input + 11; " +
				"         b = player0.input + 12; " +
				"       } " +
				"       player0.output = a; " +
				"        player1.output = b; " +
				"        player2.output = c; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		assertTrue(output[0].contains("### Output of player0: 10"));
		assertTrue(output[1].contains("### Output of player1: 9"));
		// c = 9 was set in the middle else branch and is kept because the innermost true branch
		// does not assign c.
		assertTrue(output[2].contains("### Output of player2: 9"));
	}
	
	
	/**
	 * Statements after the inner if must take effect after it. The inner true branch sets a = 3
	 * and b = 1, then c = 2 and a = 3 are assigned again. That gives outputs 3, 2 and 2.
	 */
	@Test
	public void testClosedNestedIfWithOrdering() throws Exception {
		// The inner condition a == b is checked again right after a = player1.input, so it holds
		// as well. The two statements after the inner if must then overwrite what the inner branch
		// wrote.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program ClosedIfProgram6 " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       b = 2; " +
				"       a = player1.input; " +
				"       if (a == b) { " +
				"         a = player1.input; " +
				"         if (a == b) { " +
				"            a = player2.input; " +
				"            b = player0.input; " +
				"         } else { " +
				"            a = player0.input; " +
				"            c = player2.input; " +
				"         } " +
				"         c = player1.input; " +
				"         a = player2.input; " +
				"       } else { " +
				"         a = player1.input; " +
				"         b = player1.input; " +
				"       } " +
				"       player0.output = a; " +
				"        player1.output = c; " +
				"        player2.output = c; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		// The trailing a = player2.input runs last, so a is 3 whichever way the inner if went.
		assertTrue(output[0].contains("### Output of player0: 3"));
		// c = 2 comes from the trailing c = player1.input. If the inner else had run, it would
		// have set c to 3 first, and the trailing write would still have to replace it.
		assertTrue(output[1].contains("### Output of player1: 2"));
		assertTrue(output[2].contains("### Output of player2: 2"));
	}
	

	/**
	 * The loop body runs for i = 1 to 6 and adds 3 each time, so a = 2 + 6 * 3 = 20.
	 */
	@Test
	public void testClosedNestedFor()
	        throws CompilerError, InterruptedException,
	               Command.CommandException, IOException { 
		// The loop bounds are literal constants even though the enclosing if depends on player1's
		// input. The expected 20 shows that the body runs for i = 1 to 6 and that the bound 7
		// itself is not reached.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program ClosedIfProgram " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       b = 2; " +
				"       a = player1.input; " +
				"       if (a == b) { " +
				"         a = player1.input; " +
				"         c = player1.input; " +
				"         for (i=1 to 7) { " +
				"           a = a + player2.input; " +
				"           b = player0.input; " +
				"         } " +
				"       } else { " +
				"         a = player1.input; " +
				"         b = player1.input; " +
				"       } " +
				"       player0.output = a; " +
				"        player1.output = a; " +
				"        player2.output = a; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);

		// This test passes an explicit timeout to runViff instead of calling the two-argument
		// overload the other tests use. The unit of the value is set by TestUtil.
		long timeout = 10000l;
		String[] output = TestUtil.runViff(3, prg.toString(), timeout);
		// All three players print a, so the three checks test the same value once at each party.
		assertTrue(output[0].contains("### Output of player0: 20"));
		assertTrue(output[1].contains("### Output of player1: 20"));
		assertTrue(output[2].contains("### Output of player2: 20"));
	}
	
	
	/**
	 * Struct fields behave as variables inside the input-dependent branch. First a = 4 + 2 = 6.
	 * For i = 1, a gains 3 + 3 to reach 12 and color becomes 4. For i = 2, a gains 4 + 3 to reach
	 * 19. b gains 1 per iteration, going from 2 to 4.
	 */
	@Test
	public void testIfStructVariableUsage() throws Exception {
		// myBox is a local struct whose fields are set from constants before the if. They are then
		// read and updated inside the branch whose condition depends on player1.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program TestProgram " +
				"{ " +
				"    type Box = struct {Int<4> size, Int<4> color}; " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Box myBox; " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       myBox.size = 4; " +
				"       myBox.color = 3; " +
				"       b = 2; " +
				"       a = player1.input; " +
				"       if (a == b) { " +
				"         a = myBox.size + player1.input; " +
				"         c = player1.input; " +
				"         for (i=1 to 3) { " +
				"           a = a + myBox.color + player2.input; " +
				"           myBox.color = myBox.color + 1; " +
				"           b = b + player0.input; " +
				"         } " +
				"       } else { " +
				"         a = player1.input; " +
				"         b = player1.input; " +
				"       } " +
				"       player0.output = a; " +
				"       player1.output = a; " +
				"       player2.output = b; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		// This timeout is longer than the one in testClosedNestedFor. As there, TestUtil decides
		// its unit.
		String[] output = TestUtil.runViff(3, prg.toString(), 25000l);

		// 19 depends on color being updated between iterations. Without the color update, the
		// second pass would add 3 + 3 and end at 18.
		assertTrue(output[0].contains("### Output of player0: 19"));
		assertTrue(output[1].contains("### Output of player1: 19"));
		assertTrue(output[2].contains("### Output of player2: 4"));
	}
	
	
	/**
	 * a starts at 2 and the loop adds 3 for i = 1 and 2, so a is 5 and then 8; the inner a == b
	 * never holds, and a ends at 8. c is never assigned, so player2 expects 0, and b keeps 2.
	 */
	@Test
	public void testNestedFor() throws Exception {
		// The inner j loop runs only if a equals b right after an addition, which never happens
		// here. So this tests that a for loop inside an if whose body never runs leaves a
		// unchanged.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program TestProgram " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       b = 2; " +
				"       a = player1.input; " +
				"       if (a == b) { " +
				"         for (i=1 to 3) { " +
				"           a = a + player2.input; " +
				"           if (a == b) { " +
				"              for (j=1 to 4) {" +
				"                a = a + i + j; " +
				"              } " +
				"           } " +
				"         } " +
				"       } else { " +
				"         a = player1.input; " +
				"         b = player1.input; " +
				"       } " +
				"       player0.output = a; " +
				"       player1.output = b; " +
				"       player2.output = c; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		assertTrue(output[0].contains("### Output of player0: 8"));
		assertTrue(output[1].contains("### Output of player1: 2"));
		// c is declared but never assigned anywhere in this program, and the expected output for
		// it is 0.
		assertTrue(output[2].contains("### Output of player2: 0"));
	}
	
	
	/**
	 * With size 1 and color 2, a starts at 3. For i = 1, a becomes 8 and the inner condition is
	 * false. Each j step then adds 2 + 1 + 3 and afterwards 2 + b + 1 with b = 2, reaching 41, and
	 * b = 1 + 1 * 2 = 3. For i = 2, a becomes 46, and each j step adds 7 and then 6 with b now 3,
	 * reaching 85. Then b = 1 + 2 * 3 = 7, and c ends at 3.
	 */
	@Test
	public void testComplexIfForBlockStruct() throws Exception {
		// The j loop runs three times in each of the two passes of the i loop, so the bare block
		// inside it runs six times in all. b is updated only after each full j loop, never inside
		// it, so every j step in a pass reads the same b.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program TestProgram " +
				"{ " +
				"    type Box = struct {Int<4> size, Int<4> color}; " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Box myBox; " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       myBox.size = 1; " +
				"       myBox.color = 2; " +
				"       b = 2; " +
				"       a = player1.input; " +
				"       if (a == b) { " +
				"         a = myBox.size + player1.input; " +
				"         c = player1.input; " +
				"         for (i=1 to 3) { " +
				"           a = a + myBox.color + player2.input; " +
				"           if (a == b) { " +
				"             a = player1.input; " +
				"             c = player2.input; " +
				"           } " +
				"           else { " +
				"             for (j=1 to 4) { " +
				"               a = a + myBox.color + i + player2.input; " +
				"               { " +
				"                 a = myBox.color + a + b + myBox.size; " +
				"               } " +
				"             } " +
				"             b = player0.input + i * b; " +
				"           } " +
				"           c = player2.input; " +
				"         } " +
				"       } else { " +
				"         a = player1.input; " +
				"         b = player1.input; " +
				"       } " +
				"       player0.output = a; " +
				"       player1.output = b; " +
				"       player2.output = c; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		// 85 depends on b changing between passes. If b had stayed 2, each j step in the second
		// pass would add 7 and then 5, ending at 46 + 36 = 82.
		assertTrue(output[0].contains("### Output of player0: 85"));
		// b = player0.input + i * b reads the previous b, so the second pass gives 1 + 2 * 3 = 7
		// rather than 1 + 2 * 2 = 5.
		assertTrue(output[1].contains("### Output of player1: 7"));
		// c is set to player2.input at the end of each pass whichever inner branch ran, so its
		// final 3 does not show which branch was taken.
		assertTrue(output[2].contains("### Output of player2: 3"));
	}
	
	
	/**
	 * The inner block runs as part of the taken branch, so a = 1 + 3 = 4 overrides the earlier 2.
	 */
	@Test
	public void testClosedNestedBlock() throws Exception {
		// The braces with no keyword before them form a bare block whose statements run in order
		// as part of the true branch.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program ClosedIfProgram8 " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       b = 2; " +
				"       a = player1.input; " +
				"       if (a == b) { " +
				"         a = player1.input; " +
				"         c = player1.input; " +
				"         { " +
				"           a = 1 + player2.input; " +
				"           b = player0.input; " +
				"         } " +
				"       } else { " +
				"         a = player1.input; " +
				"         b = player1.input; " +
				"       } " +
				"       player0.output = a; " +
				"       player1.output = a; " +
				"       player2.output = a; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		// The else branch, and the true branch without the block, would both leave a at 2. So 4
		// shows that the assignment inside the block took effect.
		assertTrue(output[0].contains("### Output of player0: 4"));
		assertTrue(output[1].contains("### Output of player1: 4"));
		assertTrue(output[2].contains("### Output of player2: 4"));
	}
	
	/**
	 * a and b are both set from constants, so the condition does not depend on any input. The true
	 * branch gives a = 1 and c = 2, and b stays 2.
	 */
	@Test
	public void testPublicIf()
	        throws CompilerError, InterruptedException,
	               Command.CommandException, IOException {
		// a and b get only constants before the if, so the condition a == b reads no input. The
		// branches still read inputs.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program TestProgram " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       b = 2; " +
				"       a = 2; " +
				"       if (a == b) { " +
				"         a = player0.input; " +
				"         c = player1.input; " +
				"       } else { " +
				"         a = player2.input; " +
				"         b = player2.input; " +
				"       } " +
				"       player0.output = a; " +
				"        player1.output = b; " +
				"        player2.output = c; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		// 1 is player0's input, which the true branch selects; the else branch would give
		// player2's 3.
		assertTrue(output[0].contains("### Output of player0: 1"));
		// b keeps the constant 2 only because the else branch, which would set b to 3, did not
		// run.
		assertTrue(output[1].contains("### Output of player1: 2"));
		assertTrue(output[2].contains("### Output of player2: 2"));
	}
	

	/**
	 * foo holds 1, 2 and 3, and 1 + 1 == 2 holds. So foo[2] = 2 + 1 = 3, foo[0] is set to 1 again,
	 * and foo[1] stays 2.
	 */
	@Test
	public void testClosedIfArrayConstantIndex() throws Exception {
		// The array is indexed only by constants, and before the if each element is filled from a
		// different player's input.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program ClosedIfConstantIndexProgram " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4>[3] foo; " +
				"       foo[0] = player0.input; " +
				"       foo[1] = player1.input; " +
				"       foo[2] = player2.input; " +
				"       if (foo[0] + 1 == foo[1]) { " +
				"         foo[2] = player1.input + foo[0]; " +
				"         foo[0] = player0.input; " +
				"       } else { " +
				"         foo[1] = player0.input; " +
				"         foo[2] = player2.input; " +
				"       } " +
				"       player0.output = foo[0]; " +
				"        player1.output = foo[1]; " +
				"        player2.output = foo[2]; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		assertTrue(output[0].contains("### Output of player0: 1"));
		// player1's 2 is what separates the branches here: the else branch would set foo[1] to
		// player0's 1.
		assertTrue(output[1].contains("### Output of player1: 2"));
		// foo[2] is 3 on either path: 2 + 1 in the true branch, or player2's 3 in the else branch.
		assertTrue(output[2].contains("### Output of player2: 3"));
	}
	
	
	/**
	 * This differs from the test above only in that foo[0] receives foo.length, which is 3, inside
	 * the input-dependent branch.
	 */
	@Test
	public void testClosedIfArrayLengthIndex() throws Exception {
		// foo.length is read inside the input-dependent branch and equals the size 3 declared in
		// Int<4>[3].
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program ClosedIfConstantIndexProgram " +
				"{ " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Int<4>[3] foo; " +
				"       foo[0] = player0.input; " +
				"       foo[1] = player1.input; " +
				"       foo[2] = player2.input; " +
				"       if (foo[0] + 1 == foo[1]) { " +
				"         foo[2] = player1.input + foo[0]; " +
				"         foo[0] = foo.length; " +
				"       } else { " +
				"         foo[1] = player0.input; " +
				"         foo[2] = player2.input; " +
				"       } " +
				"       player0.output = foo[0]; " +
				"        player1.output = foo[1]; " +
				"        player2.output = foo[2]; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		// 3 comes from foo.length. The else branch would leave foo[0] at player0's 1.
		assertTrue(output[0].contains("### Output of player0: 3"));
		assertTrue(output[1].contains("### Output of player1: 2"));
		assertTrue(output[2].contains("### Output of player2: 3"));
	}
	
	
	/**
	 * This is the same program as testComplexIfForBlockStruct, except that a is set from a
	 * constant and the inner condition is 1 == b. b is 2 and then 3, so that condition stays false
	 * just as a == b did there, and the expected outputs are the same.
	 */
	@Test
	public void testPublicComplexIfForBlockStruct() throws Exception {
		// Here the outer if compares only constants. The inner 1 == b reads b, which the loop sets
		// from player0.input, so from the second pass on that condition depends on an input.
		sfdl.program.Environment program = SFDLParser.parseSfdl(
				"program TestProgram " +
				"{ " +
				"    type Box = struct {Int<4> size, Int<4> color}; " +
				"    type Player = struct {Int<4> input, Int<4> output}; " +
				"    function void main(Player player0, Player player1, Player player2) { " +
				"        var Box myBox; " +
				"        var Int<4> a; " +
				"       var Int<4> b; " +
				"       var Int<4> c; " +
				"       myBox.size = 1; " +
				"       myBox.color = 2; " +
				"       b = 2; " +
				"       a = 2; " +
				"       if (a == b) { " +
				"         a = myBox.size + player1.input; " +
				"         c = player1.input; " +
				"         for (i=1 to 3) { " +
				"           a = a + myBox.color + player2.input; " +
				"           if (1 == b) { " +
				"             a = player1.input; " +
				"             c = player2.input; " +
				"           } " +
				"           else { " +
				"             for (j=1 to 4) { " +
				"               a = a + myBox.color + i + player2.input; " +
				"               { " +
				"                 a = myBox.color + a + b + myBox.size; " +
				"               } " +
				"             } " +
				"             b = player0.input + i * b; " +
				"           } " +
				"           c = player2.input; " +
				"         } " +
				"       } else { " +
				"         a = player1.input; " +
				"         b = player1.input; " +
				"       } " +
				"       player0.output = a; " +
				"       player1.output = b; " +
				"       player2.output = c; " +
				"    } " +
				"}"
		);

		StringBuffer prg = TestUtil.compile(program);
		String[] output = TestUtil.runViff(3, prg.toString());

		// The expected values match those of testComplexIfForBlockStruct, where both conditions
		// read inputs. So the two forms of this program must give the same results.
		assertTrue(output[0].contains("### Output of player0: 85"));
		assertTrue(output[1].contains("### Output of player1: 7"));
		assertTrue(output[2].contains("### Output of player2: 3"));
	}

}
