/*
 * Compiles small SFDL programs that use struct types, fixed-size arrays and mixes of both, runs
 * each as a three-player VIFF computation and checks what every player prints. Every test follows
 * the same order: SFDLParser.parseSfdl builds the Environment, TestUtil.compile turns it into
 * program text, TestUtil.runViff runs it for three players, and output[i] holds player i's printed
 * text. The expected values assume player0, player1 and player2 supply inputs 1, 2 and 3. For
 * struct or array inputs, each checked field carries that player's number, as
 * testArrayOfStructsInputOutput shows.
 */
package org.valrinor.fairplay2viff;

import junit.framework.TestCase;

import org.junit.Test;

public class TestStructArray extends TestCase {
    /* In this file, we will test structs, arrays and their combinations. Most of the conditions tested
     * here are really easy, but FairPlay still has some quirks to be discovered, so we somewhat systematically
     * go through the combinations.
     */
    
    // Let's start with simple struct assignment variables.
    @Test
    public void testStructVariableAssignment() throws Exception {
        // yourBox is never written field by field, so player1 reading size 4 and player2 reading
        // color 3 through yourBox can only come from the whole-struct assignment yourBox = myBox.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
            "program TestProgram " +
            "{ " +
                "    type Box = struct {Int<4> size, Int<4> color}; " +
                "    type Player = struct {Box input, Int<4> output}; " +
                "" +
                "    function void main(Player player0, Player player1, Player player2) " +
                "{ " +
                "        var Box myBox;" +
                "        var Box yourBox;" +
                "        myBox.size = 4;" +
                "        myBox.color = 3;" +
                "        yourBox = myBox;" +
                "        player0.output = myBox.size; " +
                "        player1.output = yourBox.size; " +
                "        player2.output = yourBox.color; " +
                "    } " +
            "}");
        StringBuffer prg = TestUtil.compile(program);
        String[] output = TestUtil.runViff(3, prg.toString());

        // Each player's text holds a line of the form "### Output of <name>: <value>", and
        // contains() lets the rest of the VIFF log surround that line.
        assertTrue(output[0].contains("### Output of player0: 4"));
        assertTrue(output[1].contains("### Output of player1: 4"));
        assertTrue(output[2].contains("### Output of player2: 3"));
    }
    
    @Test
    public void testDeepStructVariableAssignment() throws Exception {
        // The nested Color struct must survive the whole-struct assignment. color.g takes
        // player1's secret input 2, and yourBox.color.g must still show 2 after yourBox = myBox,
        // so a secret field two levels deep may not be lost in the copy.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
            "program TestProgram " +
            "{ " +
                "    type Color = struct {Int<4> r, Int<4> g, Int<4> b};" +
                "    type Box = struct {Int<4> size, Color color}; " +
                "    type Player = struct {Int<4> input, Int<4> output}; " +
                "" +
                "    function void main(Player player0, Player player1, Player player2) " +
                "{ " +
                "        var Box myBox;" +
                "        var Box yourBox;" +
                "        myBox.size = 4;" +
                "        myBox.color.r = 1;" +
                "        myBox.color.g = player1.input;" +
                "        myBox.color.b = 3;" +
                "        yourBox = myBox;" +
                "        player0.output = myBox.color.b; " +
                "        player1.output = yourBox.size; " +
                "        player2.output = yourBox.color.g; " +
                "    } " +
            "}");
        StringBuffer prg = TestUtil.compile(program);
        String[] output = TestUtil.runViff(3, prg.toString());

        // player0 gets the public b = 3 read from myBox. player1 gets size 4 and player2 the
        // secret g = 2, both read through yourBox.
        assertTrue(output[0].contains("### Output of player0: 3"));
        assertTrue(output[1].contains("### Output of player1: 4"));
        assertTrue(output[2].contains("### Output of player2: 2"));
    }
    
    @Test
    public void testStructAssignmentByReference() throws Exception {
        // Writing myBox.color = 1 after yourBox = myBox checks whether the two variables share
        // storage.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
            "program TestProgram " +
            "{ " +
                "    type Box = struct {Int<4> size, Int<4> color}; " +
                "    type Player = struct {Box input, Int<4> output}; " +
                "" +
                "    function void main(Player player0, Player player1, Player player2) " +
                "{ " +
                "        var Box myBox;" +
                "        var Box yourBox;" +
                "        myBox.size = 4;" +
                "        myBox.color = 3;" +
                "        yourBox = myBox;" +
                "        myBox.color = 1;" +
                "        player0.output = myBox.color; " +
                "        player1.output = yourBox.size; " +
                "        player2.output = yourBox.color; " +
                "    } " +
            "}");
        StringBuffer prg = TestUtil.compile(program);
        String[] output = TestUtil.runViff(3, prg.toString());

        // The expected 1 for player2 means yourBox.color follows the later write to myBox, so
        // struct assignment behaves here as an alias rather than a snapshot; a copy would have
        // left player2 with 3.
        assertTrue(output[0].contains("### Output of player0: 1"));
        assertTrue(output[1].contains("### Output of player1: 4"));
        assertTrue(output[2].contains("### Output of player2: 1"));
    }
    
    @Test
    public void testPlayerStructVariable() throws Exception {
        // One local struct mixes a secret field, height from player1's input 2, with a public
        // constant, width 3. The Player output is Int<5> while the Box fields are Int<4>, so each
        // output assignment also crosses bit widths.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
            "program StructProgram " +
            "{ " +
            "    type Box = struct {Int<4> width, Int<4> height}; " +
            "    type Player = struct {Int<4> input, Int<5> output}; " +
            "" +
            "    function void main(Player player0, Player player1, Player player2) " +
            "{ " +
            "        var Box myBox;" +
            "        myBox.height = player1.input;" +
            "        myBox.width = 3;" +
            "        player0.output = myBox.width; " +
            "        player1.output = myBox.height; " +
            "        player2.output = myBox.height; " +
            "    } " +
            "}");
        StringBuffer prg = TestUtil.compile(program);
        String[] output = TestUtil.runViff(3, prg.toString());

        assertTrue(output[0].contains("### Output of player0: 3"));
        assertTrue(output[1].contains("### Output of player1: 2"));
        assertTrue(output[2].contains("### Output of player2: 2"));
    }
    
    @Test
    public void testDefaultVariableInitializationStruct() throws Exception {
        // Player has only an output field here, so no player supplies input. myBox is never
        // written, and the test expects both its fields to read as 0.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
            "program DefaultVariableInitializationSimpleProgram " +
            "{ " +
            "    type Player = struct {Int<4> output}; " +
            "    type Box = struct {Int<4> height, Int<4> width};" +
            "" +
            "    function void main(Player player0, Player player1, Player player2) " +
            "{ " +
            "        var Box myBox;" +
            // Read a variable, we do not know if it has been set
            "        player0.output = myBox.width; " +
            "        player1.output = myBox.height; " +
            "        player2.output = myBox.height; " +
            "    } " +
            "}");
        StringBuffer prg = TestUtil.compile(program);
        String[] output = TestUtil.runViff(3, prg.toString());

        assertTrue(output[0].contains("### Output of player0: 0"));
        assertTrue(output[1].contains("### Output of player1: 0"));
    }
      
    @Test
    public void testConstantIndex() throws Exception {
        // Each slot is written through a constant index with a different player's input and read
        // back in reverse. foo[2] gives player0 the value 3, foo[1] gives player1 the value 2, and
        // foo[0] gives player2 the value 1.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
            "program ConstantIndexProgram " +
            "{ " +
            "    type Player = struct {Int<4> input, Int<4> output}; " +
            "" +
            "    function void main(Player player0, Player player1, Player player2) " +
            "{ " +
            "        var Int<4>[3] foo;" +
            "        foo[0] = player0.input;" +
            "        foo[1] = player1.input;" +
            "        foo[2] = player2.input;" +
            "        player0.output = foo[2]; " +
            "        player1.output = foo[1]; " +
            "        player2.output = foo[0]; " +
            "    } " +
            "}");
        StringBuffer prg = TestUtil.compile(program);
        String[] output = TestUtil.runViff(3, prg.toString());

        assertTrue(output[0].contains("### Output of player0: 3"));
        assertTrue(output[1].contains("### Output of player1: 2"));
        assertTrue(output[2].contains("### Output of player2: 1"));
    }
    
    @Test
    public void testArrayOfStructsInputOutput() throws Exception {
        // Whole arrays of structs move between player fields in a rotation: player0 takes
        // player1's input, player1 takes player2's, and player2 takes player0's.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
            "program ArrayOfStructsInputOutputProgram " +
            "{ " +
            "    type Pair = struct {Int<4> a, Int<4> b}; " +
            "    type Player = struct {Pair[2] input, Pair[2] output}; " +
            "" +
            "    function void main(Player player0, Player player1, Player player2) " +
            "{ " +
            "        player0.output = player1.input; " +
            "        player1.output = player2.input; " +
            "        player2.output = player0.input; " +
            "    } " +
            "}");
        StringBuffer prg = TestUtil.compile(program);
        String[] output = TestUtil.runViff(3, prg.toString());

        // Array elements print with the index and field path after the player name, as in
        // player0[0].a. Both elements carry the sender's number, for example 2 from player1 for
        // player0.
        assertTrue(output[0].contains("### Output of player0[0].a: 2"));
        assertTrue(output[0].contains("### Output of player0[1].a: 2"));
        assertTrue(output[1].contains("### Output of player1[0].a: 3"));
        assertTrue(output[1].contains("### Output of player1[1].a: 3"));
        assertTrue(output[2].contains("### Output of player2[0].a: 1"));
        assertTrue(output[2].contains("### Output of player2[1].a: 1"));
    }
    
    @Test
    public void testArrayOfStructsLocalVar() throws Exception {
        // Only myPair[1].b is ever set. The rest of the local array must come out as 0, and the
        // same whole array goes to all three players.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
            "program ArrayOfStructsLocalVarProgram " +
            "{ " +
            "    type Pair = struct {Int<4> a, Int<4> b}; " +
            "    type Player = struct {Pair[2] input, Pair[2] output}; " +
            "" +
            "    function void main(Player player0, Player player1, Player player2) " +
            "{ " +
            "        var Pair[2] myPair;" +
            "        myPair[1].b = 4;" +
            "        player0.output = myPair; " +
            "        player1.output = myPair; " +
            "        player2.output = myPair; " +
            "    } " +
            "}");
        StringBuffer prg = TestUtil.compile(program);
        String[] output = TestUtil.runViff(3, prg.toString());

        // Only player0's text is inspected. It must show 4 in [1].b and 0 in each of the three
        // untouched fields.
        assertTrue(output[0].contains("### Output of player0[1].a: 0"));
        assertTrue(output[0].contains("### Output of player0[1].b: 4"));
        assertTrue(output[0].contains("### Output of player0[0].a: 0"));
        assertTrue(output[0].contains("### Output of player0[0].b: 0"));
    }

    @Test
    public void testSecretIndex() throws Exception {
        // The index into foo is player1's secret input, so the slot is chosen by a value known
        // only at run time, not by a constant as in testConstantIndex.
        sfdl.program.Environment program = SFDLParser.parseSfdl("" +
            "program ConstantIndexProgram " +
            "{ " +
            "    type Player = struct {Int<4> input, Int<4> output}; " +
            "" +
            "    function void main(Player player0, Player player1, Player player2) " +
            "{ " +
            "        var Int<4>[3] foo;" +
            "        foo[0] = 4;" +
            "        foo[1] = 5;" +
            "        foo[2] = 6;" +
            "        player0.output = foo[player1.input]; " +
            "        player1.output = foo[1]; " +
            "        player2.output = foo[0]; " +
            "    } " +
            "}");
        StringBuffer prg = TestUtil.compile(program);
        String[] output = TestUtil.runViff(3, prg.toString());

        // player1's input is 2, so foo[2] = 6 reaches player0.
        assertTrue(output[0].contains("### Output of player0: 6"));
    }
}
