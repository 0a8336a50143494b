package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;

/**
 * Creates external printer objects. The application hands in the link to the printer, an
 * {@link ICommListener} that sends to and receives from it.
 */
public class GLExtPrinter
{
	private static GLExtPrinter instance;

	private GLExtPrinter()
	{
	}

	/**
	 * Get the instance of GLExtPrinter.
	 */
	public static synchronized GLExtPrinter getInstance()
	{
		if (instance == null)
		{
			instance = new GLExtPrinter();
		}
		return instance;
	}

	/**
	 * Create an ESC/POS printer.
	 *
	 * @param listener
	 *            sends to and receives from the printer
	 * @param paperWidth
	 *            printable width in dots
	 */
	public IExtPrinter createEscPosPrinter(ICommListener listener, int paperWidth)
	{
		return new EscPosPrinter(listener, paperWidth);
	}
}
