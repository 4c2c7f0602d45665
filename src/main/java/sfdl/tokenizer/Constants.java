/*
 * Single-character symbols of the language as char constants. Tokenizer gathers every one into its
 * symbol set, turning each occurrence into its own SYMBOL token. TokensRunner.skipSymbol and
 * skipComplexSymbol take them to match tokens through Token.equals.
 */
package sfdl.tokenizer;

/**
 * The one-character symbols of SFDL. Multi-character operators such as ">>>" or "&&" are runs of
 * these, matched by TokensRunner.skipComplexSymbol.
 */
public class Constants {
    public static final char SBL_O_P = '{';
    public static final char SBL_C_P = '}';
    public static final char SBL_O_B = '(';
    public static final char SBL_C_B = ')';
    public static final char SBL_O_SB = '[';
    public static final char SBL_C_SB = ']';
    public static final char SBL_PERIOD = '.';
    public static final char SBL_COMMA = ',';
    public static final char SBL_SEMICOLON = ';';
    public static final char SBL_COLON = ':';
    public static final char SBL_EQUAL = '=';
    public static final char SBL_LT = '<';
    public static final char SBL_GT = '>';
    public static final char SBL_PLUS = '+';
    public static final char SBL_MINUS = '-';
    public static final char SBL_MULTIPLY = '*';
    public static final char SBL_DIVIDE = '/';
    public static final char SBL_XOR = '^';
    public static final char SBL_NOT = '!';
    public static final char SBL_AND = '&';
    public static final char SBL_OR = '|';
}
