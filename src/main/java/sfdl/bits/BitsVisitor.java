/*
 * Callbacks for walking bit graphs; shouldVisit controls descent into each input, which is visited
 * before its gate.
 */
package sfdl.bits;

public interface BitsVisitor {
    public void visitUserBit(UserBit bit);

    public void visitConstant(ConstantBit bit);

    public void visitNot(NotGate gate, Bit input);

    public void visitBinary(BinaryGate gate, Bit input1, Bit input2,
            boolean[] table);

    public boolean shouldVisit(Bit bit);
}
