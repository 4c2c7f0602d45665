/*
 * Exercises how the compiler handles SFDL functions from end to end. Each test parses an SFDL
 * source string with SFDLParser and compiles the resulting Environment with TestUtil.compile. It
 * then runs the generated program for three players with TestUtil.runViff and searches each
 * player's output string for its printed result. The cases cover void and valued functions,
 * parameters, local variables, chained and nested calls, and array arguments and results, plus one
 * recursive program that must be rejected. The expected numbers assume player k supplies k+1 as
 * its integer input, as the asserted results show: for example, foo(player0.input) with foo(i) = i
 * + 1 gives 2.
 */
package org.valrinor.fairplay2viff;

import junit.framework.TestCase;

import org.junit.Test;

import sfdl.CompilerError;
import sfdl.program.Environment;

public class TestFunctions extends TestCase {

    /**
     * Checks only that a program calling a void function with an empty body compiles and runs for
     * three players; no output value is asserted.
     */
    @Test
    public void testBasicVoidFunction() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program BasicVoidFunctionProgram {"
                + "     type Player = struct {Int<4> output};"
                + "     function void foo() {}"
                + "    function void main(Player player0, Player player1, Player player2) {"
                + "         foo();"
                + "        player0.output = 42;"
                + "        player1.output = 42;"
                + "        player2.output = 42;"
                + "    } }");

        // The compiled program comes back as a StringBuffer of generated source, and runViff takes
        // it as a string together with the player count.
        final StringBuffer prg = TestUtil.compile(program);

        // The per-player output returned here is not inspected.
        TestUtil.runViff(3, prg.toString());

    }

    /**
     * A function's result is set by assigning to its own name, here foo = 4, so every call returns
     * 4 and all three players print 4.
     */
    @Test
    public void testBasicIntFunction() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program BasicIntFunctionProgram {"
                + "     type Player = struct {Int<4> output};"
                + "     function Int<4> foo() {"
                + "        foo = 4;"
                + "    }"
                + "    function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = foo();"
                + "         player1.output = foo();"
                + "         player2.output = foo();"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        // runViff returns one output string per player, indexed by player number, so output[k] is
        // searched for player k's line.
        assertTrue(output[0].contains("### Output of player0: 4"));
        assertTrue(output[1].contains("### Output of player1: 4"));
        assertTrue(output[2].contains("### Output of player2: 4"));
    }

    /**
     * foo adds one to its argument, so with inputs 1, 2 and 3 the players print 2, 3 and 4.
     */
    @Test
    public void testBasicIdentityFunction() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program BasicFunctionWithParameterProgram {"
                + "     type Player = struct {Int<4> input, Int<4> output};"
                + "     function Int<4> foo(Int<4> i) {"
                + "        foo = i + 1;"
                + "    }"
                + "    function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = foo(player0.input);"
                + "         player1.output = foo(player1.input);"
                + "         player2.output = foo(player2.input);"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: 2"));
        assertTrue(output[1].contains("### Output of player1: 3"));
        assertTrue(output[2].contains("### Output of player2: 4"));

    }

    // This test does not depend on preserving the length.
    // The length preserving tests are in testFunctionPreservesArrayLength
    @Test
    public void testOutputFunctionResult() throws Exception {
        // foo takes and returns Int<4>, while its arguments are an Int<7> local and Int<10>
        // inputs. x = 4 yields 4, player0.input (1) yields 1 and player0.input + 1 yields 2, all
        // small enough for 4 bits.
        final Environment program = SFDLParser.parseSfdl("program GenericFunctionPreservesBitlengthProgram {\n"
                + "    type Player = struct {Int<10> input, Int<10> output};\n"
                + "    function Int<4> foo(Int<4> i) {\n"
                + "        foo = i;\n"
                + "    }\n"
                + "    function void main(Player player0, Player player1, Player player2) {\n"
                + "        var Int<7>x;\n"
                + "        x = 4;\n"
                + "        player0.output = foo(x);\n"
                + "         player1.output = foo(player0.input);\n"
                + "        player2.output = foo(player0.input + 1);\n"
                + "     }\n"
                + " }\n");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: 4"));
        assertTrue(output[1].contains("### Output of player1: 1"));
        assertTrue(output[2].contains("### Output of player2: 2"));

    }

    /**
     * Two separately defined functions and their composition: foo(1) = 2, bar(2) = 2 + 7 = 9, and
     * bar(foo(3)) = bar(4) = 11.
     */
    @Test
    public void testTwoFunctions() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program TwoFunctionsProgram {"
                + "     type Player = struct {Int<4> input, Int<4> output};"
                + "     function Int<4> foo(Int<4> i) {"
                + "        foo = i + 1;"
                + "    }"
                + "    function Int<4> bar(Int<4> i) {"
                + "        bar = i + 7;"
                + "    }"
                + "    function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = foo(player0.input);"
                + "         player1.output = bar(player1.input);"
                + "         player2.output = bar(foo(player2.input));"
                + "     } }");


        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: 2"));
        assertTrue(output[1].contains("### Output of player1: 9"));
        assertTrue(output[2].contains("### Output of player2: 11"));
    }

    /**
     * bar is a variable local to foo; its value 7 becomes foo's result, and only player0's line is
     * checked.
     */
    @Test
    public void testLocalVariable() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program LocalVariableParameterProgram {"
                + "     type Player = struct {Int<4> output};"
                + "     function Int<4> foo() {"
                + "        var Int<4> bar;"
                + "        bar = 7;"
                + "        foo = bar;"
                + "    }"
                + "    function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = foo();"
                + "         player1.output = foo();"
                + "         player2.output = foo();"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: 7"));
    }

    /**
     * Arrays of lengths 2, 1 and 7 go to a parameter declared as an unsized Int<7>[]. i.length
     * inside foo must report each caller's own length, and 7 still fits in Int<7>.
     */
    @Test
    public void testFunctionPreservesArrayLength() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program FunctionPreservesArrayLengthProgram {\n"
                + "    type Player = struct {Int<7> output};\n"
                + "    function Int<7> foo(Int<7>[] i) {\n"
                + "        foo = i.length;\n"
                + "    }\n"
                + "    function void main(Player player0, Player player1, Player player2) {\n"
                + "        var Int<7>[2] a;\n"
                + "        var Int<7>[1] b;\n"
                + "        var Int<7>[7] c;\n"
                + "        player0.output = foo(a);\n"
                + "        player1.output = foo(b);\n"
                + "        player2.output = foo(c);\n"
                + "    }\n"
                + "}\n");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: 2"));
        assertTrue(output[1].contains("### Output of player1: 1"));
        assertTrue(output[2].contains("### Output of player2: 7"));
    }

    /**
     * The inner call's result feeds the outer call, so each input is incremented twice: 1 to 3, 2
     * to 4 and 3 to 5.
     */
    @Test
    public void testFunctionOnFunction() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program FunctionOnFunctionProgram {"
                + "     type Player = struct {Int<4> input, Int<4> output};"
                + "     function Int<4> foo(Int<4> i) {"
                + "        foo = i + 1;"
                + "    }"
                + "    function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = foo(foo(player0.input));"
                + "         player1.output = foo(foo(player1.input));"
                + "         player2.output = foo(foo(player2.input));"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: 3"));
        assertTrue(output[1].contains("### Output of player1: 4"));
        assertTrue(output[2].contains("### Output of player2: 5"));
    }

    /**
     * bar calls foo on i + 1 and adds 10, so bar(i) = (i + 1 + 1) + 10 = i + 12, giving 13, 14 and
     * 15 for inputs 1, 2 and 3.
     */
    @Test
    public void testFunctionCallFromWithinAFunction() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program FunctionCallFromWithinAFunctionProgram {"
                + "     type Player = struct {Int<4> input, Int<4> output};"
                + "     function Int<4> foo(Int<4> i) {"
                + "        foo = i + 1;"
                + "    }"
                + "    function Int<4> bar(Int<4> i) {"
                + "        bar = foo(i + 1) + 10;"
                + "    }"
                + "    function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = bar(player0.input);"
                + "         player1.output = bar(player1.input);"
                + "         player2.output = bar(player2.input);"
                + "     } }");


        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: 13"));
        assertTrue(output[1].contains("### Output of player1: 14"));
        assertTrue(output[2].contains("### Output of player2: 15"));
    }

    /**
     * bar calls itself, and the test expects parseSfdl itself to raise CompilerError, so the
     * program never reaches compile or run.
     */
    @Test(expected = CompilerError.class)
    public void testRecursionNotAllowed() throws Exception {
        try {
            SFDLParser.parseSfdl("program OpenRecursionProgram {"
                    + "    type Player = struct {Int<4> input, Int<4> output};"
                    + "     function Int<4> bar(Int<4> i) {"
                    + "        if (i==1)"
                    + "             bar = i + 1;"
                    + "        bar = bar(1 + i);"
                    + "    }"
                    + "    function void main(Player player0, Player player1, Player player2) {"
                    + "         player0.output = bar(1);"
                    + "        player1.output = bar(2);"
                    + "        player2.output = bar(3);"
                    + "    }}");

            // fail raises an assertion error rather than a CompilerError, so it is not swallowed
            // by the catch below and fails the test if parsing succeeds.
            fail("Didn't throw exception");
        } catch (CompilerError e) {
        }
    }

    /**
     * The array is filled in main and passed whole. foo reads element 0, so every player prints 7
     * even though elements 1 and 2 hold other values.
     */
    @Test
    public void testFunctionOnArray() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program FunctionOnArrayProgram {"
                + "     type Player = struct {Int<10> input, Int<10> output};"
                + "     function Int<10> foo(Int<10>[] i) {"
                + "        foo = i[0];"
                + "    }"
                + "    function void main(Player player0, Player player1, Player player2) {"
                + "         var Int<10>[3] i;"
                + "        i[0] = 7;"
                + "        i[1] = 8;"
                + "        i[2] = 9;"
                + "        player0.output = foo(i);"
                + "         player1.output = foo(i);"
                + "         player2.output = foo(i);"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: 7"));
        assertTrue(output[1].contains("### Output of player1: 7"));
        assertTrue(output[2].contains("### Output of player2: 7"));
    }

    /**
     * foo returns a whole two-element array through its name, and every player is assigned it;
     * only player0's output is checked.
     */
    @Test
    public void testFunctionArrayOutput() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program FunctionArrayOutputProgram {\n"
                + "    type Player = struct {Int<10>[2] output};\n"
                + "    function Int<10>[2] foo() {\n"
                + "        var Int<10>[2] x;\n"
                + "        x[0] = 7;\n"
                + "        x[1] = 8;\n"
                + "        foo = x;\n"
                + "    }\n"
                + "    function void main(Player player0, Player player1, Player player2) {\n"
                + "        player0.output = foo();\n"
                + "        player1.output = foo();\n"
                + "        player2.output = foo();\n"
                + "    }\n"
                + " }\n");

        final StringBuffer prg = TestUtil.compile(program);
        
        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0[0]: 7"));
        assertTrue(output[0].contains("### Output of player0[1]: 8"));
        // Checks that no third element is printed, so the output covers exactly the declared
        // length of 2.
        assertFalse(output[0].contains("### Output of player0[2]"));
    }
}
