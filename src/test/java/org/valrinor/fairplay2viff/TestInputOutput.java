/*
 * Checks how compiled programs read player inputs and print player outputs. Each test parses an
 * SFDL program whose main takes three Player parameters, compiles it and runs it for three players
 * through TestUtil.runViff. It then searches each player's output string for its "### Output of"
 * lines. Output names follow the path to each leaf value, such as player0.color.r for a struct
 * field and player0[1] for an array element. Most tests compile through TestUtil.compile, and
 * their expected values show every integer input of player k equal to k+1. The last two tests
 * compile with FairPlay2Viff directly and pass one JSON input string per player.
 */
package org.valrinor.fairplay2viff;

import junit.framework.TestCase;

import org.junit.Test;

import sfdl.CompilerError;
import sfdl.program.Environment;

public class TestInputOutput extends TestCase {

    /**
     * Outputs rotate inputs between players through the int alias of Int<4>: player0 prints
     * player1's input 2, player1 prints 3 and player2 prints 1.
     */
    @Test
    public void testPlayerInput() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program Simplest {"
                + "     type int = Int<4>;"
                + "     type Player = struct {int input, int output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = player1.input;"
                + "         player1.output = player2.input;"
                + "         player2.output = player0.input;"
                + "     } }");
        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: 2"));
        assertTrue(output[1].contains("### Output of player1: 3"));
        assertTrue(output[2].contains("### Output of player2: 1"));
    }

    /**
     * Both width and height of a player's Box input carry that player's number, so the expected
     * values match the plain integer case.
     */
    @Test
    public void testPlayerInputStructs() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program TestProgram {"
                + "     type Box = struct {Int<4> width, Int<4> height};"
                + "     type Player = struct {Box input, Int<4> output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = player1.input.width;"
                + "         player1.output = player2.input.height;"
                + "         player2.output = player0.input.height;"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: 2"));
        assertTrue(output[1].contains("### Output of player1: 3"));
        assertTrue(output[2].contains("### Output of player2: 1"));
    }

    /**
     * player0 computes 1 + 1 = 2, player1 computes 2 + 2 = 4 and player2 computes 3 - 3 = 0.
     */
    @Test
    public void testOutputExpression() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program OutputExpresssionProgram {"
                + "     type Player = struct {Int<4> input, Int<4> output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = player0.input + player0.input;"
                + "         player1.output = player1.input + player1.input;"
                + "         player2.output = player2.input - player2.input;"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: 2"));
        assertTrue(output[1].contains("### Output of player1: 4"));
        assertTrue(output[2].contains("### Output of player2: 0"));
    }

    /**
     * Assigning a whole nested struct prints one line per integer leaf, named by its dotted field
     * path. Every leaf of a player's input holds the same number, so all four lines for a player
     * agree.
     */
    @Test
    public void testPlayerOutputFullStruct() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program OutputFullStructProgram {"
                + "     type Color = struct {Int<4> r, Int<4> g, Int<4> b};"
                + "    type Box = struct {Int<4> size, Color color};"
                + "     type Player = struct {Box input, Box output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = player1.input;"
                + "         player1.output = player2.input;"
                + "         player2.output = player0.input;"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0.size: 2"));
        assertTrue(output[0].contains("### Output of player0.color.r: 2"));
        assertTrue(output[0].contains("### Output of player0.color.g: 2"));
        assertTrue(output[0].contains("### Output of player0.color.b: 2"));
        assertTrue(output[1].contains("### Output of player1.size: 3"));
        assertTrue(output[1].contains("### Output of player1.color.r: 3"));
        assertTrue(output[1].contains("### Output of player1.color.g: 3"));
        assertTrue(output[1].contains("### Output of player1.color.b: 3"));
        assertTrue(output[2].contains("### Output of player2.size: 1"));
        assertTrue(output[2].contains("### Output of player2.color.r: 1"));
        assertTrue(output[2].contains("### Output of player2.color.g: 1"));
        assertTrue(output[2].contains("### Output of player2.color.b: 1"));
    }

    @Test
    public void testOverflow() throws Exception {
        // Int<3> holds -4 to 3, and constants outside that range keep only their low three bits,
        // read as two's complement.
        final Environment program = SFDLParser.parseSfdl("program StructProgram {"
                + "     type int = Int<3>;"
                + "    type Foo = struct {int a, int b};"
                + "    type Player = struct {Foo output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         var int a;"
                + "        var int b;"
                + "        var int c;"
                + "        var Foo output0;"
                + "        var Foo output1;"
                + "        var Foo output2;"
                + "        a = 3;"
                + "        b = 1;"
                + "        c = a + b;"
                + "        output0.a = 3;"
                + "        output0.b = 36;"
                + "        output1.a = 45;"
                + "        output1.b = -2;"
                + "        output2.a = -9;"
                + "        output2.b = -54;"
                + "        player0.output = output0;"
                + "         player1.output = output1;"
                + "         player2.output = output2;"
                + "     } }");


        final StringBuffer prg = TestUtil.compile(program);

        // We get 3 bit ints.
        // Overflowing the value: 36 = 100100B
        // has an absolute value higher than 4 so we cut it to 100B
        // Overflowing the value:   -2
        // has an absolute value of 2 so we cut it to 110B
        final String[] output = TestUtil.runViff(3, prg.toString());
        // 3 fits and prints unchanged. 45 = 101101B keeps 101B = -3. -9 leaves remainder 7 mod 8,
        // so 111B = -1. -54 leaves remainder 2 mod 8, so 010B = 2.
        assertTrue(output[0].contains("### Output of player0.a: 3"));
        assertTrue(output[0].contains("### Output of player0.b: -4"));
        assertTrue(output[1].contains("### Output of player1.a: -3"));
        assertTrue(output[1].contains("### Output of player1.b: -2"));
        assertTrue(output[2].contains("### Output of player2.a: -1"));
        assertTrue(output[2].contains("### Output of player2.b: 2"));
    }

    /**
     * Int<5> spans -16 to 15. The test prints both ends, -16 and 15, plus -15, which must keep its
     * sign.
     */
    @Test
    public void testOutputNegativeIntegers() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program StructProgram {"
                + "     type Player = struct {Int<5> output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = -15;"
                + "         player1.output = 15;"
                + "         player2.output = -16;"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: -15"));
        assertTrue(output[1].contains("### Output of player1: 15"));
        assertTrue(output[2].contains("### Output of player2: -16"));
    }

    /**
     * Indexing an Int with brackets parses, but compiling it must raise CompilerError with exactly
     * this message.
     */
    @Test
    public void testIndexingIntNotSupported() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program IndexingIntNotSupportedProgram {"
                + "     type Player = struct {Boolean output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         var Int<4> foo;"
                + "        player0.output = foo[0];"
                + "         player1.output = foo[1];"
                + "         player2.output = foo[2];"
                + "     } }");

        try {
            TestUtil.compile(program);
            // A program that compiles reaches fail, whose assertion error is not a CompilerError
            // and so escapes the catch.
            fail("Missing exception");
        } catch (final CompilerError ex) {
            assertEquals("Indexing integers not supported", ex.getMessage());
        }
    }

    /**
     * b takes player2's input 3, so c = 3 * 3 * 3 = 27, and 27 multiplied fourteen times and then
     * by b gives 3^43. The asserted value lies far outside the 5-bit range and is the same for all
     * three players.
     */
    @Test
    public void testOutputNegativeSecretInteger() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program StructProgram {"
                + "     type Player = struct {Int<5> input, Int<5> output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         var Int<5> a;"
                + "        var Int<5> b;"
                + "        var Int<5> c;"
                + "        a = player1.input;"
                + "        b = player2.input;"
                + "        c = b * b * b;"
                + "        c = c * c * c * c * c * c * c * c * c * c * c * c * c * c * b;"
                + "        player0.output = c;"
                + "         player1.output = c;"
                + "         player2.output = c;"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: -3784425932234852379"));
        assertTrue(output[1].contains("### Output of player1: -3784425932234852379"));
        assertTrue(output[2].contains("### Output of player2: -3784425932234852379"));
    }

    /**
     * Each element of an output array prints on its own line, with its index appended to the
     * player name; only player0's two lines are checked.
     */
    @Test
    public void testOutputArray() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program OutputArrayProgram {"
                + "     type Player = struct {Int<4>[2] output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         var Int<4>[2] foo;"
                + "        foo[0] = 4;"
                + "        foo[1] = 5;"
                + "        player0.output = foo;"
                + "         player1.output = foo;"
                + "         player2.output = foo;"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0[0]: 4"));
        assertTrue(output[0].contains("### Output of player0[1]: 5"));
    }

    /**
     * Every element of a player's input array carries that player's number. player0 gets player2's
     * 3s, player1 gets its own 2s and player2 gets player0's 1s.
     */
    @Test
    public void testInputOutputArray() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program InputOutputArrayProgram {"
                + "     type Player = struct {Int<4>[2] input, Int<4>[2] output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = player2.input;"
                + "         player1.output = player1.input;"
                + "         player2.output = player0.input;"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0[0]: 3"));
        assertTrue(output[0].contains("### Output of player0[1]: 3"));
        assertTrue(output[1].contains("### Output of player1[0]: 2"));
        assertTrue(output[1].contains("### Output of player1[1]: 2"));
        assertTrue(output[2].contains("### Output of player2[0]: 1"));
        assertTrue(output[2].contains("### Output of player2[1]: 1"));
    }

    /**
     * Boolean outputs print as True or False, and the expected values alternate with the player
     * numbers 1, 2 and 3: odd gives True and even gives False.
     */
    @Test
    public void testInputOutputBoolean() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program InputOutputArrayProgram {"
                + "     type Player = struct {Boolean input, Boolean output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = player2.input;"
                + "         player1.output = player1.input;"
                + "         player2.output = player0.input;"
                + "     } }");

        final StringBuffer prg = TestUtil.compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString());
        assertTrue(output[0].contains("### Output of player0: True"));
        assertTrue(output[1].contains("### Output of player1: False"));
        assertTrue(output[2].contains("### Output of player2: True"));
    }

    /**
     * Compiles with FairPlay2Viff directly instead of TestUtil.compile and passes per-player JSON
     * input to runViff; each player echoes its own value.
     */
    @Test
    public void testSimpleJsonInput() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program RealInputSimpleProgram {"
                + "     type Player = struct {Int<7> input, Int<7> output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = player0.input;"
                + "         player1.output = player1.input;"
                + "         player2.output = player2.input;"
                + "     } }");

        // Index k of this array is player k's input, and each JSON object maps the key Player to
        // that player's Int<7> value.
        final String[] pi = {"{\"Player\":41}",
            "{\"Player\":42}",
            "{\"Player\":43}"};

        final StringBuffer prg = new FairPlay2Viff().compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString(), pi);
        assertTrue(output[0].contains("### Output of player0: 41"));
        assertTrue(output[1].contains("### Output of player1: 42"));
        assertTrue(output[2].contains("### Output of player2: 43"));
    }

    /**
     * The JSON for Box[2] is a list of two objects whose keys match the struct field names, with
     * color nested. player0 reads player1's input[0].color.r = 22, player1 reads player2's
     * input[1].color.g = 37, and player2 reads player0's input[0].size = 11.
     */
    @Test
    public void testJsonInput() throws Exception {
        final Environment program = SFDLParser.parseSfdl("program RealInputProgram {"
                + "     type Color = struct {Int<7> r, Int<7> g, Int<7> b};"
                + "    type Box = struct {Int<7> size, Color color};"
                + "     type Player = struct {Box[2] input, Int<7> output};"
                + "     function void main(Player player0, Player player1, Player player2) {"
                + "         player0.output = player1.input[0].color.r;"
                + "         player1.output = player2.input[1].color.g;"
                + "         player2.output = player0.input[0].size;"
                + "     } }");

        final String[] pi = {"{\"Player\":[{\"size\": 11,\"color\": {\"r\": 12, \"g\": 13, \"b\": 14 }},"
            + "             {\"size\": 15,\"color\": {\"r\": 16,\"g\": 17,\"b\": 18}}]}",
            "{\"Player\":[{\"size\": 21,\"color\": {\"r\": 22, \"g\": 23, \"b\": 24 }},"
            + "             {\"size\": 25,\"color\": {\"r\": 26,\"g\": 27,\"b\": 28}}]}",
            "{\"Player\":[{\"size\": 31,\"color\": {\"r\": 32, \"g\": 33, \"b\": 34 }},"
            + "             {\"size\": 35,\"color\": {\"r\": 36,\"g\": 37,\"b\": 38}}]}"};

        final StringBuffer prg = new FairPlay2Viff().compile(program);

        final String[] output = TestUtil.runViff(3, prg.toString(), pi);
        assertTrue(output[0].contains("### Output of player0: 22"));
        assertTrue(output[1].contains("### Output of player1: 37"));
        assertTrue(output[2].contains("### Output of player2: 11"));
    }
}
