package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.exception.PrintException;

import java.io.ByteArrayOutputStream;

/**
 * Turns one line into the bytes sent to the printer.
 */
abstract class LineBuilder
{
	abstract byte[] buildData() throws PrintException;

	/**
	 * Joins commands in order.
	 */
	static byte[] join(byte[]... commands)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] command : commands)
		{
			out.write(command, 0, command.length);
		}
		return out.toByteArray();
	}
}
