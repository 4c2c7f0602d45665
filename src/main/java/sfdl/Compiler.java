/*
 * Compiles an SFDL program into a circuit. compile tokenizes and parses the source, then
 * _generateCircuit treats each parameter of main as one or more players and flattens each player's
 * input and output fields into bit ranges. It allocates global and player variables in the shared
 * BitsManager.instance, evaluates a call to main over them, and optionally optimizes the output
 * bits. _generateCircuitInfo then records player inputs and maps output bits to wire numbers. The
 * steps share the BitsManager.instance state, so they must run in this order; build and main add
 * file handling and argument parsing.
 */
package sfdl;

import circuit.Circuit;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import sfdl.bits.Bit;
import sfdl.bits.BitsManager;
import sfdl.bits.Variable;
import sfdl.program.Environment;
import sfdl.program.Expression;
import sfdl.program.ExpressionsFactory;
import sfdl.tokenizer.Tokenizer;
import sfdl.types.Type;

public class Compiler {
    /**
     * Settings gathered by _parseArgs; optimize is false unless the optimize flag was given.
     */
    public static class Params {
        public String inputFileName;
        public String outputFileName;

        public boolean optimize;
    }

    /**
     * One flattened leaf field of a player's input or output: its dotted/indexed name, its bit
     * offset inside the player's variable, and its width in bits.
     */
    public static class SimpleEntry {
        public String name;
        public int offset;
        public int size;
    }

    /**
     * One party of the computation: the entries describe the bit layout, and var holds the bits
     * once _allocatePlayerVariables has run. Inputs occupy the low offsets and outputs follow
     * directly after them.
     */
    public static class Player {
        public String name;
        public Variable var;
        public Vector<SimpleEntry> inputs;
        public Vector<SimpleEntry> outputs;

        public Player(String name) {
            this.name = name;
            this.inputs = new Vector<SimpleEntry>();
            this.outputs = new Vector<SimpleEntry>();
        }

        public int getInputSize() { return _getEndoffset(this.inputs); }
        public int getOutputSize() {
            // Output offsets continue from the end of the inputs, so the input size is subtracted.
            // For example, inputs of 8 and 4 bits end at 12; an output of 16 bits at offset 12
            // ends at 28, giving 16.
            return this.outputs.size() == 0 ? 0 : (_getEndoffset(this.outputs) - this.getInputSize());
        }

        public Circuit.PlayerInput[] getPlayerInputs() {
            Circuit.PlayerInput[] res = new Circuit.PlayerInput[this.inputs.size()];

            for (int i = 0; i < res.length; ++i) {
                res[i] = new Circuit.PlayerInput();
                res[i]._name = this.inputs.get(i).name;
                res[i]._size = this.inputs.get(i).size;
            }

            return res;
        }

        /**
         * Relies on entries being in increasing offset order, so the last entry marks the end;
         * empty gives 0.
         */
        private int _getEndoffset(Vector<SimpleEntry> entries) {
            if (entries.size() == 0) return 0;

            SimpleEntry entry = entries.get(entries.size() - 1);
            return entry.offset + entry.size;
        }
    }

    /**
     * Walks main's parameters in the same order as _getPlayersInfo, so playerIndex lines up with
     * the players vector. An array parameter consumes one player per element. Input-bit ids keep
     * counting across all players, so each input bit gets a distinct id. The holders are built
     * only after every parameter's merged variable is registered by name.
     */
    private Vector<Expression> _allocatePlayerVariables(Environment main, Vector<Player> players) {
        int playerIndex = 0;
        int idsIndex = 0;

        for (Environment.FunctionArg arg : main.getFuncArgs()) {
            int startAt = playerIndex;

            if (arg.type.supportsArrayAccess()) {
                for (int i = 0; i < arg.type.getArrayLength(); ++i) {
                    // Each element becomes its own player variable, and idsIndex carries on from
                    // the previous player.
                    idsIndex = _createSinglePlayerVariable(players.get(playerIndex++), idsIndex);
                }
            } else {
                idsIndex = _createSinglePlayerVariable(players.get(playerIndex++), idsIndex);
            }

            // Players startAt up to but not including playerIndex belong to this parameter.
            _mergeIntoPlayerVar(arg.name, arg.type, players, startAt, playerIndex);
        }

        Vector<Expression> args = new Vector<Expression>();
        for (Environment.FunctionArg arg : main.getFuncArgs()) {
            args.add(ExpressionsFactory.createHolder(BitsManager.instance.getVariable(arg.name), arg.type));
        }
        return args;
    }

    /**
     * Numbers only the input bits, starting at index and returning the next free id. For example,
     * a 12-bit input starting at 0 gets ids 0..11 and returns 12. Output bits get no id here.
     */
    private int _createSinglePlayerVariable(Player player, int index) {
        Variable user = BitsManager.instance.createPlayerVariable(player.name,
                                                                  player.getInputSize(),
                                                                  player.getOutputSize());

        for (int i = 0; i < player.getInputSize(); ++i) {
            user.getBit(i).setId(index++);
        }

        player.var = user;
        return index;
    }

    /**
     * Concatenates the variables of players startAt..endAt-1 into one variable registered under
     * the parameter name. This assumes their sizes add up to type.getSize(). Afterwards each
     * player's var is replaced by the slice of the merged variable at that player's offset.
     */
    private void _mergeIntoPlayerVar(String name,
                                     Type type,
                                     Vector<Player> players,
                                     int startAt,
                                     int endAt) {
        Bit[] bits = new Bit[type.getSize()];
        int index = 0;
        for (int i = startAt; i < endAt; ++i) {
            Player p = players.get(i);

            for (int j = 0; j < p.var.getSize(); ++j) {
                bits[index++] = p.var.getBit(j);
            }
        }

        Variable user = new Variable(bits);
        BitsManager.instance.putVariable(name, user);

        // Offsets follow the same order as the concatenation above, so each slice covers exactly
        // the bits that player contributed.
        index = 0;
        for (int i = startAt; i < endAt; ++i) {
            Player p = players.get(i);

            p.var = user.getVariable(index, p.var.getSize());
            index += p.var.getSize();
        }
    }

    /**
     * Creates a variable sized by its type for each global, before main's call is evaluated.
     */
    private void _allocateGlobalVariables(Environment program) {
        for (Map.Entry<String, Type> entry : program.getGlobalVars().entrySet()) {
            BitsManager.instance.createVariable(entry.getKey(), entry.getValue().getSize());
        }
    }

    /**
     * A plain parameter is one player named after it. An array parameter of length n gives n
     * players named name[0] .. name[n-1], each typed by the element type.
     */
    public Vector<Player> _getPlayersInfo(Environment main) {
        Vector<Player> players = new Vector<Player>();

        for (Environment.FunctionArg arg : main.getFuncArgs()) {
            if (arg.type.supportsArrayAccess()) {
                for (int i = 0; i < arg.type.getArrayLength(); ++i) {
                    players.add(_getPlayerInfo(_getArrayCellName(arg.name, i),
                                               arg.type.getElementType()));
                }
            } else {
                players.add(_getPlayerInfo(arg.name, arg.type));
            }
        }

        return players;
    }

    private String _getArrayCellName(String name, int index) {
        return String.format("%1$s[%2$d]", name, index);
    }

    private String _getFieldName(String name, String fieldName) {
        return String.format("%1$s.%2$s", name, fieldName);
    }

    /**
     * The "input" field is flattened from offset 0 and the "output" field from where the inputs
     * end. Names look like alice.input.x or bob[1].output.
     */
    private Player _getPlayerInfo(String name, Type type) {
        Player player = new Player(name);

        int offset = 0;
        Type.Field input = type.getField("input");
        if (input != null) {
            offset = this._getEntriesFromType(_getFieldName(name, "input"),
                                              input.type,
                                              offset,
                                              player.inputs);
        }

        Type.Field output = type.getField("output");
        if (output != null) {
            this._getEntriesFromType(_getFieldName(name, "output"),
                                     output.type,
                                     offset,
                                     player.outputs);
        }

        assert(input != null || output != null);

        return player;
    }

    /**
     * Recursively flattens a type into leaf entries in depth-first order and returns the offset
     * after the last one. For example, an array of three 8-bit elements at offset 0 adds entries
     * at 0, 8 and 16 and returns 24. Fields follow the order given by getFieldNames.
     */
    private int _getEntriesFromType(String name,
                                    Type type,
                                    int offset,
                                    Vector<SimpleEntry> entries) {
        if (type.isSimple()) {
            SimpleEntry entry = new SimpleEntry();
            entry.name = name;
            entry.offset = offset;
            entry.size = type.getSize();

            entries.add(entry);

            return offset + entry.size;
        } else if (type.supportsArrayAccess()) {
            for (int i = 0; i < type.getArrayLength(); ++i) {
                offset = this._getEntriesFromType(_getArrayCellName(name, i),
                                                  type.getElementType(),
                                                  offset,
                                                  entries);
            }

            return offset;
        } else {
            assert(type.hasFields());

            for (String fieldName : type.getFieldNames()) {
                Type.Field field = type.getField(fieldName);

                offset = this._getEntriesFromType(_getFieldName(name, fieldName),
                                                  field.type,
                                                  offset,
                                                  entries);
            }

            return offset;
        }
    }

    /**
     * Three passes over the players. The first registers inputs, the second traverses every output
     * bit with one shared filler, and the third looks up each output bit's wire. The lookup needs
     * the traversal done first.
     */
    private CircuitInfo _generateCircuitInfo(Vector<Player> players) {
        CircuitInfo info = new CircuitInfo();

        for (Player player : players) {
            info.addPlayer(player.name, player.getPlayerInputs(), player.getInputSize());
        }

        CircuitInfoFiller filler = new CircuitInfoFiller(info);
        for (Player player : players) {
            Variable outputs = player.var.getVariable(player.getInputSize(), player.getOutputSize());
            outputs.traverse(filler);
        }

        for (Player player : players) {
            Map<String, int[]> outputs = new HashMap<String, int[]>();
            for (SimpleEntry entry : player.outputs) {
                int[] outputWires = new int[entry.size];
                for (int i = 0; i < outputWires.length; ++i) {
                    // Output bits of an entry sit at entry.offset onward within the player's
                    // variable, matching the layout from _getPlayerInfo.
                    outputWires[i] = filler.getWire(player.var.getBit(entry.offset + i));
                }

                outputs.put(entry.name, outputWires);
            }

            info.setPlayerOutputs(player.name, outputs);
        }
        return info;
    }

    /**
     * Fetches main's environment by the name "main". The returned CircuitInfo is handed back to
     * compile as its Circuit result.
     */
    private CircuitInfo _generateCircuit(Environment program, boolean optimize)
        throws CompilerError {
        Environment main = program.getFunction("main");
        Vector<Player> players = _getPlayersInfo(main);

        // Globals are created before the player variables and before the call, so main's body can
        // refer to them by name.
        _allocateGlobalVariables(program);

        Vector<Expression> argsexp = _allocatePlayerVariables(main, players);
        Expression mainCall = ExpressionsFactory.createFuncCall(main,
                                                                argsexp);
        // Names are resolved before evaluation; resolution here starts from a null context.
        mainCall.resolve(null);
        mainCall.eval();

        // Optimization is switched on only around this loop and replaces each output bit in place
        // with its optimized form; input bits are left as they are.
        if (optimize) {
            BitsManager.instance.enableOptimizations();
            for (Player player : players) {
                for (SimpleEntry entry : player.outputs) {
                    for (int i = 0; i < entry.size; ++i) {
                        int index = entry.offset + i;
                        player.var.setBit(index, BitsManager.instance.optimize(player.var.getBit(index)));
                    }
                }
            }
            BitsManager.instance.disableOptimizations();
        }

        return _generateCircuitInfo(players);
    }

    public void writeCircuit(Params params, Circuit circuit, PrintStream writer) {
        CircuitInfo.writeCircuit(circuit, writer);
    }

    public Circuit compile(Params params, Reader reader) throws IOException, CompilerError {
        Tokenizer tokenizer = new Tokenizer(reader);
        Parser parser = new Parser(tokenizer);

        Environment program = parser.parseProgram();
        return _generateCircuit(program, params.optimize);
    }

    public void build(Params params) throws CompilerError, IOException {
        System.out.println("Opening input file: " + params.inputFileName);

        InputStream input = new FileInputStream(params.inputFileName);
        Reader reader = new BufferedReader(new InputStreamReader(input));

        System.out.println("Creating output file: " + params.outputFileName);
        // The output file is created before compiling, so it exists even if compile throws.
        OutputStream output = new FileOutputStream(params.outputFileName);
        PrintStream writer = new PrintStream(output);

        System.out.println("Compiling...");
        Circuit circuit = compile(params, reader);
        reader.close();
        System.out.println("Done");

        System.out.println("Writing output file");
        this.writeCircuit(params, circuit, writer);
        writer.close();
        System.out.println("Done");
    }

    private static String OPTIMIZE_FLAG = "--optimize";
    private static String _USAGE = new StringBuilder("<sfdl_file> [")
        .append(OPTIMIZE_FLAG).append("]").toString();

    /**
     * Accepts the input file plus at most one flag and returns null on any error, which makes main
     * print the usage line. For "prog.sfdl --optimize" the output is prog.sfdl.shdl with optimize
     * true.
     */
    private static Params _parseArgs(String[] args) {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Invalid args number: " + args.length);
            return null;
        }

        Params res = new Params();

        // A flag in first position is rejected without its own message.
        if (args[0].startsWith("--")) return null;
        res.inputFileName = args[0];
        res.outputFileName = args[0] + ".shdl";

        if (args.length == 2) {
            if (!args[1].equals(OPTIMIZE_FLAG)) {
                System.err.println("Unknown flag: " + args[1]);
                return null;
            }
            res.optimize = true;
        }
        return res;
    }

    /**
     * Only IOException and CompilerError are caught and reported; other exceptions propagate.
     */
    public static void main(String[] args) {
        Params params = _parseArgs(args);
        if (params == null) {
            System.err.println("Usage: " + _USAGE);
            return;
        }

        Compiler compiler = new Compiler();
        try {
            compiler.build(params);
        } catch (IOException error) {
            System.err.println("IO error occured: " + error);
        } catch (CompilerError error) {
            System.err.println("Compliation error: " + error);
        }
    }
}
