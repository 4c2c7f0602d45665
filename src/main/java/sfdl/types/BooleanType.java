package sfdl.types;

class BooleanType extends Type {
    BooleanType(boolean constant) {
        super(constant);
    }

    public int getSize() { return 1; }

    public boolean isSimple() { return true; }

    /**
     * A Boolean also goes into an Int, as 0 or 1.
     */
    public boolean isCastableTo(Type type) {
        return type instanceof BooleanType || type instanceof IntType;
    }

    @Override
    public String toString() {
        return "Boolean";
    }
}
