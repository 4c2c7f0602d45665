package org.valrinor.fairplay2viff;

/**
 * Where the generated program is written.
 */
public interface IOutput {
	/**
	 * Starts a new line, indented to the current block.
	 */
	public void appendLine(String text);

	/**
	 * Continues the current line.
	 */
	public void append(String text);
}
