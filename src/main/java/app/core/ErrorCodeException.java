/*
 * Checked exception that only stores an integer error code.
 */
package app.core;

public final class ErrorCodeException extends Exception {
    private int errorCode;

    public ErrorCodeException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }
}
