/*
 * Builds expression trees through one set of static entry points: each binary operator is a
 * BinaryExpressionFactory object that pairs a create method with a priority, and the unary,
 * access, variable and constant helpers each wrap one constructor. Only AND, OR, XOR, EQ, ADD,
 * MULTIPLY, DIVIDE and the three shifts build a node directly; the other comparisons and SUBTRACT
 * are composed from them, so a <= b becomes OR(LessThanZero(Add(a, Negate(b))), Equal(a, b)). The
 * factories refer to one another only inside create, which runs after the class is initialised, so
 * their declaration order does not matter.
 */
package sfdl.program;

import java.math.BigInteger;
import java.util.Vector;

import sfdl.bits.Bit;
import sfdl.bits.BitsManager;
import sfdl.bits.Variable;
import sfdl.types.Type;
import sfdl.types.TypesFactory;

/**
 * The factory for creating different expressions.<br>
 * This factory simplifies expression creation by reducing all different
 * constructors to a few static methods.
 */
public class ExpressionsFactory
{
    /**
     * Five priority levels grouped by operator family, rising from the boolean operators at 10 to
     * the shifts at 50; every factory below returns one of these values from getPriority.
     */
    public static final int BOOLEAN_OPERATORS_PRIORITY = 10;
    public static final int COMPARATORS_PRIORITY       = 20;
    public static final int ADD_SUBTRACT_PRIORITY      = 30;
    public static final int MULTIPLY_DIVIDE_PRIORITY   = 40;
    public static final int SHIFTS_PRIORITY            = 50;

    /**
     * Couples building a node with the priority of its operator. create receives the two operands
     * in source order, and the composed factories depend on that order when they swap or negate an
     * operand.
     */
    public static interface BinaryExpressionFactory
    {
        Expression create(Expression exp1, Expression exp2);

        int getPriority();
    }

    /**
     * Logical and, built as a BinaryExpressionWithTable with AND_TABLE that prints as "&&"; OR and
     * XOR below differ only in their table and symbol, and all three share the lowest priority.
     */
    public static final BinaryExpressionFactory AND = new BinaryExpressionFactory()
                                          {
                                              public Expression create(
                                                      Expression exp1,
                                                      Expression exp2)
                                              {
                                                  return new BinaryExpressionWithTable(
                                                          exp1, exp2,
                                                          BitsManager.AND_TABLE,
                                                          "&&");
                                              }

                                              public int getPriority()
                                              {
                                                  return BOOLEAN_OPERATORS_PRIORITY;
                                              }
                                          };

    /**
     * Same shape as AND but with OR_TABLE; LE reuses this factory to join its two comparisons into
     * one result.
     */
    public static final BinaryExpressionFactory OR = new BinaryExpressionFactory()
                                         {
                                             public Expression create(
                                                     Expression exp1,
                                                     Expression exp2)
                                             {
                                                 return new BinaryExpressionWithTable(
                                                         exp1, exp2,
                                                         BitsManager.OR_TABLE,
                                                         "||");
                                             }

                                             public int getPriority()
                                             {
                                                 return BOOLEAN_OPERATORS_PRIORITY;
                                             }
                                         };

    /**
     * Uses XOR_TABLE and prints as "^", yet it is grouped with the boolean operators at priority
     * 10 rather than with the arithmetic ones.
     */
    public static final BinaryExpressionFactory XOR = new BinaryExpressionFactory()
                                          {
                                              public Expression create(
                                                      Expression exp1,
                                                      Expression exp2)
                                              {
                                                  return new BinaryExpressionWithTable(
                                                          exp1, exp2,
                                                          BitsManager.XOR_TABLE,
                                                          "^");
                                              }

                                              public int getPriority()
                                              {
                                                  return BOOLEAN_OPERATORS_PRIORITY;
                                              }
                                          };

    /**
     * Composed as LT or EQ. The same exp1 and exp2 instances go to both sub-factories, so the tree
     * holds each operand twice by reference. For 3 <= 5 it builds OR(LessThanZero(Add(3,
     * Negate(5))), Equal(3, 5)).
     */
    public static final BinaryExpressionFactory LE = new BinaryExpressionFactory()
                                       {
                                           public Expression create(
                                                   Expression exp1,
                                                   Expression exp2)
                                           {
                                               return OR.create(LT.create(exp1,
                                                       exp2), EQ.create(exp1,
                                                       exp2));
                                           }

                                           public int getPriority()
                                           {
                                               return COMPARATORS_PRIORITY;
                                           }
                                       };

    /**
     * Turns a < b into a sign test of a - b: for a=2 and b=7 the difference is -5 and LessThanZero
     * of it gives the answer. The result therefore depends on how Add and Negate size the
     * difference.
     */
    public static final BinaryExpressionFactory LT = new BinaryExpressionFactory()
                                       {
                                           public Expression create(
                                                   Expression exp1,
                                                   Expression exp2)
                                           {
                                               return new LessThanZero(
                                                       SUBTRACT.create(exp1,
                                                               exp2));
                                           }

                                           public int getPriority()
                                           {
                                               return COMPARATORS_PRIORITY;
                                           }
                                       };

    /**
     * Builds a >= b as b <= a by swapping the operands, so it takes on LE's shape of two
     * comparisons joined by OR.
     */
    public static final BinaryExpressionFactory GE = new BinaryExpressionFactory()
                                       {
                                           public Expression create(
                                                   Expression exp1,
                                                   Expression exp2)
                                           {
                                               return LE.create(exp2, exp1);
                                           }

                                           public int getPriority()
                                           {
                                               return COMPARATORS_PRIORITY;
                                           }
                                       };

    /**
     * Builds a > b as b < a, that is LessThanZero(b + -a); for a=7 and b=2 this becomes
     * LessThanZero of -5.
     */
    public static final BinaryExpressionFactory GT = new BinaryExpressionFactory()
                                       {
                                           public Expression create(
                                                   Expression exp1,
                                                   Expression exp2)
                                           {
                                               return LT.create(exp2, exp1);
                                           }

                                           public int getPriority()
                                           {
                                               return COMPARATORS_PRIORITY;
                                           }
                                       };

    /**
     * Wraps EQ in a Not node instead of using a dedicated operator, so a != b costs the equality
     * gates plus whatever Not adds.
     */
    public static final BinaryExpressionFactory NEQ = new BinaryExpressionFactory()
                                        {
                                            public Expression create(
                                                    Expression exp1,
                                                    Expression exp2)
                                            {
                                                return createNot(EQ.create(
                                                        exp1, exp2));
                                            }

                                            public int getPriority()
                                            {
                                                return COMPARATORS_PRIORITY;
                                            }
                                        };

    /**
     * The only factory that builds Equal directly; LE and NEQ both reach equality through it.
     */
    public static final BinaryExpressionFactory EQ = new BinaryExpressionFactory()
                                       {
                                           public Expression create(
                                                   Expression exp1,
                                                   Expression exp2)
                                           {
                                               return new Equal(exp1, exp2);
                                           }

                                           public int getPriority()
                                           {
                                               return COMPARATORS_PRIORITY;
                                           }
                                       };

    /**
     * Also the base of SUBTRACT, so every subtraction, and through it every LT, LE, GE and GT,
     * ends in an Add node.
     */
    public static final BinaryExpressionFactory ADD = new BinaryExpressionFactory()
                                        {
                                            public Expression create(
                                                    Expression exp1,
                                                    Expression exp2)
                                            {
                                                return new Add(exp1, exp2);
                                            }

                                            public int getPriority()
                                            {
                                                return ADD_SUBTRACT_PRIORITY;
                                            }
                                        };
    /**
     * Builds a - b as a + (-b) using a Negate node; there is no dedicated subtraction node.
     */
    public static final BinaryExpressionFactory SUBTRACT = new BinaryExpressionFactory()
                                            {
                                                public Expression create(
                                                        Expression exp1,
                                                        Expression exp2)
                                                {
                                                    return ADD.create(exp1,
                                                            createMinus(exp2));
                                                }

                                                public int getPriority()
                                                {
                                                    return ADD_SUBTRACT_PRIORITY;
                                                }
                                            };

    /**
     * Multiply and Divide share a priority that sits between addition and the shifts.
     */
    public static final BinaryExpressionFactory MULTIPLY = new BinaryExpressionFactory()
                                         {
                                             public Expression create(
                                                     Expression exp1,
                                                     Expression exp2)
                                             {
                                                 return new Multiply(exp1, exp2);
                                             }

                                             public int getPriority()
                                             {
                                                 return MULTIPLY_DIVIDE_PRIORITY;
                                             }
                                         };

    /**
     * Passes both operands in source order; unlike GT and GE, no swap happens here.
     */
    public static final BinaryExpressionFactory DIVIDE = new BinaryExpressionFactory()
                                       {
                                           public Expression create(
                                                   Expression exp1,
                                                   Expression exp2)
                                           {
                                               return new Divide(exp1, exp2);
                                           }

                                           public int getPriority()
                                           {
                                               return MULTIPLY_DIVIDE_PRIORITY;
                                           }
                                       };

    /**
     * Shift takes two flags. ASHIFTR passes (true, true), ASHIFTL (false, true) and LSHIFTR (true,
     * false), so ASHIFTL differs from ASHIFTR only in the first flag and LSHIFTR only in the
     * second. No factory passes (false, false).
     */
    public static final BinaryExpressionFactory ASHIFTR = new BinaryExpressionFactory()
                                        {
                                            public Expression create(
                                                    Expression exp1,
                                                    Expression exp2)
                                            {
                                                return new Shift(exp1, exp2,
                                                        true, true);
                                            }

                                            public int getPriority()
                                            {
                                                return SHIFTS_PRIORITY;
                                            }
                                        };

    /**
     * Same as ASHIFTR except that the first flag is false.
     */
    public static final BinaryExpressionFactory ASHIFTL = new BinaryExpressionFactory()
                                        {
                                            public Expression create(
                                                    Expression exp1,
                                                    Expression exp2)
                                            {
                                                return new Shift(exp1, exp2,
                                                        false, true);
                                            }

                                            public int getPriority()
                                            {
                                                return SHIFTS_PRIORITY;
                                            }
                                        };

    /**
     * Same as ASHIFTR except that the second flag is false.
     */
    public static final BinaryExpressionFactory LSHIFTR = new BinaryExpressionFactory()
                                        {
                                            public Expression create(
                                                    Expression exp1,
                                                    Expression exp2)
                                            {
                                                return new Shift(exp1, exp2,
                                                        true, false);
                                            }

                                            public int getPriority()
                                            {
                                                return SHIFTS_PRIORITY;
                                            }
                                        };



    /**
     * Used by NEQ and createIsPositive as well as by direct callers.
     */
    public static Expression createNot(Expression operand)
    {
        return new Not(operand);
    }

    /**
     * Used by SUBTRACT, so every subtraction and ordering comparison contains a Negate node.
     */
    public static Expression createMinus(Expression operand)
    {
        return new Negate(operand);
    }

    public static Expression createIsPositive(Expression exp)
    {
        // Built as Not(LessThanZero(exp)) with no separate zero check, so on zero its result is
        // exactly the opposite of LessThanZero's result on zero.
        return createNot(new LessThanZero(exp));
    }

    public static Expression createGetIndex(Expression from, Expression index)
    {
        // This accessor and the two below each wrap a single constructor and add no checks; field
        // and metafield names are passed on as plain strings.
        return new GetIndex(from, index);
    }

    public static Expression createGetField(Expression from, String name)
    {
        return new GetField(from, name);
    }

    public static Expression createMetafield(Expression from, String name)
    {
        return new GetMetaField(from, name);
    }

    public static Expression createGetVar(String name, Type type)
    {
        // The type comes from the caller and is not looked up here, so it must agree with the
        // variable's declared type; For.evaluate passes its resolved index type through this path.
        return new GetVar(name, type);
    }

    public static Expression createGetTempVar(int size)
    {
        // BitsManager allocates the temporary and returns its generated name. Its type is an Int
        // whose width is a constant of the same size, so size 8 yields Int with width Constant(8).
        String name = BitsManager.instance.createTempVariable(size);
        Type type = TypesFactory.createInt(createConstant(BigInteger.valueOf(size)));
        return createGetVar(name, type);
    }

    public static FuncCall createFuncCall(Environment env,
            Vector<Expression> args)
    {
        // Returns FuncCall rather than Expression. env is the environment of the called function,
        // as created by Environment.stopFunction and returned by getFunction.
        return new FuncCall(env, args);
    }
    public static Expression createConstant(BigInteger value)
    {
        // The width is left to Constant. Expression.assign later extends a value to the size of
        // its target, as happens when For.evaluate assigns each unrolled index this way.
        return new Constant(value);
    }

    public static Expression createConstant(BigInteger value, int size)
    {
        // The sized form used by Expression._constantFolding, which passes the folded value
        // together with the width of the original type, so folding keeps the bit width.
        return new Constant(value, size);
    }

    public static Expression createBooleanConstant(boolean value)
    {
        // Boolean literal; its width and type are left to Constant's boolean constructor.
        return new Constant(value);
    }

    // simplified creation methods for a boolean condition and bit holder
    public static Expression createCondition(Bit condition)
    {
        // Wraps a single gate output into a one-bit Variable typed BOOLEAN, so a Bit from gate
        // chains such as Equal._eval can be used again inside expression trees.
        return new Constant(new Variable(condition), TypesFactory.BOOLEAN);
    }

    public static Expression createHolder(Variable var)
    {
        // Derives an Int type whose width is the variable's bit count: a 16-bit Variable gets Int
        // with width Constant(16).
        return createHolder(var,
                TypesFactory.createInt(createConstant(BigInteger.valueOf(var.getSize()))));
    }

    public static Expression createHolder(Variable var, Type type)
    {
        // Wraps existing bits as a Constant expression with the given type and allocates no new
        // bits.
        return new Constant(var, type);
    }

}
