package com.pax.gl.extprinter.exception;

/**
 * A printing error. The code is negative: -1 unknown status, -2 null line, -3 package too long,
 * -4 not printed completely, -5 out of paper, -6 data format error, -7 overheat, -8 printer fault,
 * -9 low voltage, -11 font library not loaded.
 */
public class PrintException extends Exception {

	private static final long serialVersionUID = 1L;

	private int exceptionCode;

	public PrintException(int exceptionCode) {
		super("print error " + exceptionCode);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
