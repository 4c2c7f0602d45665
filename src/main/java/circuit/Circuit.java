package circuit;

import java.util.Map;
import java.util.Vector;

/**
 * A boolean circuit of two-input gates. Input wires come first, numbered from 0 across all
 * players in player order; gate g drives wire getFirstNonInputWirePos() + g. Wire -1 is constant
 * true and -2 constant false.
 */
public abstract class Circuit {
    /**
     * One named input entry of a player and its size in bits.
     */
    public static class PlayerInput {
        public String _name;
        public int _size;
    }

    /**
     * Player names in player (input wire) order.
     */
    public abstract Vector<String> getPlayerNames();

    public abstract PlayerInput[] getPlayerInputs(String player);

    /**
     * Number of input wires of the player.
     */
    public abstract int getPlayerInputSize(String player);

    /**
     * Output entry name (such as "a.output") to its wires, least significant bit first.
     */
    public abstract Map<String, int[]> getPlayerOutputs(String player);

    public abstract int getGatesCount();

    public abstract int getGateOutputWire(int gate);

    /**
     * Always two wires.
     */
    public abstract int[] getGateInputWires(int gate);

    /**
     * Bit 0 is the output for inputs true/true, bit 1 for first true and second false, bit 2 for
     * first false and second true, bit 3 for false/false.
     */
    public abstract int getGateTruthTable(int gate);

    public abstract int getWiresCount();

    /**
     * The number of input wires.
     */
    public abstract int getFirstNonInputWirePos();
}
