/*
 * Evaluates a compiled circuit in software: input wires take the given booleans, then gates run in
 * index order. Each gate writes one output wire from two inputs and a 4-bit truth table. Wire
 * values are UNKNOWN, TRUE or FALSE, and UNKNOWN marks a wire not yet assigned.
 */
package syriria;

import circuit.Circuit;

public class CircuitEmulator
{
	private Circuit _circuit;
	
	public static final int UNKNOWN = 0;
	public static final int TRUE = 1;
	public static final int FALSE = 2;
	
	public CircuitEmulator(Circuit circuit)
	{
		assert circuit != null;
		_circuit = circuit;
	}
	
	/**
	 * @return Array of wire values.
	 */
	public int[] eval(boolean[] input)
	{
		assert input.length == _circuit.getFirstNonInputWirePos() : "Invalid input length.";
		
		int[] res = new int[_circuit.getWiresCount()];
		
		for (int i = 0; i < input.length; i++) res[i] = _getValue(input[i]);
		
		for (int g = 0; g < _circuit.getGatesCount(); g++)
		{
			_putGate(res, g);
		}
		
		return res;
	}
	
	private int _getValue(boolean wireVal)
	{
		return wireVal ? TRUE : FALSE;
	}
	/**
	 * Bit 0 of the table covers both inputs true and bit 3 covers both false. For example, table 8
	 * (1 << 3) gives true only when both inputs are false.
	 */
	private int _getValue(int left, int right, int truth)
	{
		int index = 0;
		index += left == TRUE ? 0 : 2; 
		index += right == TRUE ? 0 : 1; 
		return _getValue((truth & (1 << index)) != 0);
	}
	
	private int _getInput(int[] res, int wire)
	{
		if (wire >= 0)
			return res[wire];
		if (wire == -1)
			return TRUE;
		return FALSE;
	}
	
	private void _putGate(int[] res, int g)
	{
		int outputWire = _circuit.getGateOutputWire(g);
		int[] inputs = _circuit.getGateInputWires(g);
		int truthTable = _circuit.getGateTruthTable(g);
		
		assert inputs.length == 2;
		// These asserts need gates ordered so that every input is computed before it is used and
		// each wire is written only once.
		assert res[outputWire] == UNKNOWN : "Output wire " + outputWire + " is already assigned";
		for (int input : inputs)
		{
			assert input < 0 || res[input] != UNKNOWN : "Input wire " + input + " is not assigned";
		}
		
		res[outputWire] = _getValue(_getInput(res, inputs[0]), _getInput(res, inputs[1]), truthTable);
	}
}
