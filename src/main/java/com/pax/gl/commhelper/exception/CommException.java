package com.pax.gl.commhelper.exception;

/**
 * Failure of a communication link. Codes: 1 connect, 2 send, 3 recv, 4 the peer (client) is gone,
 * 7 recv cancelled.
 */
public class CommException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errCode;

    public CommException(int errCode) {
        this(errCode, "comm error " + errCode);
    }

    public CommException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
