/*
 * Compiles small SFDL programs with createCircuit, evaluates them in CircuitEmulator and checks
 * a.output, once without and once with optimization. program puts helper functions and a main body
 * after a shared header of types. check packs the two 8-bit inputs into input bits and reads
 * a.output back as a signed byte.
 */
package syriria;

import circuit.Circuit;

import java.io.StringReader;

import sfdl.CompilerError;

/**
 * Compiles small programs through sfdl.Compiler, loads each circuit back and evaluates it on
 * inputs, with and without optimization.
 */
public class Sanity extends EvalTestsBase
{
	private static final String HEADER =
		"program Test {\n" +
		"	type int8 = Int<8>;\n" +
		"	type Pair = struct {int8 x, int8 y};\n" +
		"	type Alice = struct {int8 input, int8 output};\n" +
		"	type Bob = struct {int8 input};\n";

	private static String program(String functions, String body)
	{
		return HEADER + functions + "	function void main(Alice a, Bob b) {\n" + body + "\n	}\n}";
	}

	/**
	 * Evaluates a.output on inputs a and b, once without and once with optimization, and checks
	 * both give the expected value.
	 */
	private void check(String program, int a, int b, int expected)
	{
		for (boolean optimize : new boolean[] {false, true})
		{
			Circuit circuit = createCircuit(program, optimize);
			boolean[] input = new boolean[16];
			for (int i = 0; i < 8; i++)
			{
				// Alice's input takes bits 0 to 7 and Bob's takes bits 8 to 15, low bit first;
				// only the low 8 bits of a negative int are read.
				input[i] = ((a >> i) & 1) != 0;
				input[8 + i] = ((b >> i) & 1) != 0;
			}
			int[] wires = new CircuitEmulator(circuit).eval(input);
			int[] output = circuit.getPlayerOutputs("a").get("a.output");
			int value = 0;
			for (int i = 0; i < output.length; i++)
			{
				// An entry of -1 counts as a constant true bit, any other negative entry as false,
				// and a non-negative entry is a wire index.
				boolean bit = output[i] == -1 || (output[i] >= 0 && wires[output[i]] == CircuitEmulator.TRUE);
				if (bit) value |= 1 << i;
			}
			// Narrowing to byte sign-extends bit 7, so the pattern 249 comes back as -7.
			value = (byte) value;
			assertEquals(String.format("a=%1$d b=%2$d optimize=%3$b", a, b, optimize), expected, value);
		}
	}

	/**
	 * Gates 0 and 1 once shared their uniqueIds with FALSE and TRUE, so the if took x as
	 * unchanged and a.output stayed false. Only the first gates of a run have those ids, and this
	 * name sorts first among the suite's tests.
	 */
	public void testFirstGatesKeepTheirValues()
	{
		String program =
			"program Gate0 {\n" +
			"	type A = struct {Boolean input, Boolean output};\n" +
			"	function void main(A a, A b) {\n" +
			"		var Boolean x; x = false;\n" +
			"		if (a.input) { x = a.input && b.input; }\n" +
			"		a.output = x;\n" +
			"	}\n}";
		for (boolean optimize : new boolean[] {false, true})
		{
			Circuit circuit = createCircuit(program, optimize);
			int output = circuit.getPlayerOutputs("a").get("a.output")[0];
			for (int inputs = 0; inputs < 4; inputs++)
			{
				boolean a = (inputs & 1) != 0, b = (inputs & 2) != 0;
				int[] wires = new CircuitEmulator(circuit).eval(new boolean[] {a, b});
				assertEquals(String.format("a=%1$b b=%2$b optimize=%3$b", a, b, optimize),
					a && b, output >= 0 && wires[output] == CircuitEmulator.TRUE);
			}
		}
	}

	public void testArithmeticGivesNegative()
	{
		String program = program("", "a.output = a.input - b.input * 2;");
		// 3 - 5*2 = -7 and -4 - (-6)*2 = 8.
		check(program, 3, 5, -7);
		check(program, -4, -6, 8);
	}

	public void testDivisionAndShifts()
	{
		// Division is expected to truncate toward zero: -7/2 is -3.
		check(program("", "a.output = a.input / b.input;"), -7, 2, -3);
		check(program("", "a.output = a.input / b.input;"), 9, -3, -3);
		// >> keeps the sign, so -16 >> 2 is -4, while >>> on the 8-bit pattern of -128 by 7 leaves
		// 1.
		check(program("", "a.output = a.input >> b.input;"), -16, 2, -4);
		check(program("", "a.output = a.input >>> b.input;"), -128, 7, 1);
		check(program("", "a.output = a.input << b.input;"), 3, 3, 24);
	}

	public void testComparisonsAndSecretIfElse()
	{
		String program = program("",
			"if (a.input < b.input) a.output = 1;\n" +
			"elsif (a.input == b.input) a.output = 2;\n" +
			"else { a.output = 3; if (a.input >= 5) a.output = a.output + 10; }");
		check(program, -3, 2, 1);
		check(program, 2, 2, 2);
		check(program, 4, 2, 3);
		check(program, 6, 2, 13);
	}

	public void testForLoopRunsBothBounds()
	{
		// Expects 5*1 + 5*2 + 5*3 = 30, so both i=1 and i=3 must run.
		check(program("", "for (i = 1 to 3) a.output = a.output + a.input * i;"), 5, 0, 30);
	}

	public void testStructVariable()
	{
		check(program("", "var Pair p; p.x = a.input; p.y = b.input; a.output = p.y - p.x;"), 3, 10, 7);
	}

	public void testArrayWithSecretIndex()
	{
		String program = program("",
			"var int8[4] arr;\n" +
			"for (i = 0 to 3) arr[i] = i * 10;\n" +
			"arr[a.input] = 7;\n" +
			"a.output = arr[b.input] + arr[2];");
		// arr holds 0, 10, 20, 30 before the secret write; with a=2 and b=3, arr[2]=7 gives 30 + 7
		// = 37.
		check(program, 1, 1, 27);
		check(program, 2, 3, 37);
		check(program, 0, 2, 40);
	}

	public void testFunctionCallPassesByValue()
	{
		String program = program(
			"	function int8 inc(int8 x) { x = x + 1; inc = x; }\n" +
			"	function int8 twice(int8 x) { twice = inc(x) + x; }\n",
			"var int8 v; v = a.input; a.output = twice(v) + v + twice(b.input);");
		// twice(4) is 5 + 4, v must still read 4, and twice(1) is 2 + 1, giving 16.
		check(program, 4, 1, 4 + 5 + 4 + 2 + 1);
	}

	public void testErrorCarriesItsLine()
	{
		sfdl.Compiler.Params params = new sfdl.Compiler.Params();
		try
		{
			new sfdl.Compiler().compile(params, new StringReader(program("", "a.output = 1;\nc = 2;")));
			fail("Unknown variable accepted");
		}
		catch (CompilerError e)
		{
			assertTrue(e.toString(), e.toString().contains("Unknown variable 'c'"));
			assertTrue(e.toString(), e.toString().endsWith("(line: 8)"));
		}
		catch (Exception e)
		{
			fail("Unexpected exception: " + e);
		}
		try
		{
			// The bound depends on a player's input, so it is not a compile-time value.
			new sfdl.Compiler().compile(params, new StringReader(program("", "for (i = 1 to 2 + a.input) a.output = i;")));
			fail("Secret loop bound accepted");
		}
		catch (CompilerError e)
		{
			assertTrue(e.toString(), e.toString().contains("Expected constant atomic value, got 'a.input'"));
		}
		catch (Exception e)
		{
			fail("Unexpected exception: " + e);
		}
	}
}
