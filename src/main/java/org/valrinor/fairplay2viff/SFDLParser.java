/*
 * Parses SFDL source held in a string into an Environment through a StringReader, Tokenizer and
 * Parser chain; the declared IOException and CompilerError pass straight to the caller.
 */
package org.valrinor.fairplay2viff;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import sfdl.CompilerError;
import sfdl.Parser;
import sfdl.program.Environment;
import sfdl.tokenizer.Tokenizer;

public class SFDLParser {
	public static Environment parseSfdl(String program) throws IOException, CompilerError {
		Reader reader = new StringReader(program);
		Tokenizer tokenizer = new Tokenizer(reader);
		Parser parser = new Parser(tokenizer);
		
		return parser.parseProgram();
	}
}
