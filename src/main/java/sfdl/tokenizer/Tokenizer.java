/*
 * Lexer that reads the whole Reader into memory and scans it once in the constructor. It builds a
 * list of NUMBER, KEYWORD, IDENTIFIER and SYMBOL tokens tagged with line numbers. Each runner from
 * getTokensRunner walks that same list.
 */
package sfdl.tokenizer;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import sfdl.CompilerError;

/**
 * Splits the whole input into tokens up front. Whitespace separates tokens, every symbol of
 * Constants is a token of its own, and the list always ends with an EOF token.
 */
public class Tokenizer {
    /**
     * Words in this set become KEYWORD tokens instead of identifiers. Matching is case sensitive,
     * so Int is a keyword and int is an identifier.
     */
    private static final HashSet<String> _KEYWORDS = new HashSet<String>(Arrays.asList(
        "program", "const", "type", "var", "function", "generic", "void", "Boolean", "Int",
        "struct", "if", "elsif", "else", "for", "to", "true", "false"));

    /**
     * Every char constant of Constants, looked up with indexOf.
     */
    private static final String _SYMBOLS = new String(new char[] {
        Constants.SBL_O_P, Constants.SBL_C_P, Constants.SBL_O_B, Constants.SBL_C_B,
        Constants.SBL_O_SB, Constants.SBL_C_SB, Constants.SBL_PERIOD, Constants.SBL_COMMA,
        Constants.SBL_SEMICOLON, Constants.SBL_COLON, Constants.SBL_EQUAL, Constants.SBL_LT,
        Constants.SBL_GT, Constants.SBL_PLUS, Constants.SBL_MINUS, Constants.SBL_MULTIPLY,
        Constants.SBL_DIVIDE, Constants.SBL_XOR, Constants.SBL_NOT, Constants.SBL_AND,
        Constants.SBL_OR });

    private Vector<Token> _tokens = new Vector<Token>();

    public Tokenizer(Reader reader) throws IOException, CompilerError {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int read = reader.read(buffer); read != -1; read = reader.read(buffer)) {
            text.append(buffer, 0, read);
        }

        // Only '\n' advances the line count, so the '\r' of a CRLF ending is skipped as
        // whitespace.
        int line = 1;
        int pos = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            int start = pos;
            if (c == '\n') {
                line++;
                pos++;
            } else if (Character.isWhitespace(c)) {
                pos++;
            } else if (Character.isDigit(c)) {
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
                _tokens.add(new Token(Token.TokenType.NUMBER,
                                      new BigInteger(text.substring(start, pos)), line));
            } else if (Character.isLetter(c) || c == '_') {
                // Identifiers and keywords start with a letter or underscore and continue with
                // letters, digits or underscores.
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
                                               || text.charAt(pos) == '_')) pos++;
                String word = text.substring(start, pos);
                _tokens.add(new Token(_KEYWORDS.contains(word) ? Token.TokenType.KEYWORD
                                                               : Token.TokenType.IDENTIFIER,
                                      word, line));
            } else if (_SYMBOLS.indexOf(c) != -1) {
                // Each symbol is its own token, so >= arrives as '>' then '='.
                _tokens.add(new Token(Token.TokenType.SYMBOL, Character.valueOf(c), line));
                pos++;
            } else {
                // Any other character, such as '#', stops tokenizing with the current line.
                throw new CompilerError(String.format("Unexpected character '%1$c'", c), line);
            }
        }
        // The EOF token carries the last line reached.
        _tokens.add(new Token(Token.TokenType.EOF, null, line));
    }

    /**
     * A new runner positioned at the first token.
     */
    public TokensRunner getTokensRunner() {
        return new TokensRunner(_tokens);
    }
}
