/*
 * Holds, in one shared instance, the scoped table of named variables and the factory that builds
 * every gate of the circuit. Callers create and look up Variables by name. push opens a scope
 * holding clones of all current variables, and pop returns to the outer scope, handing back only
 * the variables that were assigned or created inside it. Gates are made through the allocate
 * methods, which fold constant inputs. Between enableOptimizations and disableOptimizations, those
 * methods reuse structurally equal gates from a cache keyed by each gate's string form, and
 * optimize uses the same cache to memoize optimized bits.
 */
package sfdl.bits;

import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

public class BitsManager {
    // Gates are numbered from 2, since "0" and "1" are the uniqueIds of FALSE and TRUE.
    private int _idIndex = 2;
    /**
     * Counter for temp names; it only grows, so each name from _generateTempName is distinct for
     * the life of the instance.
     */
    private int _tempIndex = 0;

    /**
     * When false, gates are neither cached nor input-reordered, and _gatesCache is null.
     */
    private boolean _cacheEnabled = false;
    /**
     * Maps a bit's toString form to the single Bit kept for it, so equal expressions share one
     * object.
     */
    private Hashtable<String, Bit> _gatesCache;
    private Stack<Hashtable<String, Variable>> _variablesStack;
    /**
     * The innermost scope; _variablesStack holds the scopes outside it.
     */
    private Hashtable<String, Variable> _variables;

    private static final String _TEMP_PREFIX = "temp$";

    public static final BitsManager instance = new BitsManager();

    private BitsManager() {
        _variablesStack = new Stack<Hashtable<String, Variable>>();
        _variables = new Hashtable<String, Variable>();
        _variablesStack.push(_variables);
    }

    /**
     * Input bits come first, as UserBits named name[i]; for example, name "a" with inputSize 2
     * gives a[0] and a[1]. The outputSize bits after them start as FALSE, and the result is not
     * put in the scope table.
     */
    public Variable createPlayerVariable(String name, int inputSize,
            int outputSize) {
        assert (inputSize >= 0);
        assert (outputSize >= 0);

        Bit[] bits = new Bit[inputSize + outputSize];
        for (int i = 0; i < inputSize; i++) {
            bits[i] = new UserBit(String.format("%1$s[%2$d]", name, i));
        }
        for (int i = 0; i < outputSize; i++) {
            bits[inputSize + i] = FALSE;
        }
        return new Variable(bits);
    }

    /**
     * Adds or replaces in the innermost scope only; outer scopes keep their own entry until pop.
     */
    public void putVariable(String name, Variable var) {
        _variables.put(name, var);
    }

    public Variable getVariable(String name) {
        return _variables.get(name);
    }

    public Variable createVariable(String name, int size) {
        Variable res = createZeroedVariable(size);

        putVariable(name, res);
        return res;
    }

    public Variable createZeroedVariable(int size) {
        Bit[] bits = new Bit[size];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = FALSE;
        }
        return new Variable(bits);
    }

    public void removeVariable(String name) {
        assert (_variables.containsKey(name));
        _variables.remove(name);
    }

    /**
     * Names look like temp$0, temp$1, and isTempVariable recognizes them by the prefix alone, so
     * any other name with that prefix matches too.
     */
    private String _generateTempName() {
        return String.format("%1$s%2$d", _TEMP_PREFIX, _tempIndex++);
    }

    public String createTempVariable(int size) {
        String name = _generateTempName();
        createVariable(name, size);
        return name;
    }

    public boolean isTempVariable(String name) {
        return name.startsWith(_TEMP_PREFIX);
    }

    /**
     * Each variable is cloned so that setBit in the new scope leaves the outer scope's arrays
     * untouched; the Bit objects themselves are shared.
     */
    public void push() {
        Hashtable<String, Variable> vars = new Hashtable<String, Variable>();

        for (Map.Entry<String, Variable> entry : _variables.entrySet()) {
            vars.put(entry.getKey(), entry.getValue().clone());
        }

        _variablesStack.push(_variables);
        _variables = vars;
    }

    /**
     * Restores the outer scope and returns the inner table minus the entries whose bits match the
     * outer entry by uniqueId. What is left is the variables assigned or newly created in the
     * scope. Every outer name must still be present in the inner table.
     */
    public Hashtable<String, Variable> pop() {
        Hashtable<String, Variable> res = _variables;

        _variables = _variablesStack.pop();

        for (Map.Entry<String, Variable> entry : _variables.entrySet()) {
            Variable newVar = res.get(entry.getKey());
            if (newVar.equals(entry.getValue())) {
                res.remove(entry.getKey());
            }
        }

        return res;
    }

    public static final Bit TRUE = new ConstantBit(true);
    public static final Bit FALSE = new ConstantBit(false);

    /**
     * Truth tables are indexed by 2*input1 + input2, so entry 3 is the result for inputs true,
     * true.
     */
    public static final boolean[] AND_TABLE = new boolean[] { false, false, false, true };
    public static final boolean[] OR_TABLE = new boolean[] { false, true, true, true };
    public static final boolean[] XOR_TABLE = new boolean[] { false, true, true, false };
    public static final boolean[] EQUAL_TABLE = new boolean[] { true, false, false, true };

    /**
     * The table of the same gate with its inputs swapped: the entries for 01 and 10 trade
     * places, so {a, b, c, d} becomes {a, c, b, d}.
     */
    private boolean[] _flipTable(boolean[] table) {
        assert (table.length == 4);
        return new boolean[] { table[0], table[2], table[1], table[3] };
    }

    public Bit allocateBinaryGate(Bit input1, Bit input2, boolean[] table) {
        // A gate over two constants is a constant, so constant expressions never grow chains
        // of gates whose checks would revisit every path.
        if (input1 instanceof ConstantBit && input2 instanceof ConstantBit) {
            // For example, TRUE and FALSE with OR_TABLE give index 2 + 0 = 2, which yields TRUE.
            return getConstant(table[(input1.getValue() ? 2 : 0) + (input2.getValue() ? 1 : 0)]);
        }
        Bit result;
        // With caching on, inputs are ordered by their uniqueId strings, so gate(a,b) and
        // gate(b,a) build the same gate and hit the same cache entry. The table is flipped so that
        // the reordered gate computes the same function.
        if (_cacheEnabled && input1.uniqueId().compareTo(input2.uniqueId()) > 0) {
            result = new BinaryGate(input2, input1, _flipTable(table));
        } else {
            result = new BinaryGate(input1, input2, table);
        }
        result = _addGateToTheCache(result);
        return result;
    }

    public Bit allocateNotGate(Bit input) {
        if (input instanceof ConstantBit) {
            // Returns the shared opposite constant instead of allocating a gate.
            return input.negate();
        }
        Bit result = new NotGate(input);
        return _addGateToTheCache(result);
    }

    /**
     * Builds (left AND NOT isRight) OR (right AND isRight). For example, the constants left TRUE,
     * right FALSE, isRight TRUE fold to FALSE, which is the right value.
     */
    public Bit allocateMux(Bit left, Bit right, Bit isRight) {
        Bit leftGoes = allocateBinaryGate(left, allocateNotGate(isRight),
                BitsManager.AND_TABLE);
        Bit rightGoes = allocateBinaryGate(right, isRight, BitsManager.AND_TABLE);
        return allocateBinaryGate(leftGoes, rightGoes, BitsManager.OR_TABLE);
    }

    /**
     * The multiplexer of allocateMux over each bit of two variables of the same size.
     */
    public Variable allocateMux(Variable left, Variable right, Bit isRight) {
        // right must have at least left's size; the result has left's size.
        Bit[] bits = new Bit[left.getSize()];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = allocateMux(left.getBit(i), right.getBit(i), isRight);
        }
        return new Variable(bits);
    }

    /**
     * TRUE and FALSE are cached under "1" and "0", so lookups of those strings yield the shared
     * constants.
     */
    public void enableOptimizations() {
        _gatesCache = new Hashtable<String, Bit>();
        _cacheEnabled = true;
        _putInCache(TRUE);
        _putInCache(FALSE);
    }

    /**
     * Must follow enableOptimizations, since the cache is null until then.
     */
    public void disableOptimizations() {
        _gatesCache.clear();
        _gatesCache = null;
        _cacheEnabled = false;
    }

    /**
     * On a miss, or with caching off, the new gate gets the next id and becomes the cached copy.
     * On a hit, the argument is discarded without an id.
     */
    private Bit _addGateToTheCache(Bit gate) {
        Bit cached = null;
        if (_cacheEnabled) {
            cached = _gatesCache.get(gate.toString());
        }
        if (cached != null) {
            return cached;
        } else {
            gate.setId(_idIndex++);
            _putInCache(gate);
            return gate;
        }
    }

    private void _putInCache(Bit gate) {
        if (_cacheEnabled) {
            _gatesCache.put(gate.toString(), gate);
        }
    }

    /**
     * Requires caching on. Results are memoized by the bit's string form, so a later request for
     * an equal expression returns the same optimized Bit without recomputing it.
     */
    public Bit optimize(Bit bit) {
        assert (_cacheEnabled);
        String bitRepr = bit.toString();
        Bit optimized = _gatesCache.get(bitRepr);
        if (optimized == null) {
            optimized = bit.optimize();
            _gatesCache.put(bitRepr, optimized);
        }
        return optimized;
    }

    public static Bit getConstant(boolean value) {
        return value ? TRUE : FALSE;
    }
}
