package sfdl.types;

import java.util.Vector;

import sfdl.CompilerError;
import sfdl.program.Environment;
import sfdl.program.Expression;

/**
 * Creates the types of SFDL programs.
 */
public class TypesFactory {
    public static final Type BOOLEAN = new BooleanType(false);
    public static final Type VOID = new VoidType();

    private static final Type _CONSTANT_BOOLEAN = new BooleanType(true);

    public static class FieldDescription {
        public String name;
        public Type type;

        public FieldDescription(String name, Type type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * A null size gives the generic Int<>.
     */
    public static Type createInt(Expression size) {
        return new IntType(size, false);
    }

    /**
     * The Int type of an expression, constant when the expression is.
     */
    public static Type createInt(int size, boolean constant) {
        return new IntType(size, constant);
    }

    public static Type createBoolean(boolean constant) {
        return constant ? _CONSTANT_BOOLEAN : BOOLEAN;
    }

    /**
     * A null length gives a generic array.
     */
    public static Type createArray(Type elementType, Expression length) {
        return new ArrayType(elementType, length);
    }

    public static Type createStruct(Vector<FieldDescription> fields) {
        return new StructType(fields);
    }

    /**
     * An Int that holds every value from low to high, both compile-time expressions.
     */
    public static Type createMaxOf(Expression low, Expression high) {
        return new MaxOfType(low, high);
    }

    /**
     * The value of a compile-time expression, resolved in env on a copy of it.
     */
    static int evaluate(Expression expression, Environment env) throws CompilerError {
        Expression copy = expression.duplicate();
        copy.resolve(env);
        return copy.eval().getValue().intValue();
    }
}
