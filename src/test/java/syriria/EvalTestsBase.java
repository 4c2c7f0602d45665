/*
 * Compiles program text into a Circuit: it writes the text to input.txt, runs the compiler with
 * the given optimize flag, and loads the circuit written to output.txt. Both files have fixed
 * names in the working directory, so each call overwrites the previous ones.
 */
package syriria;

import circuit.Circuit;

import java.io.FileInputStream;
import java.io.PrintWriter;

import junit.framework.TestCase;

import sfdl.CircuitInfo;

public abstract class EvalTestsBase extends TestCase {
	public EvalTestsBase() { }
	public EvalTestsBase(String name) {
		super(name); 
	}
	public static final String INPUT_FILE = "input.txt";
	public static final String OUTPUT_FILE = "output.txt";
	
	protected Circuit createCircuit(String program, boolean optimize)
	{
		try {
			PrintWriter writer = new PrintWriter(INPUT_FILE);
			writer.print(program);
			writer.close();
			
			sfdl.Compiler.Params params = new sfdl.Compiler.Params();
			params.inputFileName = INPUT_FILE;
			params.outputFileName = OUTPUT_FILE;
			params.optimize = optimize;
			
			sfdl.Compiler compiler = new sfdl.Compiler();
			compiler.build(params);
			
			return CircuitInfo.loadCircuit(new FileInputStream(OUTPUT_FILE));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fail("Unexpected exception: " + e);
		}
		// fail throws, so this line is not reached after a caught exception.
		return null;
	}

}
