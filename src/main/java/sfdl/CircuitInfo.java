package sfdl;

import circuit.Circuit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The circuit built by the Compiler: players are added first, then gates in evaluation order.
 * writeCircuit and loadCircuit store it as a line based .shdl text file:
 * <pre>
 * player NAME INPUT_SIZE INPUT_ENTRIES OUTPUT_ENTRIES
 * input NAME SIZE                  (INPUT_ENTRIES lines)
 * output NAME WIRE...              (OUTPUT_ENTRIES lines, wires LSB first)
 * gate OUT IN1 IN2 TABLE           (one per gate, after all players)
 * </pre>
 */
public class CircuitInfo extends Circuit {
    private Vector<String> _players = new Vector<String>();
    private Hashtable<String, PlayerInput[]> _inputs = new Hashtable<String, PlayerInput[]>();
    private Hashtable<String, Integer> _inputSizes = new Hashtable<String, Integer>();
    private Hashtable<String, Map<String, int[]>> _outputs = new Hashtable<String, Map<String, int[]>>();
    private int _inputWires = 0;
    /** Each gate is {in1, in2, table}. */
    private Vector<int[]> _gates = new Vector<int[]>();

    public CircuitInfo() {
    }

    /**
     * The player's inputSize input wires follow those of the players added before it. All
     * players must be added before any gate.
     */
    public void addPlayer(String name, Circuit.PlayerInput[] inputs, int inputSize) {
        assert (_gates.isEmpty() && !_inputs.containsKey(name));
        _players.add(name);
        _inputs.put(name, inputs);
        _inputSizes.put(name, inputSize);
        _outputs.put(name, new HashMap<String, int[]>());
        _inputWires += inputSize;
    }

    public void setPlayerOutputs(String name, Map<String, int[]> outputs) {
        assert (_inputs.containsKey(name));
        _outputs.put(name, outputs);
    }

    /**
     * Appends a gate and returns its output wire. The table uses the getGateTruthTable encoding.
     */
    public int addGate(int in1, int in2, int truthTable) {
        _gates.add(new int[] { in1, in2, truthTable });
        return _inputWires + _gates.size() - 1;
    }

    public Vector<String> getPlayerNames() { return _players; }
    public PlayerInput[] getPlayerInputs(String player) { return _inputs.get(player); }
    public int getPlayerInputSize(String player) { return _inputSizes.get(player); }
    public Map<String, int[]> getPlayerOutputs(String player) { return _outputs.get(player); }
    public int getGatesCount() { return _gates.size(); }
    public int getGateOutputWire(int gate) { return _inputWires + gate; }
    public int[] getGateInputWires(int gate) { return new int[] { _gates.get(gate)[0], _gates.get(gate)[1] }; }
    public int getGateTruthTable(int gate) { return _gates.get(gate)[2]; }
    public int getWiresCount() { return _inputWires + _gates.size(); }
    public int getFirstNonInputWirePos() { return _inputWires; }

    /**
     * Writes the circuit in the .shdl format described on the class.
     */
    public static void writeCircuit(Circuit circuit, PrintStream writer) {
        for (String player : circuit.getPlayerNames()) {
            PlayerInput[] inputs = circuit.getPlayerInputs(player);
            Map<String, int[]> outputs = circuit.getPlayerOutputs(player);
            writer.println(String.format("player %1$s %2$d %3$d %4$d", player,
                                         circuit.getPlayerInputSize(player), inputs.length, outputs.size()));
            for (PlayerInput input : inputs) {
                writer.println(String.format("input %1$s %2$d", input._name, input._size));
            }
            for (Map.Entry<String, int[]> output : outputs.entrySet()) {
                StringBuilder line = new StringBuilder("output ").append(output.getKey());
                for (int wire : output.getValue()) line.append(' ').append(wire);
                writer.println(line);
            }
        }
        for (int g = 0; g < circuit.getGatesCount(); g++) {
            int[] inputs = circuit.getGateInputWires(g);
            writer.println(String.format("gate %1$d %2$d %3$d %4$d", circuit.getGateOutputWire(g),
                                         inputs[0], inputs[1], circuit.getGateTruthTable(g)));
        }
        writer.flush();
    }

    /**
     * Reads a circuit written by writeCircuit. Malformed input throws IOException.
     */
    public static Circuit loadCircuit(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        CircuitInfo info = new CircuitInfo();
        try {
            for (String[] line = _readLine(reader); line != null; line = _readLine(reader)) {
                if (line[0].equals("player") && line.length == 5) {
                    PlayerInput[] inputs = new PlayerInput[Integer.parseInt(line[3])];
                    for (int i = 0; i < inputs.length; i++) {
                        String[] entry = _readLine(reader, "input", 3);
                        inputs[i] = new PlayerInput();
                        inputs[i]._name = entry[1];
                        inputs[i]._size = Integer.parseInt(entry[2]);
                    }
                    Map<String, int[]> outputs = new HashMap<String, int[]>();
                    for (int i = Integer.parseInt(line[4]); i > 0; i--) {
                        String[] entry = _readLine(reader, "output", 2);
                        int[] wires = new int[entry.length - 2];
                        for (int j = 0; j < wires.length; j++) wires[j] = Integer.parseInt(entry[j + 2]);
                        outputs.put(entry[1], wires);
                    }
                    info.addPlayer(line[1], inputs, Integer.parseInt(line[2]));
                    info.setPlayerOutputs(line[1], outputs);
                } else if (line[0].equals("gate") && line.length == 5) {
                    int out = info.addGate(Integer.parseInt(line[2]), Integer.parseInt(line[3]),
                                           Integer.parseInt(line[4]));
                    if (out != Integer.parseInt(line[1])) {
                        throw new IOException(String.format("Gate output wire %1$s, expected %2$d", line[1], out));
                    }
                } else {
                    throw new IOException(String.format("Invalid circuit line: %1$s", String.join(" ", line)));
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException(String.format("Invalid number in circuit: %1$s", e.getMessage()));
        }
        return info;
    }

    /**
     * The next non-empty line split on whitespace, or null at the end of input.
     */
    private static String[] _readLine(BufferedReader reader) throws IOException {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (!line.trim().isEmpty()) return line.trim().split("\\s+");
        }
        return null;
    }

    /**
     * The next line, which must start with keyword and have at least minLength fields.
     */
    private static String[] _readLine(BufferedReader reader, String keyword, int minLength) throws IOException {
        String[] line = _readLine(reader);
        if (line == null || !line[0].equals(keyword) || line.length < minLength) {
            throw new IOException(String.format("Expected '%1$s' line", keyword));
        }
        return line;
    }
}
