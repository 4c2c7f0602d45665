/*
 * Parses declarations as the global header of a complete program and returns the resulting
 * Environment. parseTypes lets a CompilerError propagate so tests can inspect it, while
 * parseTypesNoError turns one into a test failure.
 */
package syriria;

import java.io.IOException;
import java.io.StringReader;

import junit.framework.TestCase;

import sfdl.CompilerError;
import sfdl.Parser;
import sfdl.program.Environment;
import sfdl.tokenizer.Tokenizer;

public abstract class GlobalHeaderTestsBase extends TestCase
{
	public GlobalHeaderTestsBase() {}
	public GlobalHeaderTestsBase(String name)
	{
		super(name);
	}
	private static final String PROGRAM_HEADER = "program Test{";
	/**
	 * The footer supplies a player type and an empty main so that the wrapped declarations form a
	 * whole program.
	 */
	private static final String PROGRAM_FOOTER = "type MainInputPlayer = struct{Boolean input, Boolean output};" +
									"function void main(MainInputPlayer player){}}";
	
	/**
	 * The program func that all global headers parse tests use.
	 * @throws CompilerError 
	 */
	protected Environment parseTypes(String types) throws CompilerError
	{
		// For types "const c = 12;" the text is the header, that declaration, then the footer.
		String program = PROGRAM_HEADER + types + PROGRAM_FOOTER;
		
		Tokenizer tokenizer = null;
		try
		{
			tokenizer = new Tokenizer(new StringReader(program));
		}
		catch (IOException e)
		{
			fail("Unexpected IO error: " + e);
		}
		Parser parser = new Parser(tokenizer);
		
		Environment env = parser.parseProgram();
		
		return env;
	}
	
	/**
	 * Use by tests that assume the parsing went without errors.
	 */
	protected Environment parseTypesNoError(String types)
	{
		try
		{
			return parseTypes(types);
		}
		catch (CompilerError e)
		{
			fail("Unexpected compiler error: " + e);
		}
		
		//not reachable
		return null;
	}
}
