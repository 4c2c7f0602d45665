package sfdl.tokenizer;

import java.math.BigInteger;
import java.util.Vector;

import sfdl.CompilerError;

/**
 * A cursor over the tokens of a Tokenizer. The last token is always EOF, and peeking or getting
 * past the end keeps returning it. Failed expectations throw without consuming anything.
 */
public class TokensRunner {
    private Vector<Token> _tokens;
    private int _pos;
    private int _lastLine;

    TokensRunner(Vector<Token> tokens) {
        _tokens = tokens;
        _pos = 0;
        _lastLine = peekToken().getLineNumber();
    }

    public Token peekToken() {
        return _peek(0);
    }

    /**
     * Consumes and returns the next token.
     */
    public Token getToken() {
        Token t = peekToken();
        if (t.getTokenType() != Token.TokenType.EOF) _pos++;
        _lastLine = t.getLineNumber();
        return t;
    }

    public String getIdentifier() throws CompilerError {
        return _expect(Token.TokenType.IDENTIFIER, "identifier").getIdentifier();
    }

    public BigInteger getNumber() throws CompilerError {
        return _expect(Token.TokenType.NUMBER, "number").getNumber();
    }

    public void skipKeyword(String keyword) throws CompilerError {
        Token t = peekToken();
        if (!t.equals(keyword)) {
            throw new CompilerError(String.format("Expected '%1$s', got %2$s", keyword, t), t.getLineNumber());
        }
        getToken();
    }

    public void skipSymbol(char symbol) throws CompilerError {
        Token t = peekToken();
        if (!t.equals(symbol)) {
            throw new CompilerError(String.format("Expected '%1$c', got %2$s", symbol, t), t.getLineNumber());
        }
        getToken();
    }

    /**
     * If the next tokens are exactly the one-character symbols spelling symbol (">>>" is '>', '>',
     * '>'), consumes them and returns true. Otherwise consumes nothing and returns false.
     */
    public boolean skipComplexSymbol(String symbol) {
        for (int i = 0; i < symbol.length(); i++) {
            if (!_peek(i).equals(symbol.charAt(i))) return false;
        }
        for (int i = 0; i < symbol.length(); i++) getToken();
        return true;
    }

    /**
     * skipComplexSymbol for a single symbol such as Constants.SBL_NOT.
     */
    public boolean skipComplexSymbol(char symbol) {
        return skipComplexSymbol(String.valueOf(symbol));
    }

    public void assertEof() throws CompilerError {
        _expect(Token.TokenType.EOF, "end of file");
    }

    /**
     * Line of the last consumed token (of the first token before anything is consumed).
     */
    public int getLastTokenLine() {
        return _lastLine;
    }

    private Token _peek(int offset) {
        return _tokens.get(Math.min(_pos + offset, _tokens.size() - 1));
    }

    private Token _expect(Token.TokenType type, String what) throws CompilerError {
        Token t = peekToken();
        if (t.getTokenType() != type) {
            throw new CompilerError(String.format("Expected %1$s, got %2$s", what, t), t.getLineNumber());
        }
        return getToken();
    }
}
