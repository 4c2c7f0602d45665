/*
 * Checks the helpers that the other test classes rely on. The SFDL Tokenizer and Parser must raise
 * CompilerError on bad text. TestUtil.runViff must report a failing script as a
 * Command.CommandException and return per-player output for a working one. The VIFF scripts here
 * are hand-written Python run by three players, so runViff is exercised without the SFDL compiler
 * in the path.
 */
package org.valrinor.fairplay2viff;

import java.io.Reader;
import java.io.StringReader;

import junit.framework.TestCase;

import org.junit.Test;

import sfdl.CompilerError;
import sfdl.Parser;
import sfdl.tokenizer.Tokenizer;

/*
 * TestUtil is arguably not as important as the actual code in terms of correctness, but still we want to
 * make sure that it actually does what it says it does.
 */
public class TestTestUtil extends TestCase {
    @Test
    public void testSfdlLexerCatchesErrors() throws Exception {
        // The test expects the Tokenizer constructor itself to throw on the trailing '#', so the
        // text is read while the tokenizer is being built.
        Reader reader = new StringReader("This should cause lexer error #");
        try {
        	new Tokenizer(reader);
        	fail("Tokenizer didn't throw exception");
        } catch (CompilerError e) {
        	// OK
        }
    }
    @Test
    public void testSfdlParserCatchesErrors() throws Exception {
        // Unlike the lexer test, this text must tokenize but fail to parse. That is why the
        // Tokenizer and Parser are built outside the try, and only parseProgram is expected to
        // throw.
        Reader reader = new StringReader("Program { int struct > 42 <");
        Tokenizer tokenizer = new Tokenizer(reader);
        Parser parser = new Parser(tokenizer);
        try {
        	parser.parseProgram();
        	fail("Parser didn't throw exception"); // we shouldn't get here!
        } catch (CompilerError e) {
        	// OK
        }
    }
    
    @Test
    public void testBadViffProgramFails() throws Exception {
        // Plain words are not valid Python, so the interpreter exits with an error status, which
        // runViff reports as a CommandException with description "badexitcode".
        try {
            TestUtil.runViff(3, "this viff program should fail");
            fail("Expected exception");
        } catch (Command.CommandException ex) {
            assertEquals("badexitcode", ex.description);
        }
    }
    
    @Test
    public void testGoodViffProgramSucceeds() throws Exception {
        // Every fragment starts with the platform line separator. The script therefore begins with
        // an empty line, and each statement lands on its own line, as Python requires.
        String newline = System.getProperty("line.separator");
        String goodVIFFProgram =  newline + "from optparse import OptionParser " +
            newline + "import viff.reactor " +
            newline + "viff.reactor.install() " +
            newline + "from twisted.internet import reactor " +
            newline + "from viff.field import GF " +
            newline + "from viff.runtime import create_runtime, Runtime " +
            newline + "from viff.config import load_config" +
            newline + "parser = OptionParser()" +
            newline + "Runtime.add_options(parser)" +
            newline + "(options, args) = parser.parse_args()" +
            newline + "Zp = GF(1031)" +
            newline + "id, players = load_config(args[0])" +
            newline + "input = 42" +
            newline + "def protocol(rt):" +
            newline + "    def got_result(result):" +
            newline + "        print \"Sum:\", result" +
            newline + "        rt.shutdown()" +
            newline + "    x, y, z = rt.shamir_share([1, 2, 3], Zp, input)" +
            newline + "    sum = x + y + z" +
            newline + "    opened_sum = rt.open(sum)" +
            newline + "    opened_sum.addCallback(got_result)" +
            newline + "pre_runtime = create_runtime(id, players, 1, options)" +
            newline + "pre_runtime.addCallback(protocol)" +
            newline + "reactor.run()";
            // No assertion follows, so the test passes as long as runViff returns without
            // throwing.
            TestUtil.runViff(3, goodVIFFProgram);
    }
    
    @Test
    public void testCanReadOutputFromVIFF() throws Exception {
        String newline = System.getProperty("line.separator");
        // Same script as above: each of the three players shares the input 42 over GF(1031), so
        // the opened sum is 3 * 42 = 126, below 1031, so no modular wraparound occurs.
        String goodVIFFProgram =  newline + "from optparse import OptionParser " +
            newline + "import viff.reactor " +
            newline + "viff.reactor.install() " +
            newline + "from twisted.internet import reactor " +
            newline + "from viff.field import GF " +
            newline + "from viff.runtime import create_runtime, Runtime " +
            newline + "from viff.config import load_config" +
            newline + "parser = OptionParser()" +
            newline + "Runtime.add_options(parser)" +
            newline + "(options, args) = parser.parse_args()" +
            newline + "Zp = GF(1031)" +
            newline + "id, players = load_config(args[0])" +
            newline + "input = 42" +
            newline + "def protocol(rt):" +
            newline + "    def got_result(result):" +
            newline + "        print \"Sum:\", result" +
            newline + "        rt.shutdown()" +
            newline + "    x, y, z = rt.shamir_share([1, 2, 3], Zp, input)" +
            newline + "    sum = x + y + z" +
            newline + "    opened_sum = rt.open(sum)" +
            newline + "    opened_sum.addCallback(got_result)" +
            newline + "pre_runtime = create_runtime(id, players, 1, options)" +
            newline + "pre_runtime.addCallback(protocol)" +
            newline + "reactor.run()";
            String[] output = TestUtil.runViff(3, goodVIFFProgram);
            // Only player0's text is checked for the printed sum.
            assertTrue(output[0].contains("Sum: {126}"));
    }
}
