/*
 * Maps SFDL expressions to entries holding a then-expression, an optional else-expression and a
 * type. Keys are looked up through an equality tester that compares their printed text. Entries
 * are added with put or add, and merge and union build a new map from two maps without changing
 * either.
 */
package org.valrinor.fairplay2viff.util;

import java.util.Map.Entry;
import java.util.Set;

import sfdl.program.Expression;
import sfdl.program.GetVar;
import sfdl.types.Type;

public class VariableMap {
	private EqualityMap<Expression, VariableEntry> variables;
	
	@SuppressWarnings("javadoc")
	public class VariableEntry {
		private Expression thenVar;
		private Expression elseVar;
		private Type type;
		
		@SuppressWarnings("javadoc")
		VariableEntry(GetVar thenVar, Type type) {
			this.thenVar = thenVar;
			this.type = type;
		}

		@SuppressWarnings("javadoc")
		VariableEntry(Expression thenVar, Expression elseVar, Type type) {
			this.thenVar = thenVar;
			this.elseVar = elseVar;
			this.type = type;
		}
		
		/**
		 * Takes the then-variable of each side and keeps only this entry's type, so merging (a, _,
		 * t) with (b, _, u) gives (a, b, t).
		 */
		VariableEntry merge(VariableEntry other) {
			return new VariableEntry(this.thenVar, other.thenVar, this.type);
		}
		
		@SuppressWarnings("javadoc")
		public Expression getThenVar() { return thenVar; }
		@SuppressWarnings("javadoc")
		public Expression getElseVar() { return elseVar; }
		@SuppressWarnings("javadoc")
		Type getType() { return type; }
		
		@Override
		public String toString() {
			return "("+thenVar+", "+elseVar+", "+ type+")";
		}
	}
	
	@SuppressWarnings("javadoc")
	public VariableMap() {
		 // Two expressions count as the same key when their toString text matches, and the hash
		 // comes from that same text so the two stay consistent.
		 EqualityTester<Expression> eq = new EqualityTester<Expression>() {
			 public boolean equals(Expression a, Expression b) {
				 return a.toString().equals(b.toString());
			 }
			 public int hashCode(Expression a) {
				 return a.toString().hashCode();
			 }
		 };
		 variables = new EqualityMap<Expression, VariableEntry>(eq);
	}
	
	@SuppressWarnings("javadoc")
	public void put(Expression v, GetVar tmpVar, Type type) {
		variables.put(v, new VariableEntry(tmpVar, type));
	}
	
	@SuppressWarnings("javadoc")
	public void put(Expression v, Expression tmp1, Expression tmp2, Type type) {
		variables.put(v, new VariableEntry(tmp1, tmp2, type));
	}
	
	/**
	 * Only keys present in both maps survive. For each such key, this map's then-variable and the
	 * other's then-variable become the new entry's then and else parts.
	 */
	VariableMap merge(VariableMap other) {
		VariableMap newVariableMap = new VariableMap();
		for (Entry<Expression, VariableEntry> e : this.variables.entrySet()) {
			if (other.variables.containsKey(e.getKey())) {
				newVariableMap.add(e.getKey(),
					e.getValue().merge(other.variables.get(e.getKey())));
			}
		}
		
		return newVariableMap;
	}
	
	@SuppressWarnings("javadoc")
	public void add(Expression key, VariableEntry e) {
		variables.put(key,  e);
	}
	
	@SuppressWarnings("javadoc")
	public Set<Entry<Expression, VariableEntry>> getVariables() {
		return variables.entrySet();
	}
	
	@Override
	public String toString() {
		return variables.toString();
	}

	@SuppressWarnings("javadoc")
	public void clear() { variables.clear(); }

	@SuppressWarnings("javadoc")
	public VariableMap union(VariableMap other) {
		VariableMap newVariableMap = new VariableMap();
		// The other map's entries are put after this map's, so for a key in both, the later put
		// from the other map is the one applied.
		newVariableMap.variables.putAll(this.variables);
		newVariableMap.variables.putAll(other.variables);
		return newVariableMap;
	}

	@SuppressWarnings("javadoc")
	public boolean contains(Expression v) {
		return variables.containsKey(v);
	}

	@SuppressWarnings("javadoc")
	public VariableEntry get(Expression v) {
		return variables.get(v);
	}
}
