/*
 * Compiles small three-player SFDL programs with SFDLParser and TestUtil, runs them through
 * TestUtil.runViff, and checks the output each player prints. run wraps a body in a main that
 * declares an Int<8> a, gives a to player0 and player1, and sends player2's input back to player2.
 */
package org.valrinor.fairplay2viff;

import junit.framework.TestCase;

/**
 * Ifs that TestStatements leaves out: a secret if without else, and ifs on public values. The
 * players' inputs are 1, 2 and 3.
 */
public class TestIfs extends TestCase {
	/**
	 * The first argument is the player count; the returned array holds each player's printed text,
	 * read below by player index.
	 */
	private String[] run(String body) throws Exception {
		return TestUtil.runViff(3, TestUtil.compile(SFDLParser.parseSfdl("program IfProgram {"
			+ "    type Player = struct {Int<8> input, Int<8> output};"
			+ "    function void main(Player player0, Player player1, Player player2) {"
			+ "        var Int<8> a;"
			+ body
			+ "        player0.output = a;"
			+ "        player1.output = a;"
			+ "        player2.output = player2.input;"
			+ "    } }")).toString());
	}

	public void testSecretIfWithoutElse() throws Exception {
		String[] output = run("a = 5;"
			+ "if (player0.input < player1.input) a = a + player2.input;"
			+ "if (player1.input < player0.input) { a = 100; player2.input = 0; }");
		// Inputs 1 < 2, so a becomes 5 + 3 = 8 and the second if is skipped, which leaves
		// player2's input at 3.
		assertTrue(output[0].contains("### Output of player0: 8"));
		assertTrue(output[1].contains("### Output of player1: 8"));
		assertTrue(output[2].contains("### Output of player2: 3"));
	}

	public void testPublicIfElsifElseInLoop() throws Exception {
		String[] output = run("for (i = 0 to 4) {"
			+ "    if (i == 1) a = a + 10;"
			+ "    elsif (i > 2) a = a + player1.input;"
			+ "    else a = a + 1;"
			+ "}");
		assertTrue(output[0].contains("### Output of player0: 14"));
	}
}
