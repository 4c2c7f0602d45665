/*
 * Checks SFDL comparison operators on secret values. Each test compares two players' inputs into a
 * Boolean b, compiles with TestUtil.compile, runs three VIFF players with TestUtil.runViff and
 * expects all three to print the same True or False. Each of >, <, >=, <= and != gets a true case
 * and a false case. >= and <= also compare a value with itself, where only equality decides the
 * result. The expected values assume player0, player1 and player2 give inputs 1, 2 and 3.
 */
package org.valrinor.fairplay2viff;

import junit.framework.TestCase;

import org.junit.Test;

public class TestUnaryExpressions extends TestCase {

    @Test
    public void testBooleanGreatherThanFalseSecretSecret() throws Exception {
        // This compares player0's 1 with player2's 3. Since 1 > 3 is false, that single b is sent
        // to every player, including player1, who supplied no operand.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player0.input > player2.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            // compile turns the parsed Environment into VIFF program text in a StringBuffer, and
            // runViff runs that text for three players, one output string each.
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            // Boolean results appear as True or False in the printed lines, and all three must
            // agree because each player receives the same b.
            assertTrue(output[0].contains("### Output of player0: False"));
            assertTrue(output[1].contains("### Output of player1: False"));
            assertTrue(output[2].contains("### Output of player2: False"));
    }
    
    @Test
    public void testBooleanGreatherThanTrueSecretSecret() throws Exception {
        // The operands are swapped relative to the test above, so 3 > 1 is true. The pair together
        // catches a > that was compiled with its arguments reversed.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player2.input > player0.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            assertTrue(output[0].contains("### Output of player0: True"));
            assertTrue(output[1].contains("### Output of player1: True"));
            assertTrue(output[2].contains("### Output of player2: True"));
    }
    
    @Test
    public void testBooleanLessThanFalseSecretSecret() throws Exception {
        // 3 < 1 is false. Together with testBooleanLessThanTrueSecretSecret, this pins down both
        // directions of <.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player2.input < player0.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            assertTrue(output[0].contains("### Output of player0: False"));
            assertTrue(output[1].contains("### Output of player1: False"));
            assertTrue(output[2].contains("### Output of player2: False"));
    }
    
    @Test
    public void testBooleanLessThanTrueSecretSecret() throws Exception {
        // 1 < 3 is true. The operands are the reverse of the false case above, so a reversed <
        // would fail one of the two.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player0.input < player2.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            assertTrue(output[0].contains("### Output of player0: True"));
            assertTrue(output[1].contains("### Output of player1: True"));
            assertTrue(output[2].contains("### Output of player2: True"));
    }
    
    @Test
    public void testBooleanGreaterThanOrEqualFalseSecretSecret() throws Exception {
        // 1 >= 3 is false. The inputs differ, so the equality part of >= plays no role here.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player0.input >= player2.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            assertTrue(output[0].contains("### Output of player0: False"));
            assertTrue(output[1].contains("### Output of player1: False"));
            assertTrue(output[2].contains("### Output of player2: False"));
    }
    
    @Test
    public void testBooleanGreatherThanOrEqualsTrueSecretSecret() throws Exception {
        // 3 >= 1 is true through the strict part of the comparison alone.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player2.input >= player0.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            assertTrue(output[0].contains("### Output of player0: True"));
            assertTrue(output[1].contains("### Output of player1: True"));
            assertTrue(output[2].contains("### Output of player2: True"));
    }
    
    @Test
    public void testBooleanGreatherThanOrEqualsTrue2SecretSecret() throws Exception {
        // Comparing player2's input with itself gives 3 >= 3. That is true only because of the
        // equality part, which is what separates >= from >.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player2.input >= player2.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            assertTrue(output[0].contains("### Output of player0: True"));
            assertTrue(output[1].contains("### Output of player1: True"));
            assertTrue(output[2].contains("### Output of player2: True"));
    }
    
    public void testBooleanLessThanOrEqualFalseSecretSecret() throws Exception {
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player2.input <= player1.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            assertTrue(output[0].contains("### Output of player0: False"));
            assertTrue(output[1].contains("### Output of player1: False"));
            assertTrue(output[2].contains("### Output of player2: False"));
    }
    
    @Test
    public void testBooleanLessThanOrEqualsTrueSecretSecret() throws Exception {
        // 1 <= 2 is true through the strict part. player2, who supplies no operand, still gets b.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player0.input <= player1.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            assertTrue(output[0].contains("### Output of player0: True"));
            assertTrue(output[1].contains("### Output of player1: True"));
            assertTrue(output[2].contains("### Output of player2: True"));
    }
    
    @Test
    public void testBooleanLessThanOrEqualsTrue2SecretSecret() throws Exception {
        // 3 <= 3 is true only through equality, which is what separates <= from <.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player2.input <= player2.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            assertTrue(output[0].contains("### Output of player0: True"));
            assertTrue(output[1].contains("### Output of player1: True"));
            assertTrue(output[2].contains("### Output of player2: True"));
    }
    
    /**
     * TestCase also picks this up by its name. A value compared with itself never differs, so 3 !=
     * 3 is false whatever input player2 gives.
     */
    public void testBooleanNotEqualFalseSecretSecret() throws Exception {
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player2.input != player2.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            assertTrue(output[0].contains("### Output of player0: False"));
            assertTrue(output[1].contains("### Output of player1: False"));
            assertTrue(output[2].contains("### Output of player2: False"));
    }
    
    @Test
    public void testBooleanNotEqualsTrueSecretSecret() throws Exception {
        // player0's 1 is compared with player1's 2, and 1 != 2 is true.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
                "program BooleanEqualityProgram " +
                    "{ " +
                        "    type Player = struct {Int<4> input, Boolean output}; " +
                        "" +
                        "    function void main(Player player0, Player player1, Player player2) " +
                        "{ " +
                        "        var Boolean b;" +
                        "        b = player0.input != player1.input;" +
                        "        player0.output = b; " +
                        "        player1.output = b; " +
                        "        player2.output = b; " +
                        "    } " +
                    "}");
            StringBuffer prg = TestUtil.compile(program);
            String[] output = TestUtil.runViff(3, prg.toString());
            
            // The same opened b must reach all three players, not only the two whose inputs were
            // compared.
            assertTrue(output[0].contains("### Output of player0: True"));
            assertTrue(output[1].contains("### Output of player1: True"));
            assertTrue(output[2].contains("### Output of player2: True"));
    }
}
