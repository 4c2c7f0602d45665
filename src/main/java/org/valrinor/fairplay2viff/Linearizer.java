/*
 * Rewrites statement trees so that || and == become arithmetic over temporary variables.
 * Expression cases append (name, expression) pairs to the shared liftedExpressions list when they
 * hoist an operand. Statement cases copy that list before visiting nested statements, rebuild the
 * statement, and pass both to insertLiftedExpressions. That method returns a Block of temporary
 * assignments followed by the statement, and empties the shared list.
 */
package org.valrinor.fairplay2viff;

import java.util.LinkedList;
import java.util.List;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.GreatherThan;
import org.valrinor.fairplay2viff.ast.OuterIf;
import org.valrinor.fairplay2viff.ast.SecretIf;
import org.valrinor.fairplay2viff.util.Pair;

import sfdl.program.Add;
import sfdl.program.Assignment;
import sfdl.program.BinaryExpressionWithTable;
import sfdl.program.Block;
import sfdl.program.Equal;
import sfdl.program.Expression;
import sfdl.program.ExpressionsFactory;
import sfdl.program.For;
import sfdl.program.If;
import sfdl.program.Multiply;
import sfdl.program.Negate;
import sfdl.program.Statement;

public class Linearizer extends ASTVisitor {
	/**
	 * Pairs arrive innermost first, since an operand is visited before it is lifted, so a later
	 * temporary may read an earlier one.
	 */
	private List<Pair<String, Expression>> liftedExpressions = new LinkedList<Pair<String, Expression>>();
	
	@Override
	public Statement caseAAssignment(Assignment node) {		
		// Starts empty so the pairs copied below belong to this right-hand side only; the
		// left-hand side is reused without being visited.
		liftedExpressions.clear();
		
		LinkedList<Pair<String, Expression>> ls = new LinkedList<Pair<String, Expression>>();
		Expression right = node._rval.apply(this);
		// Copied into a local list because insertLiftedExpressions and any nested statement visit
		// clear the shared field.
		ls.addAll(liftedExpressions);
		
		Statement assignment = new Assignment(node._lval, right);
		return insertLiftedExpressions(assignment, ls);
	}

	@Override
	public Statement caseAIf(If node) {
		liftedExpressions.clear();
		
		LinkedList<Pair<String, Expression>> ls = new LinkedList<Pair<String, Expression>>();
		Expression condition = node._condition.apply(this);
		ls.addAll(liftedExpressions);
		// The condition's pairs are already in ls, so the branches may clear the shared list;
		// their own temporaries land inside the Blocks they return.
		Statement _then = node._then.statementApply(this);
		Statement _else = node._else.statementApply(this);
		
		Statement ifstmt = new If(condition, _then, _else);
		return insertLiftedExpressions(ifstmt, ls);
	}
	
	@Override
	public Statement caseASecretIf(SecretIf node) {		
		LinkedList<Pair<String, Expression>> ls = new LinkedList<Pair<String, Expression>>();
		Expression condition = node._condition.apply(this);
		ls.addAll(liftedExpressions);
		
		Statement _then = node._then.statementApply(this);
		
		Statement ifstmt = new SecretIf(condition, _then);
		return insertLiftedExpressions(ifstmt, ls);
	}

	@Override
	public Statement caseAOuterIf(OuterIf node) {
		LinkedList<Pair<String, Expression>> ls = new LinkedList<Pair<String, Expression>>();
		Expression condition = node._condition.apply(this);
		ls.addAll(liftedExpressions);
		Statement _then = node._then.statementApply(this);
		Statement _else = node._else.statementApply(this);
		
		Statement ifstmt = new OuterIf(condition, node.conditionVar, _then, _else);
		return insertLiftedExpressions(ifstmt, ls);
	}

	@Override
	public Statement caseAFor(For node) {	
		LinkedList<Pair<String, Expression>> ls = new LinkedList<Pair<String, Expression>>();
		Expression from = node._from.apply(this);
		ls.addAll(liftedExpressions);
		// Cleared so the lower bound's pairs are not copied a second time along with the upper
		// bound's.
		liftedExpressions.clear();
		
		Expression to = node._to.apply(this);
		ls.addAll(liftedExpressions);
		
		Statement body = node._body.statementApply(this);
		
		Statement forstmt = new For(node._indexName, node._indexType, from, to, body);
		return insertLiftedExpressions(forstmt, ls);
	}

	/**
	 * The assignments come before the statement so every temporary is set before it is read; with
	 * an empty ls the Block holds just the statement.
	 */
	private Statement insertLiftedExpressions(Statement node, LinkedList<Pair<String, Expression>> ls) {
		Block block = new Block();
		// Assign temporary variables
		for (Pair<String, Expression> e : ls) {
			Expression exp = e.second;
			Expression v = ExpressionsFactory.createGetVar(e.first, exp.getType());
			Assignment st = new Assignment(v, exp);
			
			block.addStatement(st);
		}
		
		liftedExpressions.clear();
		block.addStatement(node);
		return block;
	}
		
	@Override
	public Expression caseABinaryExpressionWithTable(BinaryExpressionWithTable node) {
		/*
		 * We do not lift top level expressions, we use the following
		 * equation for ||:
		 * 
		 * a || b equals (a + b) + (-1)*a*b
		 */
		if (node._operation == "||") {
			// Each operand is lifted because it appears twice in the result, so the tree refers to
			// it through one temporary instead of copying it.
			String tmpVarLeft = liftExpression(node._left.apply(this));
			String tmpVarRight = liftExpression(node._right.apply(this));
			
			Expression left = ExpressionsFactory.createGetVar(tmpVarLeft, node._left.getType());
			Expression right = ExpressionsFactory.createGetVar(tmpVarRight, node._right.getType());
			
			// By the formula above: a=1, b=0 gives 1; a=1, b=1 gives 2-1 = 1; a=0, b=0 gives 0.
			return new Add(new Add(left, right), new Negate(new Multiply(left, right)));
		} else {
			Expression left = node._left.apply(this);
			Expression right = node._right.apply(this);
			
			// Only the operands are rewritten, so an || nested under another operator is still
			// lowered.
			return new BinaryExpressionWithTable(left, right, node._table, node._operation);
		}
	}

	private String liftExpression(Expression exp) {
		String tmpVar = Util.generateUniqueString();
		liftedExpressions.add(new Pair<String, Expression>(tmpVar, exp));
		
		return tmpVar;
	}

	@Override
	public Expression caseAEqual(Equal node) {
		/*
		 * For a == b we use the equation:
		 * 
		 * greaterThan(a, b) * greaterThan(b, a)
		 */
		String tmpVarLeft = liftExpression(node._left.apply(this));
		String tmpVarRight = liftExpression(node._right.apply(this));
		
		Expression left = ExpressionsFactory.createGetVar(tmpVarLeft, node._left.getType());
		Expression right = ExpressionsFactory.createGetVar(tmpVarRight, node._right.getType());
		
		// Both comparisons read the same two temporaries, and the result takes the Equal node's
		// type.
		return new Multiply(new GreatherThan(left, right, node.getType()), new GreatherThan(right, left, node.getType()));
	}
}
