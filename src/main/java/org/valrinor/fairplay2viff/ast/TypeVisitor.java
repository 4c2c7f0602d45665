/*
 * Walks an SFDL type tree in pre-order and calls one hook per node, passing a path string that
 * names where the node sits. Subclasses override only the hooks they need, since every default is
 * empty. The static visit brackets the walk with beforeAll and afterAll on the same visitor.
 * Arrays and structs call their own hook first and then recurse into each element or field,
 * extending the path.
 */
package org.valrinor.fairplay2viff.ast;

import org.valrinor.fairplay2viff.Util;

import sfdl.CompilerError;
import sfdl.types.Type;

public class TypeVisitor 
{
    public void visitInteger(Type type, String postfix) throws CompilerError
    {

    }
    
    public void visitArray(Type type, String postfix) throws CompilerError
    {

    }
    
    public void visitBoolean(Type type, String postfix) throws CompilerError
    {

    }
    
    public void visitMeta(Type type, String postfix) throws CompilerError
    {

    }
    
    public void visitStruct(Type type, String postfix) throws CompilerError
    {
	
    }
    
    /**
     * Runs once, before the first type hook.
     */
    public void beforeAll()
    {

    }
    
    /**
     * Runs once after the whole walk, but is skipped if the walk throws a CompilerError.
     */
    public void afterAll()
    {

    }

    private static void _visit(Type type, String postfix, TypeVisitor visitor) throws CompilerError
    {
	// Checks run in the order integer, boolean, meta, array, struct, and the first match wins.
	if (Util.isInteger(type))
	{
	    visitor.visitInteger(type, postfix);
	}
	else if (Util.isBoolean(type))
	{
	    visitor.visitBoolean(type, postfix);
	}
	else if (Util.isMeta(type))
	{
	    visitor.visitMeta(type, postfix);
	}
	else if (Util.isArray(type))
	{
	    visitor.visitArray(type, postfix);
	    for (int i = 0; i < type.getArrayLength(); i++)
	    {
		// Each index appends a bracket, so an array of length 2 named "x" yields the paths "x[0]"
		// and "x[1]".
		_visit(type.getElementType(), postfix +"["+ i +"]", visitor);
	    }
	}
	else if (Util.isStruct(type))
	{
	    visitor.visitStruct(type, postfix);
	    for (String fname: type.getFieldNames())
	    {
		Type ftype = type.getField(fname).type;
		// Field names are quoted, so field "a" of "x[0]" becomes "x[0]['a']".
		_visit(ftype, postfix +"['"+ fname +"']", visitor);
	    }
	}
	else
	{
	    // Any type matching none of the five checks stops the walk.
	    throw new CompilerError("Unknown type: "+ type);
	}
    }

    
    public static void visit(Type type, String postfix, TypeVisitor visitor) throws CompilerError
    {
	visitor.beforeAll();
	_visit(type, postfix, visitor);
	visitor.afterAll();
    }
}
