/*
 * Takes no bits, has no meta fields (not even bitSize), and casts to no type.
 */
package sfdl.types;

class VoidType extends Type {
    VoidType() {
        super(false);
    }

    public int getSize() { return 0; }

    public boolean isVoid() { return true; }

    public Type.MetaField getMetaField(String name) { return null; }

    public boolean isCastableTo(Type type) {
        return false;
    }

    @Override
    public String toString() {
        return "void";
    }
}
