/*
 * Supplies a TestInitInputVisitor for each player's inputs and writes nothing for init or
 * functions.
 */
package org.valrinor.fairplay2viff;

class TestInitInputVisitorFactory implements IInitInputVisitorFactory {

    @Override
    public InitVisitor getInputVisitor(int playerId, IOutput out, IBlumPrimeGenerator blum) {
        return new TestInitInputVisitor(playerId, out, blum);
    }

    @Override
    public void init(IOutput out) {
    }

    @Override
    public void functions(IOutput out) {
    }
}
