package sfdl.tokenizer;

import java.math.BigInteger;

/**
 * One lexical token with the line it starts on. The value is a String for identifiers and
 * keywords, a BigInteger for numbers, a Character for symbols and null for the end of file.
 */
public class Token {
    public enum TokenType { IDENTIFIER, KEYWORD, NUMBER, SYMBOL, EOF }

    private TokenType _type;
    private Object _value;
    private int _line;

    Token(TokenType type, Object value, int line) {
        _type = type;
        _value = value;
        _line = line;
    }

    public TokenType getTokenType() {
        return _type;
    }

    /**
     * The text of an identifier (or keyword), null for other tokens.
     */
    public String getIdentifier() {
        return (_value instanceof String) ? (String) _value : null;
    }

    /**
     * The value of a number token, null for other tokens.
     */
    public BigInteger getNumber() {
        return (_value instanceof BigInteger) ? (BigInteger) _value : null;
    }

    /**
     * 1-based line number.
     */
    public int getLineNumber() {
        return _line;
    }

    /**
     * True for a keyword equal to the given String, or a symbol equal to the given Character.
     */
    @Override
    public boolean equals(Object other) {
        return ((_type == TokenType.KEYWORD && other instanceof String)
                || (_type == TokenType.SYMBOL && other instanceof Character))
            && _value.equals(other);
    }

    @Override
    public int hashCode() {
        return (_value == null) ? 0 : _value.hashCode();
    }

    /**
     * Symbols, keywords and identifiers print quoted ('&'), numbers as their digits.
     */
    @Override
    public String toString() {
        switch (_type) {
        case EOF:
            return "end of file";
        case NUMBER:
            return _value.toString();
        default:
            return String.format("'%1$s'", _value);
        }
    }
}
