/*
 * Lays out a struct's fields one after another in bits, and keeps their declaration order in
 * _names and their type and offset in _fields. Offsets are fixed in the constructor from each
 * field type's size, while getSize sums the field sizes again on every call. isCastableTo compares
 * two structs field by field.
 */
package sfdl.types;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A struct. Fields take the bits one after another in declaration order, the first at offset 0.
 */
class StructType extends Type {
    /**
     * Keeps the declaration order, which the Hashtable does not; toString and isCastableTo walk
     * this list.
     */
    private Vector<String> _names = new Vector<String>();
    private Hashtable<String, Type.Field> _fields = new Hashtable<String, Type.Field>();

    StructType(Vector<TypesFactory.FieldDescription> fields) {
        super(false);
        // Example: fields Int<8> x and Int<8> y get offsets 0 and 8.
        int offset = 0;
        for (TypesFactory.FieldDescription field : fields) {
            _names.add(field.name);
            _fields.put(field.name, new Type.Field(field.type, offset));
            offset += field.type.getSize();
        }
    }

    public int getSize() {
        int size = 0;
        for (Type.Field field : _fields.values()) {
            size += field.type.getSize();
        }
        return size;
    }

    public boolean hasFields() { return true; }

    public Type.Field getField(String name) { return _fields.get(name); }

    public Vector<String> getFieldNames() { return _names; }

    /**
     * The same field names in the same order, each castable and of the same size.
     */
    public boolean isCastableTo(Type type) {
        // Vector.equals compares element by element, so the names must match in both spelling and
        // order.
        if (!type.hasFields() || !type.getFieldNames().equals(_names)) return false;
        for (String name : _names) {
            Type mine = getField(name).type;
            Type other = type.getField(name).type;
            if (!mine.isCastableTo(other) || mine.getSize() != other.getSize()) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder("struct{");
        for (String name : _names) {
            // 7 is the length of "struct{", so a comma goes before every field except the first.
            if (res.length() > 7) res.append(", ");
            res.append(getField(name).type).append(" ").append(name);
        }
        return res.append("}").toString();
    }
}
