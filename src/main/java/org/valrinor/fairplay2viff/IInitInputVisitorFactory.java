package org.valrinor.fairplay2viff;

/**
 * Decides how the generated program gets the players' inputs.
 */
public interface IInitInputVisitorFactory {
	/**
	 * @return the visitor that emits the code that enters each scalar of the given player's input
	 */
	public InitVisitor getInputVisitor(int playerId, IOutput out, IBlumPrimeGenerator blum);

	/**
	 * Emits the module level code the inputs need, after the imports.
	 */
	public void init(IOutput out);

	/**
	 * Emits the methods the inputs need, in the program's class.
	 */
	public void functions(IOutput out);
}
