/*
 * Checks how SFDL function calls pass arguments once compiled and run for three players. It covers
 * two-argument sums, reassignment of scalar and array parameters inside the callee, and a
 * parameter declared as Int<> with no width. Each test parses a program, compiles it with
 * TestUtil.compile, runs it with TestUtil.runViff, and searches each player's output text for the
 * expected value.
 */
package org.valrinor.fairplay2viff;

import junit.framework.TestCase;

import org.junit.Test;

import sfdl.program.Environment;

public class TestFunctionArgs extends TestCase {
	@Test
	public void testTwoArguments() throws Exception {
		// The sums 3, 5 and 4 fit only inputs 1, 2 and 3 for player0, player1 and player2, since
		// p0+p1=3, p1+p2=5 and p2+p0=4.
		String program = "program BasicFunctionWithParameterProgram { "
			+ "    type Player = struct {Int<4> input, Int<4> output}; " 
			+ "    function Int<4> foo(Int<4> i, Int<4> j) {"
			+ "        foo = i + j;"
			+ "    }"
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        player0.output = foo(player0.input, player1.input); "
			+ "        player1.output = foo(player1.input, player2.input); "
			+ "        player2.output = foo(player2.input, player0.input); "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: 3"));
		assertTrue(output[1].contains("### Output of player1: 5"));
		assertTrue(output[2].contains("### Output of player2: 4"));
	}

	@Test
	public void testFunctionSimpleArgsPassedByValue() throws Exception {
		// foo overwrites both parameters and returns 1+2 = 3 whatever it is passed; player1's
		// expected 5 shows that main's i is unchanged by the call.
		String program = "program FunctionSimpleArgsPassedByValueProgram { "
			+ "    type Player = struct {Int<7> input, Int<7> output}; " 
			+ "    function Int<7> foo(Int<7> i, Int<7> j) {"
			+ "        var Int<7> res;"
			+ "        i = 1;"
			+ "        j = 2;"
			+ "        foo = i + j;"
			+ "    }"
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<7> i;"
			+ "        i = 5;"
			+ "        player0.output = foo(i, player2.input); "
			+ "        player1.output = i; "
			+ "        player2.output = player2.input; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: 3"));
		assertTrue(output[1].contains("### Output of player1: 5"));
		assertTrue(output[2].contains("### Output of player2: 3"));
	}
	
	@Test
	public void testFunctionArrayArgsPassedByValue() throws Exception {
		// foo zeroes every element of its array parameter, yet player0 must still see 7 and 8, so
		// the caller's array is expected to stay unchanged; only player0's two elements are
		// checked.
		String program = "program FunctionArrayArgsPassedByValueProgram {\n" +
				"    type Player = struct {Int<10> input, Int<10>[2] output};\n" +
				"    function void foo(Int<10>[] i) {\n" +
				"        for (j=0 to i.length)\n" +
				"            i[j] = 0;\n" +
				"    }\n" +
				"    function void main(Player player0, Player player1, Player player2) {\n" +
				"        var Int<10>[2] i;\n" +
				"        i[0] = 7;\n" +
				"        i[1] = 8;\n" +
				"        foo(i);\n" +
				"        player0.output = i;\n" +
				"        player1.output = i;\n" +
				"        player2.output = i;\n" +
				"    }\n" +
				"}\n";
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		// An array output prints one line per element, indexed as player0[0] and player0[1].
		assertTrue(output[0].contains("### Output of player0[0]: 7"));
		assertTrue(output[0].contains("### Output of player0[1]: 8"));
	}
	
	@Test
	public void testFunctionGenericIntArg() throws Exception {
		// Int<> leaves the parameter width open; foo returns its argument unchanged, so each
		// player gets back its own input, 1, 2 or 3.
		String program = "program FunctionGenericIntProgram {\n" +
				"    type Player = struct {Int<7> input, Int<7> output};\n" +
				"    function Int<7> foo(Int<> i) {\n" +
				"        foo = i;\n" +
				"    }\n" +
				"    function void main(Player player0, Player player1, Player player2) {\n" +
				"        player0.output = foo(player0.input);\n" +
				"        player1.output = foo(player1.input);\n" +
				"        player2.output = foo(player2.input);\n" + 
				"     }\n" +
				"}\n";
		Environment program2 = SFDLParser.parseSfdl(program);
		
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: 1"));
		assertTrue(output[1].contains("### Output of player1: 2"));
		assertTrue(output[2].contains("### Output of player2: 3"));
	}
}
