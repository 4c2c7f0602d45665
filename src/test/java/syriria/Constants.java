/*
 * Checks that const declarations in the global header parse into the Environment as constant
 * expressions with the expected evaluated value. The cases cover literals, arithmetic, shifts and
 * references to earlier constants. A second group checks that logical and comparison operators are
 * rejected in constant expressions, with an error message naming the operator's first character as
 * the unexpected token.
 */
package syriria;

import java.math.BigInteger;

import sfdl.CompilerError;
import sfdl.program.Environment;

public class Constants extends GlobalHeaderTestsBase 
{
	private void checkConstantAfterExpression(String exp, String name, BigInteger value)
	{
		// Any exception, including a CompilerError, becomes a test failure. Assertion failures are
		// Errors, not Exceptions, so they pass through this catch unchanged.
		try
		{
			Environment env = parseTypesNoError(exp);
			
			assertTrue("constant not in the environment!", env.hasConstant(name));
			assertTrue("constant expression is not constant!", env.getConstant(name).isConstant());
			assertEquals("unexpected constant value", value, 
					env.getConstant(name).eval().getValue());
		}
		catch (Exception e)
		{
			fail("Unexpected error: " + e);
		}
	}
	
	private void checkConstant(String name, String exp, BigInteger value)
	{
		// For name "ten" and exp "10" this parses "const ten = 10;".
		checkConstantAfterExpression(String.format("const %1$s = %2$s;", name, exp), name, value);
	}
	
	private void checkConstant(String name, BigInteger value)
	{
		// The value's decimal text is the expression, so negative values test a leading minus on a
		// literal.
		checkConstant(name, value.toString(), value);
	}
	
	public void testConstantZero()
	{
		checkConstant("zero", BigInteger.ZERO);
	}
	
	public void testConstantPositive()
	{
		checkConstant("ten", BigInteger.valueOf(10));
	}
	
	public void testConstantNegative()
	{
		checkConstant("minus_ten", BigInteger.valueOf(-10));
	}
	
	public void testConstantBigPositive()
	{
		checkConstant("large_positive", new BigInteger("123456789123456789"));
	}
	
	public void testConstantBigNegative()
	{
		checkConstant("large_negative", new BigInteger("-123456789123456789"));
	}
	
	public void testConstantAddition()
	{
		checkConstant("addition", "1 + 2", BigInteger.valueOf(3));
	}
	
	public void testConstantAdditionNoOverflow()
	{
		checkConstant("addition", "1 + 1", BigInteger.valueOf(2));
	}
	
	public void testConstantSubstraction()
	{
		checkConstant("substraction", "1 - 2", BigInteger.valueOf(-1));
	}
	
	public void testConstantSubstractionNegatives()
	{
		checkConstant("substraction", "-1 - 8", BigInteger.valueOf(-9));
	}
	
	public void testConstantMultiplication()
	{
		checkConstant("mult", "1 * 2", BigInteger.valueOf(2));
	}
	
	public void testConstantDivision()
	{
		checkConstant("div", "8 / 2", BigInteger.valueOf(4));
	}
	
	public void testConstantShitfL()
	{
		checkConstant("shitf_left", "5 << 1", BigInteger.valueOf(2));
	}
	
	public void testConstantShitfR()
	{
		checkConstant("shift_right", "-1 >> 1", BigInteger.valueOf(-1));
	}
	
	public void testConstantShitfLogicRPositives()
	{
		checkConstant("shift_right", "3 >>> 1", BigInteger.valueOf(1));
	}
	
	public void testConstantShitfLogicR()
	{
		checkConstant("shift_right", "-2 >>> 1", BigInteger.valueOf(3));
	}
	
	public void testConstantShitfLogicRStrange()
	{
		checkConstant("shift_right", "-1 >>> 1", BigInteger.valueOf(1));
	}

	
	public void testConstantRefOtherConstant() 
	{
		// d is resolved from c, declared earlier in the same header.
		checkConstantAfterExpression("const c = 12;" +
									 "const d = c;", "d", BigInteger.valueOf(12));
	}
	
	public void testConstantRefOtherConstantInBinaryOperation()
	{
		checkConstantAfterExpression("const c = 12;" +
				 					 "const d = 1;" +
				 					 "const e = c + d;", "e", BigInteger.valueOf(13));
	}
	
	public void testConstantRefOtherConstantInUnaryOperation()
	{
		checkConstantAfterExpression("const c = 12;" +
				 					 "const d = -c;", "d", BigInteger.valueOf(-12));
	}
	
	private void assertInvalidTokenError(CompilerError error, char token)
	{
		// Parser errors are matched by message text: for "&&" it looks for ", got '&'".
		if (-1 == error.getMessage().indexOf(String.format(", got '%1$c'", token)))
		{
			fail("expected invalid token [" + token + "], got " + error.getMessage());
		}
	}
	
	private void checkNotSupportedInConstant(String op)
	{
		// The fail call throws an assertion error, which is not a CompilerError, so it escapes the
		// catch and fails the test. Only a parse error reaches the message check.
		try
		{
			parseTypes(String.format("const invalid_and = 5 %1$s 6;", op));
			fail(op + " was allowed in constant expression");
		}
		catch (CompilerError e)
		{
			// Only the first character is checked, so "<=" and "<" both expect the token '<'.
			assertInvalidTokenError(e, op.charAt(0));
		}
	}
	
	public void testAndNotSupportedInConstant()
	{
		checkNotSupportedInConstant("&&");
	}
	
	public void testOrNotSupportedInConstant()
	{
		checkNotSupportedInConstant("||");
	}
	
	public void testXorNotSupportedInConstant()
	{
		checkNotSupportedInConstant("^");
	}
	
	public void testLeNotSupportedInConstant()
	{
		checkNotSupportedInConstant("<=");
	}
	
	public void testGeNotSupportedInConstant()
	{
		checkNotSupportedInConstant(">=");
	}
	
	public void testEqNotSupportedInConstant()
	{
		checkNotSupportedInConstant("==");
	}
	
	public void testLtNotSupportedInConstant()
	{
		checkNotSupportedInConstant("<");
	}
	
	public void testGtNotSupportedInConstant()
	{
		checkNotSupportedInConstant(">");
	}
}
