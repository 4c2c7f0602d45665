package sfdl;

import java.util.IdentityHashMap;

import sfdl.bits.BinaryGate;
import sfdl.bits.Bit;
import sfdl.bits.BitsVisitor;
import sfdl.bits.ConstantBit;
import sfdl.bits.NotGate;
import sfdl.bits.UserBit;

/**
 * Assigns a wire to every traversed bit and adds a gate to the CircuitInfo for every NOT and
 * binary gate, each after its inputs. Bits are matched by identity, so a shared sub-gate becomes
 * a single gate.
 */
public class CircuitInfoFiller implements BitsVisitor {
    /** NOT of the first input: true only for the false/false and false/true rows. */
    private static final int _NOT_TABLE = 12;

    private CircuitInfo _info;
    private IdentityHashMap<Bit, Integer> _wires = new IdentityHashMap<Bit, Integer>();

    public CircuitInfoFiller(CircuitInfo info) {
        _info = info;
    }

    /**
     * The wire of bit, traversing it first if it was not traversed yet.
     */
    public int getWire(Bit bit) {
        if (!_wires.containsKey(bit)) bit.traverse(this);
        return _wires.get(bit);
    }

    public void visitUserBit(UserBit bit) {
        _wires.put(bit, bit.getPosition());
    }

    public void visitConstant(ConstantBit bit) {
        _wires.put(bit, bit.getValue() ? -1 : -2);
    }

    public void visitNot(NotGate gate, Bit input) {
        int wire = getWire(input);
        _wires.put(gate, _info.addGate(wire, wire, _NOT_TABLE));
    }

    /**
     * The table is indexed 2 * input1 + input2, so entry 3 (true/true) becomes bit 0 of the
     * circuit truth table and entry 0 (false/false) bit 3.
     */
    public void visitBinary(BinaryGate gate, Bit input1, Bit input2, boolean[] table) {
        int truthTable = (table[3] ? 1 : 0) | (table[2] ? 2 : 0) | (table[1] ? 4 : 0) | (table[0] ? 8 : 0);
        _wires.put(gate, _info.addGate(getWire(input1), getWire(input2), truthTable));
    }

    public boolean shouldVisit(Bit bit) {
        return !_wires.containsKey(bit);
    }
}
