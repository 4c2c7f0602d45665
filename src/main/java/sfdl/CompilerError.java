/*
 * Exception for compile failures, carrying an optional line number where 0 means none recorded.
 */
package sfdl;

public class CompilerError extends Exception {
    private int _lineno;

    public CompilerError(String msg) {
        super(msg);
    }

    public CompilerError(String msg, int lineno) {
        super(msg);
        _lineno = lineno;
    }

    /**
     * Sets the line only if none is recorded yet, so the first line number given wins.
     */
    public void setLineNumber(int lineno) {
        if (_lineno == 0) _lineno = lineno;
    }

    public String toString() {
        if (_lineno > 0) {
            return String.format("%1$s (line: %2$d)", super.toString(), _lineno);
        }
        return super.toString();
    }

    public static final long serialVersionUID = 1L;
}
