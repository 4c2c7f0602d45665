/*
 * Emits the input statements for a test run in which player playerId supplies a fixed value: an
 * integer gets playerId and a boolean gets playerId % 2. Only the runtime whose id equals playerId
 * provides that value; the others pass None.
 */
package org.valrinor.fairplay2viff;

import sfdl.types.Type;

class TestInitInputVisitor extends InitVisitor {

    private int playerId;
    private IBlumPrimeGenerator blum;
    private IOutput out;

    TestInitInputVisitor(int playerId, IOutput out, IBlumPrimeGenerator blum) {
        super(out);
        this.blum = blum;
        this.out = out;
        this.playerId = playerId;
    }

    @Override
    public void visitInteger(Type type, String postfix) {
        // The generator's result serves as the power of two from which find_prime picks a Blum
        // prime field.
        int groupSize = blum.generateBlumPrime(type.getSize());
        String val = playerId + " if self.runtime.id == " + playerId + " else None";

        out.appendLine(postfix + " = self.runtime.input([" + playerId + "], ");
        out.append("GF(find_prime(2**" + groupSize + ", blum=True)), " + val + ")");
    }

    @Override
    public void visitBoolean(Type type, String postfix) {
        int groupSize = blum.generateBlumPrime(type.getSize());
        String val = "(" + playerId + " % 2) if self.runtime.id == " + playerId + " else None";

        out.appendLine(postfix + " = self.runtime.input([" + playerId + "], ");
        out.append("GF(find_prime(2**" + groupSize + ", blum=True)), " + val + ")");
    }
}
