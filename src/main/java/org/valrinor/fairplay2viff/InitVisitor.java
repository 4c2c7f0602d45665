package org.valrinor.fairplay2viff;

import org.valrinor.fairplay2viff.ast.TypeVisitor;

import sfdl.types.Type;

/**
 * Emits the code that sets up a variable of a type: nested lists for arrays, dicts keyed by field
 * name for structs, and 0 or False for the scalars.
 */
public class InitVisitor extends TypeVisitor {
	private IOutput _out;

	public InitVisitor(IOutput out) {
		_out = out;
	}

	@Override
	public void visitInteger(Type type, String postfix) {
		_out.appendLine(postfix + " = 0");
	}

	@Override
	public void visitBoolean(Type type, String postfix) {
		_out.appendLine(postfix + " = False");
	}

	@Override
	public void visitArray(Type type, String postfix) {
		_out.appendLine(postfix + " = [None] * " + type.getArrayLength());
	}

	@Override
	public void visitStruct(Type type, String postfix) {
		_out.appendLine(postfix + " = {}");
	}
}
