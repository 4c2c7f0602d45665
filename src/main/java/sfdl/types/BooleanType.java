package sfdl.types;

class BooleanType extends Type {
    BooleanType(boolean constant) {
        super(constant);
    }

    public int getSize() { return 1; }

    public boolean isSimple() { return true; }

    public boolean isCastableTo(Type type) {
        return type instanceof BooleanType;
    }

    @Override
    public String toString() {
        return "Boolean";
    }
}
