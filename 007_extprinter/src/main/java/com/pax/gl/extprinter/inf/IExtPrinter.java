package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;

import java.util.List;

/**
 * A printer attached over a communication link. Every call may throw CommException when sending or
 * receiving fails.
 */
public interface IExtPrinter
{
    /**
     * Return the printer to its initial state. A status error found afterwards is reported as a
     * PrintException.
     */
    public void reset() throws CommException, PrintException;
	/**
	 * Print a series of lines
	 * 
	 * @param lines
	 *            Lines to print
	 * @throws CommException
	 * @throws PrintException
	 */
	public void print(List<ILine> lines) throws CommException, PrintException;

	/**
	 * Print one single line
	 * 
	 * @param line
	 *            The line to print
	 * @throws CommException
	 * @throws PrintException
	 */
	public void print(ILine line) throws CommException, PrintException;

	/**
	 * Get the printer current status
	 * 
	 * @return  0：printer is ok
             1：printer is busy
             2：out of paper
             3：data format error
             4：printer fault
             8：over heat
             9：voltage is low
             240：not print completely
             252：font library not loaded
             254：package too long
             255：no status received
             other values: unknown error
	 * @throws CommException
	 */
	public int getStatus() throws CommException;

	/**
	 * Cut paper
	 * 
	 * @param mode
	 *            cut mode, 0 or 1
	 */
	public void cutPaper(int mode) throws CommException, PrintException;

	/**
	 * Feed paper for dots
	 * 
	 * @param dots
	 *            number of dots to feed
	 */
	public void feedPaper(int dots) throws CommException, PrintException;
}
