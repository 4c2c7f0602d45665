/*
 * Checks that a declared but never assigned Int<4> variable holds 0: the program sends it to all
 * three players, and each run's output must show 0.
 */
package org.valrinor.fairplay2viff;

import junit.framework.TestCase;

import org.junit.Test;

import sfdl.program.Environment;

public class TestFairPlay2Viff extends TestCase {

	@Test
	public void testDefaultVariableInitializationSimple() throws Exception {
		String program = "program DefaultVariableInitializationSimpleProgram { "
			+ "    type Player = struct {Int<4> output}; " 
			+ "    function void main(Player player0, Player player1, Player player2) { " 
			+ "        var Int<4> a;"
			+ "        player0.output = a; "
			+ "        player1.output = a; "
			+ "        player2.output = a; "
			+ "    } "
			+ "}"; 
		Environment program2 = SFDLParser.parseSfdl(program);
		
		// No Player input is declared, so the result cannot depend on what the players supply.
		StringBuffer prg = TestUtil.compile(program2);
		String[] output = TestUtil.runViff(3, prg.toString());
		assertTrue(output[0].contains("### Output of player0: 0"));
		assertTrue(output[1].contains("### Output of player1: 0"));
		assertTrue(output[2].contains("### Output of player2: 0"));		
	}
	
}
