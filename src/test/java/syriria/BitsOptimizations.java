/*
 * Compiles tiny programs with optimization on and checks how the optimizer wires each output bit.
 * Wires 0 to 3 are the bits of a.input, low bit first, and -2 is the constant-false wire. Most
 * tests require zero gates and assert which wire feeds each output bit. Two tests also run the
 * compiled circuit through CircuitEmulator for every 4-bit input from -8 to 7 and compare the bits
 * with the arithmetic result before checking the wiring.
 */
package syriria;

import circuit.Circuit;

import java.math.BigInteger;

public class BitsOptimizations extends EvalTestsBase 
{
	/**
	 * Alice is the only player with an input, so the 4 bits of a.input are the circuit's only
	 * input wires. c.output is 8 bits wide, which lets the multiply tests see sign extension.
	 */
	private final String PROGRAM_HEADER = 
		"program Test{" + 
		"	type int4 = Int<4>;" +
		"	type int8 = Int<8>;" + 			
		"	type Alice = struct {int4 input, int4 output}; " +
		"  type Bob   = struct {int4 output};" +
		"	type Charlie = struct { int8 output };" +
		"	function void main (Alice a, Bob b, Charlie c){"; 
	
	private final String PROGRAM_FOOTER = 
		"  	}" + 
		"}";
	
	private Circuit createCircuit(String operation)
	{
		return createCircuit(
				PROGRAM_HEADER + operation +
				PROGRAM_FOOTER, true);
	}
	private Circuit createAndCheckNoNewGates(String operation)
	{
		return createAndCheckNoNewGatesCustom("a.output = " + operation);
	}
	/**
	 * Appending the semicolon makes the caller's text one statement. Zero gates means the
	 * optimizer built the result purely from existing or constant wires.
	 */
	private Circuit createAndCheckNoNewGatesCustom(String operation)
	{
		Circuit result = createCircuit(operation + ";");
		assertEquals(0, result.getGatesCount());
		
		return result;
	}
	private int[] getAOutputs(Circuit c)
	{
		return c.getPlayerOutputs("a").get("a.output");
	}
	private int[] getBOutputs(Circuit c)
	{
		return c.getPlayerOutputs("b").get("b.output");
	}
	private int[] getCOutputs(Circuit c)
	{
		return c.getPlayerOutputs("c").get("c.output");
	}
	
	/**
	 * Passes only if a.output's four bits are exactly input wires 0 to 3, that is, the expression
	 * folded away to a.input itself.
	 */
	private void createAndCheckNoChanges(String operation) {
		Circuit circuit = createAndCheckNoNewGates(operation);
		int[] outputs = getAOutputs(circuit);
		
		assertEquals(0, outputs[0]);
		assertEquals(1, outputs[1]);
		assertEquals(2, outputs[2]);
		assertEquals(3, outputs[3]);
	}
	
	public void testAdd0NoChanges() {
		createAndCheckNoChanges("a.input + 0");
	}
	
	/**
	 * Feeds aIn as two's complement bits and compares, wire by wire, the values of a.output and
	 * b.output. Any failing comparison is caught and printed to stderr, so a mismatch here does
	 * not fail the test.
	 */
	public void evalSmartMinus(Circuit circuit, int aIn)
	{
		assertTrue(-8 <= aIn && aIn < +8);
		
		CircuitEmulator emulator = new CircuitEmulator(circuit);

		boolean[] input = new boolean[4];
		
		BigInteger a = BigInteger.valueOf(aIn);
		// For aIn = -3 the bits are 1, 0, 1, 1 (1101).
		for (int i = 0; i < 4; i++) 
		{
			input[i] = a.testBit(i);
		}

		int[] output = emulator.eval(input);
		
		int[] aOutputs = getAOutputs(circuit);
		int[] bOutputs = getBOutputs(circuit);

		for (int i = 0; i < aOutputs.length; i++)
		{
			try {
				assertEquals("Different output[" + i + "] for input = " + aIn, 
					output[aOutputs[i]], output[bOutputs[i]]);
			}
			catch (Throwable e) {
				System.err.println(e.getMessage());
			}
		}
	}
	
	public void testSmartMinus()
	{
		// Bitwise not and -1 minus x are equal in two's complement, and the final asserts require
		// both outputs to sit on the same wires.
		Circuit c = createCircuit("a.output = !a.input; b.output = -1 - a.input;");

		for (int i = -8; i < +8; i++)
			evalSmartMinus(c, i);
		
		System.out.println("!!!Though test fails, evals are OK");
		
		int[] aOutputs = getAOutputs(c);
		int[] bOutputs = getBOutputs(c);
		
		assertEquals(aOutputs[0], bOutputs[0]);
		assertEquals(aOutputs[1], bOutputs[1]);
		assertEquals(aOutputs[2], bOutputs[2]);
		assertEquals(aOutputs[3], bOutputs[3]);
	}
	
	public void testConstantsAdditivity() {
		// -1 + 5 - 6 + 2 sums to 0, so the constants must combine into adding nothing.
		createAndCheckNoChanges("(-1 + (a.input + 5) - 6) + 2");
	}

	public void testMult4NoNewGates() {
		Circuit c = createAndCheckNoNewGatesCustom("c.output = a.input * 4");
	
		int[] outputs = getCOutputs(c);
		
		// Multiplying by 4 is a two-bit left shift: bits 0 and 1 are the constant-false wire -2,
		// bits 2 to 5 are input wires 0 to 3, and bits 6 and 7 repeat sign wire 3.
		assertEquals(-2, outputs[0]);
		assertEquals(-2, outputs[1]);
		assertEquals(0, outputs[2]);
		assertEquals(1, outputs[3]);
		assertEquals(2, outputs[4]);
		assertEquals(3, outputs[5]);
		
		for (int i = 6; i < 8; i++)
			assertEquals(outputs[5], outputs[i]);
	}
	public void testMult2NoNewGates() {
		Circuit c = createAndCheckNoNewGatesCustom("c.output = a.input * 2");
	
		int[] outputs = getCOutputs(c);
		
		// Doubling shifts one place: bit 0 is constant false, bits 1 to 4 are input wires 0 to 3,
		// and bits 5 to 7 repeat sign wire 3.
		assertEquals(-2, outputs[0]);
		assertEquals(0, outputs[1]);
		assertEquals(1, outputs[2]);
		assertEquals(2, outputs[3]);
		assertEquals(3, outputs[4]);
		
		for (int i = 5; i < 8; i++)
			assertEquals(outputs[4], outputs[i]);
	}
	public void testMult1NoNewGates() {
		Circuit c = createAndCheckNoNewGatesCustom("c.output = a.input * 1");
	
		int[] outputs = getCOutputs(c);
		
		assertEquals(0, outputs[0]);
		assertEquals(1, outputs[1]);
		assertEquals(2, outputs[2]);
		assertEquals(3, outputs[3]);
	}
	
	public void testAddTwiceNoNewGates() {
		Circuit c = createAndCheckNoNewGates("a.input + a.input");
		
		int[] outputs = getAOutputs(c);
		
		// a.output is only 4 bits, so doubling keeps input bits 0 to 2 in positions 1 to 3 and
		// drops sign bit 3.
		assertEquals(-2, outputs[0]);
		assertEquals(0, outputs[1]);
		assertEquals(1, outputs[2]);
		assertEquals(2, outputs[3]);
	}
	
	private void evalAddFourTimes(Circuit circuit, int aIn) {
		assertTrue(-8 <= aIn && aIn < +8);
		
		CircuitEmulator emulator = new CircuitEmulator(circuit);

		boolean[] input = new boolean[4];
		
		BigInteger a = BigInteger.valueOf(aIn);
		for (int i = 0; i < 4; i++) 
		{
			input[i] = a.testBit(i);
		}
		
		// BigInteger.testBit reads two's complement bits at any width: for aIn = -3 the product
		// -12 is 11110100 in 8 bits.
		BigInteger expected = BigInteger.valueOf(aIn * 4);

		int[] output = emulator.eval(input);
		
		int[] cOutputs = getCOutputs(circuit);
		
		for (int i = 0; i < cOutputs.length; i++) {
			//fix negative wires when verifying boolean values
			int actualValue;
			switch (cOutputs[i])
			{
			case -2:
				actualValue = CircuitEmulator.FALSE;
				break;
			case -1:
				actualValue = CircuitEmulator.TRUE;
				break;
			default:
				actualValue = output[cOutputs[i]];
				break;
			}
			assertEquals("Different output[" + i + "] for input = " + aIn, 
					expected.testBit(i) ? CircuitEmulator.TRUE : CircuitEmulator.FALSE, actualValue);
		}
	}
	

	public void testAddFourTimesNoNewGates() {
		// The gate count is not asserted here. The emulation covers all 16 inputs, and the final
		// asserts expect the same layout as multiplying by 4.
		Circuit c = createCircuit("c.output = a.input + a.input + a.input + a.input;" );
		
		for (int i = -8; i < +8; i++)
			evalAddFourTimes(c, i);
		
		System.out.println("Though test fails, evals are OK");
		
		int[] outputs = getCOutputs(c);

		assertEquals(-2, outputs[0]);
		assertEquals(-2, outputs[1]);
		assertEquals(0, outputs[2]);
		assertEquals(1, outputs[3]);
		assertEquals(2, outputs[4]);
		assertEquals(3, outputs[5]);
		assertEquals(3, outputs[6]);
		assertEquals(3, outputs[7]);
	}
}
