/*
 * Turns a barcode line into a centre-justify command followed by the CODE128 command.
 * setBarcodeLine must be called before buildData.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.BarcodeLine;

import java.nio.charset.StandardCharsets;

/**
 * Builds the commands of one barcode line.
 */
class BarcodePrinter extends LineBuilder
{
	private BarcodeLine barcodeLine;

	BarcodePrinter setBarcodeLine(BarcodeLine line)
	{
		barcodeLine = line;
		return this;
	}

	@Override
	byte[] buildData()
	{
		byte[] content = barcodeLine.getContent().getBytes(StandardCharsets.US_ASCII);
		return join(PrinterCommands.ALIGN_CENTER, PrinterCommands.printBarcode(content));
	}
}
