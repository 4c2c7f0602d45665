package sfdl.bits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This class represents a binary gate (2 in, 1 out). This gate has an arbitrary
 * function for its output. This class is the one that tries to optimize
 * itself.
 * 
 */
public class BinaryGate implements Bit
{
    /**
     * <p>The table maps the results of inputs to output. The first index is the
     * result of input1, the second index is the result of input2. The meaning
     * of this is specified in the following: <br>
     * {@code _table(input1val, input2val)} where both {@code input1val} and
     * {@code input2val} are boolean values. This function should be referenced
     * through {@link #_getIndex(boolean, boolean)}.</p>
     * 
     * <p>The index in the array can be calculated as follows: 2
     * * input1val + input2val.
     */
    private boolean[] _table;
    
    private Bit _input1;
    
    private Bit _input2;

    private int _id;

    /**
     * Simple constructor to build the object. The table is copied and is never
     * modified afterwards. An assertion is used to ensure that the table is
     * correct.
     * 
     * @param input1
     *            The first input.
     * @param input2
     *            The second input.
     * @param table
     *            The table that models the output.
     * @see {@link sfdl.bits.BinaryGate#_table _table} for details about the
     *      table.
     */
    public BinaryGate(Bit input1, Bit input2, boolean[] table)
    {
        // The table must have exactly one entry for each row 00, 01, 10, 11. Both inputs must be
        // non-null.
        assert table.length == 4;
        assert input1 != null;
        assert input2 != null;
        this._input1 = input1;
        this._input2 = input2;
        // The table is cloned, so later changes to the caller's array cannot alter this gate.
        this._table = table.clone();
        // -1 marks a gate that has not been numbered yet. uniqueId returns "-1" until setId runs,
        // so ids tell gates apart only after numbering.
        this._id = -1;
    }

    @Override
    public boolean getValue()
    {
        // Only meaningful when both inputs are constant. Without assertions enabled, this reads
        // getValue from non-constant inputs, whose result is undefined.
        assert isConstant();

        return _table[_getIndex(_input1.getValue(), _input2.getValue())];
    }

    @Override
    public boolean isConstant()
    {
        if (_input1.isConstant() && _input2.isConstant())
        {
            return true;
        }
        return false;
    }

    @Override
    public void setId(int id)
    {
        this._id = id;
    }

    @Override
    public Bit negate()
    {
        // Negation is folded into a new gate with every entry inverted over the same inputs. For
        // example, AND {0,0,0,1} becomes {1,1,1,0}.
        boolean[] newTable = new boolean[_table.length];
        
        for (int i = 0; i < _table.length; i++)
        {
            newTable[i] = !_table[i];
        }
        
        return BitsManager.instance.allocateBinaryGate(_input1, _input2, newTable);
    }

    @Override
    public boolean isNegated()
    {
        // A binary gate never reports itself as negated, because its negation is another gate with
        // an inverted table. Code that unwraps negated inputs therefore never unwraps a gate.
        return false;
    }

    @Override
    public String uniqueId()
    {
        // The id is the only identity used when shared inputs are detected and when values are
        // looked up in eval.
        return String.format("%1$d", _id);
    }

    @Override
    public String toString()
    {
        String res = String.format("(%1$s) [", _input1.uniqueId());
        for (boolean b : _table)
        {
            res = res.concat(b ? "1" : "0");
        }
        res = res.concat(String.format("] (%1$s)", _input2.uniqueId()));
        return res;
    }

    /**
     * Optimizes this class. It's as simple as that.
     */
    public Bit optimize()
    {
        // The optimized inputs are stored back into this gate, so this object changes even when a
        // different bit is returned.
        _input1 = BitsManager.instance.optimize(_input1);
        _input2 = BitsManager.instance.optimize(_input2);

        Bit result;
        
        result = _removeConstants();
        if (result != this)
        {
            return result;
        }
        
        if (_hasSharedInputs())
        {
            return _removeSharedInputs();
        }
        
        if (_input1.isNegated() || _input2.isNegated())
        {
            return _removeNegations();
        }

        return this;
    }

    /**
     * Removes constant values from the gate. Returns this if no optimization
     * was done. If a constant is found, the result is removed from the table
     * and replaces the gate. The result is one of input1, input2, a constant,
     * or a negation of an input.
     *
     */
    private Bit _removeConstants()
    {
        //
        // If any of the inputs are constant, then we can remove at least one
        // input.
        //
        if (_input1.isConstant() || _input2.isConstant())
        {
            if (_input1.isConstant() && _input2.isConstant())
            {
                //
                // If both of the inputs are constant, then we can simply get
                // the result of the table.
                //
                return BitsManager.getConstant(getValue());
            }
            else if (_input1.isConstant())
            {
                //
                // If only the first input is constant, then we can convert to
                // the unary gate.
                //
                return _convertToUnary(true);
            }
            else
            {
                //
                // If only the second input is constant, then convert to the
                // unary gate.
                //
                return _convertToUnary(false);
            }
        }
        
        //
        // No optimization was done.
        //
        return this;
    }

    /**
     * Converts this gate to a unary gate (negation or constant).
     * 
     * @param first
     *            True if the function should replace {@code _input1} with a
     *            constant. False if the function should replace {@code _input2}
     *            with a constant.
     * @return A constant, the remaining input, or the negation of the
     *         remaining input.
     */
    private Bit _convertToUnary(boolean first)
    {
        Bit input;
        boolean ifTrue;
        boolean ifFalse;
        
        if (first)
        {
            input = _input2;
            // _input1 is fixed at its constant value and the table is read for both values of the
            // other input. With an AND table {0,0,0,1} and _input1 = true, ifTrue = _table[3] = 1
            // and ifFalse = _table[2] = 0, so _input2 itself is returned. With _input1 = false
            // both entries are 0, giving the constant false.
            ifTrue = _table[_getIndex(_input1.getValue(), true)];
            ifFalse = _table[_getIndex(_input1.getValue(), false)];
        }
        else
        {
            input = _input1;
            ifTrue = _table[_getIndex(true, _input2.getValue())];
            ifFalse = _table[_getIndex(false, _input2.getValue())];
        }
        
        // An output that does not depend on the remaining input becomes a constant. Otherwise it
        // equals the input or its negation.
        if (ifTrue == ifFalse)
        {
            return BitsManager.getConstant(ifTrue);
        }
        else if (ifTrue)
        {
            return input;
        }
        else
        {
            return input.negate();
        }
    }

    /**
     * Checks for shared inputs. These are inputs that are the same bit, or
     * where one input is the negation of the other. The way to do this is
     * check the unique ids to see if they are equal.
     * 
     * @return True if there are shared inputs (for negations also).
     */
    private boolean _hasSharedInputs()
    {
        String first = _input1.uniqueId();
        String second = _input2.uniqueId();

        if (first.equals(second))
        {
            return true;
        }

        // The string test above already covers two bits with the same negation state. A match is
        // only possible otherwise when one input is the negation of the other.
        if (_input1.isNegated() == _input2.isNegated())
        {
            //
            // If both inputs are (or are not) negated, then they would only
            // be shared if the strings above were equal. If one is negated
            // and the other is not, then we need to check that as follows.
            //
            return false;
        }

        //
        // Get the different bits so both have the same negation.
        //
        if (_input1.isNegated())
        {
            // Negating the negated input gives its base bit, whose id is then compared with the
            // other, non-negated input.
            first = _input1.negate().uniqueId();
        }
        else
        {
            second = _input2.negate().uniqueId();
        }

        return first.equals(second);
    }

    /**
     * Attempts to remove shared inputs. Both inputs are either the same bit,
     * or one is the negation of the other. The result is a constant, one of
     * the inputs, or the negation of an input.
     */
    private Bit _removeSharedInputs()
    {
        // The inputs share and have the same negation state, so they are the same bit and only
        // rows 00 (index 0) and 11 (index 3) can occur.
        if (_input1.isNegated() == _input2.isNegated())
        {
            //
            // If these inputs are the same (either both negated or both not)
            // then only the entries 00 and 11 of the table can occur.
            //
            if (_table[3] == _table[0])
            {
                /*
                 * If the last and first columns are the same, then we have a
                 * constant.
                 */
                return BitsManager.getConstant(_table[0]);
            }

            //
            // Check if we have a negation.
            //
            if (_table[0])
            {
                //
                // If the first element is true, we have a negation. Either
                // negate @2 or @1 depending on which one is negated.
                //
                if (_input2.isNegated())
                {
                    // Both inputs are negated and equal here. Negating _input2 gives its base bit,
                    // which equals NOT of the shared value.
                    return _input2.negate();
                }
                else
                {
                    // Neither input is negated, so a NOT gate over the shared bit is allocated and
                    // optimized before it is returned.
                    return BitsManager.instance.optimize(BitsManager.instance.allocateNotGate(_input1));
                }
            }
            else
            {
                //
                // The first entry is false and the last is true, so this is
                // the identity of the shared input... just return @1 (because
                // they are the same input).
                //
                return _input1;
            }
        }
        else
        {
            //
            // One input is the negation of the other, so only the entries 01
            // and 10 of the table can occur.
            //
            if (_table[1] == _table[2])
            {
                //
                // If the middle entries are equal, return the result of that
                // combination (it's a constant).
                //
                return BitsManager.getConstant(_table[1]);
            }
            else if (_table[1])
            {
                //
                // If we are here, then _table[1] and _table[2] are different.
                // The question is: which one is the input? Does it use input2
                // or input1? If _table[1] is true, then we need input2.
                //
                return _input2;
            }
            else
            {
                //
                // If we are here, then we need _input1.
                //
                return _input1;
            }
        }
    }

    /**
     * Adds the inputs of the given input to the set. For a binary gate, its
     * {@link sfdl.bits.BinaryGate#_input1 input1} and
     * {@link sfdl.bits.BinaryGate#_input2 input2} are added; for a negated
     * bit, the non-negated bit is added.
     * 
     * @param ids
     *            The set of ids to add to.
     * @param input
     *            The inputs to check.
     */
    private void _addInputs(HashSet<Bit> ids, Bit input)
    {
        // A gate contributes its two direct inputs, a negation its base bit, and any other bit
        // itself.
        if (input instanceof BinaryGate)
        {
            BinaryGate g = (BinaryGate)input;
            ids.add(g._input1);
            ids.add(g._input2);
        }
        else if (input.isNegated())
        {
            ids.add(input.negate());
        }
        else
        {
            ids.add(input);
        }
    }
    
    private boolean _tablesEqual(boolean[] table1, boolean[] table2)
    {
        // Tables of different lengths are not compared. The assertion enforces this only when
        // assertions are enabled.
        assert table1.length == table2.length;
        for (int i = 0; i < table1.length; i++)
        {
            if (table1[i] != table2[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes shared inputs between single level gates. This is an early form
     * of the way to solving.
     */
    private Bit _removeSharedInputsLevel2()
    {
        HashSet<Bit> idsSet = new HashSet<Bit>();
        _addInputs(idsSet, _input1);
        _addInputs(idsSet, _input2);
        
        // Two distinct underlying bits can be rebuilt as one gate over them. Three fall through to
        // the full trace.
        if (idsSet.size() == 2)
        {
            return _removeSharedInputs2(idsSet);
        }
        else if (idsSet.size() == 3)
        {
            return _removeSharedInputsLevelNOfDoom();
        }
        
        return this;
    }
    
    /**
     * This handles 2 shared inputs between {@link sfdl.bits.BinaryGate#_input1}
     * and {@link sfdl.bits.BinaryGate#_input2}. This removes the intermediate
     * gates and creates a table over the two shared inputs with the result
     * from {@link #_input1} and {@link #_input2}.
     */
    private Bit _removeSharedInputs2(HashSet<Bit> idsSet)
    {
        boolean[] vals = {false, true};
        
        // HashSet iteration order decides which bit becomes inputs[0] (the high bit of the new
        // table). The table and the inputs passed on below use this same order, so the result
        // stays consistent.
        Bit[] inputs = idsSet.toArray(new Bit[2]);

        //
        // Generate a new table starting with a constant for _input1 and
        // _input2.
        //
        HashMap<String, Boolean> values = new HashMap<String, Boolean>();
        boolean[] newTable = new boolean[4];
        
        for (boolean input1val : vals)
        {
            for (boolean input2val : vals)
            {
                // Both ids are overwritten on each pass, so the one map serves all four rows. eval
                // stops recursing at any input whose id is in the map.
                values.put(inputs[0].uniqueId(), input1val);
                values.put(inputs[1].uniqueId(), input2val);
                boolean input1Result = _input1.eval(values);
                boolean input2Result = _input2.eval(values);
                boolean thisVal = _table[_getIndex(input1Result, input2Result)];
                newTable[_getIndex(input1val, input2val)] = thisVal;
            }
        }
        
        return _shrinkGatesByTable2(inputs, newTable);
    }
    
    /**
     * Builds a gate from 2 inputs and a table.
     */
    private Bit _shrinkGatesByTable2(Bit[] inputs, boolean[] newTable)
    {
        /*
         * First check to see if this is equivalent to one of the inputs.
         */
        final boolean[] INPUT1 =
            { false, false, true, true };
        final boolean[] INPUT2 =
            { false, true, false, true };
        final boolean[] NOT_INPUT1 =
            { true, true, false, false };
        final boolean[] NOT_INPUT2 =
            { true, false, true, false };
        final boolean[] TRUE =
            { true, true, true, true };
        final boolean[] FALSE =
            { false, false, false, false };
        
        //
        // Check if this is a special gate
        //
        if (_tablesEqual(newTable, INPUT1))
        {
            return inputs[0];
        }
        if (_tablesEqual(newTable, INPUT2))
        {
            return inputs[1];
        }
        if (_tablesEqual(newTable, NOT_INPUT1))
        {
            return inputs[0].negate();
        }
        if (_tablesEqual(newTable, NOT_INPUT2))
        {
            return inputs[1].negate();
        }
        if (_tablesEqual(newTable, TRUE))
        {
            return BitsManager.getConstant(true);
        }
        if (_tablesEqual(newTable, FALSE))
        {
            return BitsManager.getConstant(false);
        }
        
        return BitsManager.instance.allocateBinaryGate(inputs[0], inputs[1], newTable);
    }
    
    /**
     * This handles 3 shared inputs between {@link BinaryGate#_input1}
     * and {@link BinaryGate#_input2}.
     */
    private Bit _removeSharedInputs3(HashSet<Bit> idsSet)
    {
        boolean[] vals = {false, true};
        
        Bit[] inputs = idsSet.toArray(new Bit[3]);
        
        //
        // Generate a new table.
        //
        HashMap<String, Boolean> values = new HashMap<String, Boolean>();
        boolean[] newTable = new boolean[8];
        
        for (boolean input1val : vals)
        {
            for (boolean input2val : vals)
            {
                for (boolean input3val : vals)
                {
                    values.put(inputs[0].uniqueId(), input1val);
                    values.put(inputs[1].uniqueId(), input2val);
                    values.put(inputs[2].uniqueId(), input3val);
                    boolean input1Result = _input1.eval(values);
                    boolean input2Result = _input2.eval(values);
                    boolean thisVal = _table[_getIndex(input1Result, input2Result)];
                    // The first traced input is the most significant bit. For example, a = true, b
                    // = false, c = true gives index 5.
                    int index = (input1val ? 4 : 0) + (input2val ? 2 : 0)
                        + (input3val ? 1 : 0);
                    newTable[index] = thisVal;
                }
            }
        }
        
        /*
         * First check to see if this is equivalent to one of the inputs.
         */
        final boolean[] INPUT1 =
            { false, false, false, false, true, true, true, true };
        final boolean[] INPUT2 =
            { false, false, true, true, false, false, true, true };
        final boolean[] INPUT3 =
            { false, true, false, true, false, true, false, true };
        final boolean[] NOT_INPUT1 =
            { true, true, true, true, false, false, false, false };
        final boolean[] NOT_INPUT2 =
            { true, true, false, false, true, true, false, false };
        final boolean[] NOT_INPUT3 =
            { true, false, true, false, true, false, true, false };
        final boolean[] TRUE =
            { true, true, true, true, true, true, true, true };
        final boolean[] FALSE =
            { false, false, false, false, false, false, false, false };
        
        //
        // Check if this is a special gate
        //
        if (_tablesEqual(newTable, INPUT1))
        {
            return inputs[0];
        }
        if (_tablesEqual(newTable, INPUT2))
        {
            return inputs[1];
        }
        if (_tablesEqual(newTable, INPUT3))
        {
            return inputs[2];
        }
        if (_tablesEqual(newTable, NOT_INPUT1))
        {
            return inputs[0].negate();
        }
        if (_tablesEqual(newTable, NOT_INPUT2))
        {
            return inputs[1].negate();
        }
        if (_tablesEqual(newTable, NOT_INPUT3))
        {
            return inputs[2].negate();
        }
        if (_tablesEqual(newTable, TRUE))
        {
            return BitsManager.getConstant(true);
        }
        if (_tablesEqual(newTable, FALSE))
        {
            return BitsManager.getConstant(false);
        }
        
        //
        // Check if we can skip each column (input). We skip inputs because we
        // can only build gates with two inputs.
        //
        boolean[] skippedTable;
        int skip;
        // The first column whose value never changes the output is dropped. The two remaining
        // inputs keep their order, so the reduced table still puts the lower-numbered input in the
        // high bit.
        for (skip = 0; skip < inputs.length; skip++)
        {
            skippedTable = _skipTable(newTable, skip);
            if (skippedTable == null)
            {
                continue;
            }

            //
            // If we made it here, it worked, create the inputs and build the
            // two-input gate.
            //
            Bit[] inputs2 = new Bit[2];
            int index = 0;
            for (int i = 0; i < inputs.length; i++)
            {
                if (i == skip)
                {
                    continue;
                }

                inputs2[index++] = inputs[i];
            }

            return _shrinkGatesByTable2(inputs2, skippedTable);
        }
        
        return this;
    }
    
    /**
     * Skips a column in this table. If this is impossible, will return null.
     * 
     * @param newTable
     *            Table of length 8.
     * @param skip
     *            The index of the input to skip (0 to 2).
     * @return A new table of length 4 or null.
     */
    private boolean[] _skipTable(boolean[] newTable, int skip)
    {
        boolean[] vals = {false, true};
        
        boolean[] result = new boolean[4];
        
        for (boolean val1 : vals)
        {
            for (boolean val2 : vals)
            {
                boolean[] curVals = new boolean[] {val1, val2};
                
                //
                // Compute the index with the skipped input set to false.
                //
                int falseIndex = 0;
                int index = 0;
                for (int k = 0; k < 3; k++)
                {
                    //
                    // If this is not the input we are skipping, then we want to
                    // have the index be a 1 look at:
                    // Table Index | Bit Mask
                    //   0b100    |  1 << 2
                    //   0b010    |  1 << 1
                    //   0b001    |  1 << 0
                    //
                    if (k == skip)
                    {
                        continue;
                    }
                    
                    // curVals holds the two kept values in order, so index walks through them only
                    // for the kept columns. With skip = 1, val1 = true and val2 = false,
                    // falseIndex = 4, trueIndex = 6, and the skipped column is dropped only if
                    // newTable[4] equals newTable[6] for every pair.
                    if (curVals[index++])
                    {
                        falseIndex += 1 << (2 - k);
                    }
                }
                
                //
                // Calculate the index when the skipped value is true.
                //
                int trueIndex = falseIndex + (1 << (2 - skip));
                if (newTable[trueIndex] != newTable[falseIndex])
                {
                    return null;
                }
                
                //
                // Add to the result table.
                //
                int index2 = _getIndex(val1, val2);
                result[index2] = newTable[falseIndex];
            }
        }
        
        return result;
    }
    
    /**
     * Reduces a table to the two given inputs. If this is impossible, will
     * return null.
     * 
     * @param newTable
     *            Table of length 2 ^ len.
     * @param first
     *            Index of the first input to keep.
     * @param second
     *            Index of the second input to keep.
     * @param len
     *            The number of inputs of the current table.
     * @return A new table of length 4 or null.
     */
    private boolean[] _skipTable(boolean[] newTable, int first, int second,
        int len)
    {
        boolean[] vals = {false, true};
        
        boolean[] result = new boolean[4];
        
        for (boolean val1 : vals)
        {
            for (boolean val2 : vals)
            {
                //
                // Get the current ids
                //
                int remaining = 1 << (len - 2);
                int index = 0;
                boolean[] curValues = new boolean[len];
                
                int lastIndex = -1;
                // Checks every combination of the other inputs for the same kept pair. The first
                // differing entry makes the reduction impossible and returns null.
                for (int k = 0; k < remaining; k++)
                {
                    for (int m = 0; m < curValues.length; m++)
                    {
                        if (m == first)
                        {
                            curValues[m] = val1;
                        }
                        else if (m == second)
                        {
                            curValues[m] = val2;
                        }
                        else
                        {
                            curValues[m] = (k & 1 << index++) != 0;
                        }
                    }
                    
                    //
                    // Get the index.
                    //
                    int newIndex = _getIndex(curValues);
                    
                    //
                    // Now we can compare.
                    //
                    if (lastIndex != -1 && newTable[newIndex] != newTable[lastIndex])
                    {
                        return null;
                    }

                    lastIndex = newIndex;
                    
                    //
                    // Add to the result table.
                    //
                    int index2 = _getIndex(val1, val2);
                    result[index2] = newTable[newIndex];
                }
            }
        }
        
        return result;
    }
    
    /**
     * Tries to optimize this function by tracing all of the gates.
     */
    private Bit _removeSharedInputsLevelNOfDoom()
    {
        //
        // We start with a tree of inputs and work backward to build a table.
        //
        HashSet<Bit> bits = new HashSet<Bit>();
        
        //
        // Use a queue to trace the gates in a breadth-first way instead of a
        // depth-first way.
        //
        ArrayList<Bit> queue = new ArrayList<Bit>();
        queue.add(this);
        bits.add(this);
        
        // When the loop ends with an empty queue, bits holds only leaves: gates are expanded into
        // their inputs and negations into their base bit. The cap of 128 can stop the loop while
        // gates are still in the set, and any count that large falls into the six-or-more case
        // below.
        while (!queue.isEmpty() && bits.size() <= 128)
        {
            //
            // Take the first element of the queue.
            //
            Bit cur = queue.remove(0);
            
            //
            // We never try to traverse down the final node.
            //
            bits.remove(cur);
            
            if (cur instanceof BinaryGate)
            {
                BinaryGate b = (BinaryGate)cur;
                if (bits.contains(b._input1) == false)
                {
                    queue.add(b._input1);
                    bits.add(b._input1);
                }
                
                if (bits.contains(b._input2) == false)
                {
                    queue.add(b._input2);
                    bits.add(b._input2);
                }
            }
            else if (cur.isNegated())
            {
                Bit negated = cur.negate();
                if (bits.contains(negated) == false)
                {
                    queue.add(negated);
                    bits.add(negated);
                }
            }
            else
            {
                bits.add(cur);
            }
        }

        //
        // If there are 2 inputs, then we'll remove the inputs for a single
        // input.
        //
        if (bits.size() == 2)
        {
            //
            // The input was the two-inputs and the output will be a single
            // gate.
            //
            System.out.println("Started with " + this + " and got " + bits);
            return _removeSharedInputs2(bits);
        }
        else if (bits.size() >= 6)
        {
            //
            // Six or more inputs... probably won't optimize.
            //
            return this;
        }
        
        // The assertion requires more than one leaf, so the table below has at least four entries.
        assert (bits.size() > 1);
        
        //
        // Build a table of length 2 ^ {count} over all traced inputs.
        //
        return _removeSharedInputsN(bits);
    }
    
    private Bit _removeSharedInputsN(HashSet<Bit> idsSet)
    {
        Bit[] inputs = idsSet.toArray(new Bit[idsSet.size()]);
        
        //
        // Generate a new table starting with a constant for _input1 and
        // _input2.
        //
        HashMap<String, Boolean> values = new HashMap<String, Boolean>();
        
        //
        // #input table entries.
        //
        int total = 1 << inputs.length;
        
        boolean[] curValues = new boolean[inputs.length];
        boolean[] newTable = new boolean[total];
        
        //
        // Fill out the table.
        //
        for (int i = 0; i < total; i++)
        {
            // Bit j of i sets curValues[j], but _getIndex treats curValues[0] as the most
            // significant bit, so the entry written differs from i. With three inputs, i = 1 gives
            // {true, false, false} and index 4. Each index is still written exactly once.
            for (int j = 0; j < curValues.length; j++)
            {
                curValues[j] = (i & 1 << j) != 0;
                values.put(inputs[j].uniqueId(), curValues[j]);
            }
            
            boolean curVal = eval(values);
            int index = _getIndex(curValues);
            newTable[index] = curVal;
        }
        
        /*
         * First check to see if this is equivalent to a constant or one of
         * the inputs.
         */
        boolean[] vals = {false, true};
        
        //
        // Check if this is a special gate (constant).
        //
        for (boolean val : vals)
        {
            boolean allSame = true;
            // The table is a constant only if every entry equals val. Both true and false are
            // tried.
            for (boolean cur : newTable)
            {
                if (cur != val)
                {
                    allSame = false;
                    break;
                }
            }
            
            if (allSame)
            {
                return BitsManager.getConstant(val);
            }
        }
        
        //
        // Now handle inputs.
        //
        for (int offset = 0; offset < inputs.length; offset++)
        {
            //
            // Build a table for a single input.
            //
            boolean[] single = new boolean[total];
            for (int i = 0; i < single.length; i++)
            {
                single[i] = (i & 1 << inputs.length - 1 - offset) != 0;
            }
            
            if (_tablesEqual(single, newTable))
            {
                return inputs[offset];
            }

            //
            // Nope, now try for the negation.
            //
            for (int i = 0; i < single.length; i++)
            {
                single[i] = !single[i];
            }
            
            if (_tablesEqual(single, newTable))
            {
                return inputs[offset].negate();
            }
        }
        
        //
        // Found nothing. Return this.
        //
        return this;
    }
    
    /**
     * One or more of the inputs is negated. We do not want this to happen,
     * therefore, each negated input is replaced by its non-negated bit and
     * the table is reordered accordingly: for a negated @1 the entries 00/10
     * and 01/11 are swapped, for a negated @2 the entries 00/01 and 10/11 are
     * swapped.
     */
    private Bit _removeNegations()
    {
        Bit input1 = _input1;
        Bit input2 = _input2;
        // Works on a copy. This gate's table is not changed, and a new gate is allocated for the
        // result.
        boolean[] newTable = _table.clone();
        
        if (_input1.isNegated())
        {
            //
            // Swap the table by changing what _input1 pointed to.
            //
            input1 = _input1.negate();
            
            // Swap 00 and 10, 01 and 11.
            _swap(newTable, _getIndex(false, false), _getIndex(true, false));
            _swap(newTable, _getIndex(false, true), _getIndex(true, true));
        }
        
        if (_input2.isNegated())
        {
            //
            // Swap the table by changing what _input2 pointed to.
            //
            input2 = _input2.negate();
            
            // Swap 00 and 01, 10 and 11.
            _swap(newTable, _getIndex(false, false), _getIndex(false, true));
            _swap(newTable, _getIndex(true, false), _getIndex(true, true));
        }
        
        return BitsManager.instance.allocateBinaryGate(input1, input2, newTable);
    }
    
    /**
     * Swaps the indices in the table. This has no effect if the values are
     * already the same.
     */
    private void _swap(boolean[] table, int index1, int index2)
    {
        // Swapping indices that hold equal values leaves the table unchanged.
        boolean temp = table[index1];
        table[index1] = table[index2];
        table[index2] = temp;
    }

    /**
     * Gets the index in the table for this value. Each boolean represents
     * the mapped boolean.
     * 
     * @param first
     *            The value of the first input.
     * @param second
     *            The value of the second input.
     * @return The index in the table specified by the order of the inputs.
     * @see #_table
     */
    private int _getIndex(boolean first, boolean second)
    {
        //
        // We have bits:
        //   00   01   10   11
        //   1 << 1
        // | 1 << 0
        //
        return (first ? 1 << 1 : 0) + (second ? 1 << 0 : 0);
    }
    
    /**
     * Gets the index in the table for this value. Each boolean represents
     * the mapped boolean.
     * 
     * @param vals
     *            The values of the gates in their respective order.
     * @return The index in the table specified by the order of the inputs.
     * @see #_table
     */
    private int _getIndex(boolean[] vals)
    {
        //
        // The first value is the most significant bit, e.g. for 5 values:
        //   00000   00001   00010   00011   00100...10101 ... 11111
        //   1 << 4
        // | 1 << 3
        // | 1 << 2
        // | 1 << 1
        // | 1 << 0
        //
        int index = 0;
        // For two values this gives the same index as the two-argument version. For example,
        // {true, false, true} gives 4 + 1 = 5.
        for (int j = 0; j < vals.length; j++)
        {
            if (vals[j])
            {
                index += 1 << (vals.length - 1 - j);
            }
        }
        return index;
    }
    
    @Override
    public void traverse(BitsVisitor visitor)
    {
        // Inputs are traversed before this gate is visited. visitBinary is called even when the
        // visitor declines both inputs.
        if (visitor.shouldVisit(_input1))
        {
            _input1.traverse(visitor);
        }
        if (visitor.shouldVisit(_input2))
        {
            _input2.traverse(visitor);
        }
        visitor.visitBinary(this, _input1, _input2, _table);
    }
    
    @Override
    public boolean eval(Map<String, Boolean> values)
    {
        boolean input1val;
        // An input whose id is already in the map is taken from there and is not evaluated
        // further. This lets callers pin intermediate bits by id.
        if (values.containsKey(_input1.uniqueId()))
        {
            input1val = values.get(_input1.uniqueId());
        }
        else
        {
            input1val = _input1.eval(values);
        }
        
        boolean input2val;
        if (values.containsKey(_input2.uniqueId()))
        {
            input2val = values.get(_input2.uniqueId());
        }
        else
        {
            input2val = _input2.eval(values);
        }
        
        return _table[_getIndex(input1val, input2val)];
    }
}
