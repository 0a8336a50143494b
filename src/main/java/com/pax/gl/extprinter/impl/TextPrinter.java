/*
 * Builds one text line's bytes. Left justification and line spacing come first. Each unit then
 * gets a position command, font, style, spacing and scale commands, and its GBK text. setTextLine
 * must be called before buildData, and paperWidth fixes the column sizes.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.inf.ITextLine.ITextUnit;

import java.nio.charset.Charset;

/**
 * Builds the commands of one text line, without the final line feed. The units stand side by side:
 * each takes a column whose share of the paper width is its weight, and is aligned in it.
 */
class TextPrinter extends LineBuilder
{
	private static final Charset CHARSET = Charset.forName("GBK");

	private final int paperWidth;
	private TextLine textLine;

	TextPrinter(int paperWidth)
	{
		this.paperWidth = paperWidth;
	}

	TextPrinter setTextLine(TextLine line)
	{
		textLine = line;
		return this;
	}

	@Override
	byte[] buildData()
	{
		Integer lineSpacing = textLine.getLineSpacing();
		byte[] data = join(PrinterCommands.ALIGN_LEFT, null == lineSpacing
				? PrinterCommands.DEFAULT_LINE_SPACING : PrinterCommands.setLineSpacing(lineSpacing));

		// Null weights count as 1. An empty unit list leaves totalWeight at 0, but then the second
		// loop never runs, so nothing is divided.
		int totalWeight = 0;
		for (ITextUnit unit : textLine.getUnitList())
		{
			totalWeight += valueOf(unit.getWeight(), 1);
		}
		int columnStart = 0;
		for (ITextUnit unit : textLine.getUnitList())
		{
			// Integer division: 384 dots with weights 1, 1, 1 give 128 each; 100 dots with weights
			// 1 and 2 give 33 and 66, leaving one dot unused at the right.
			int columnWidth = paperWidth * valueOf(unit.getWeight(), 1) / totalWeight;
			data = join(data, buildUnit(unit, columnStart, columnWidth));
			columnStart += columnWidth;
		}
		return data;
	}

	private byte[] buildUnit(ITextUnit unit, int columnStart, int columnWidth)
	{
		boolean smallAscii = unit.getAsciiSize() == EAsciiFontSize.SIZE_9_17;
		boolean largeChinese = unit.getChineseSize() == EChineseFontSize.SIZE_48_48;
		int charSpacing = valueOf(unit.getCharSpacing(), 0);
		int style = valueOf(unit.getStyle(), ITextUnit.TEXT_STYLE_NORMAL);
		int scaleWidth = valueOf(unit.getScaleWidth(), 1);
		int scaleHeight = valueOf(unit.getScaleHeight(), 1);

		// Width in dots: each character with its spacing, both multiplied by the scale.
		int textWidth = 0;
		for (char c : unit.getText().toCharArray())
		{
			// Estimate: characters below 0x80 count as ASCII width, all others as Chinese width.
			// Example: "AB" at 12 dots with spacing 2 and scale 2 gives (12+2)*2*2 = 56.
			int charWidth = c < 0x80 ? (smallAscii ? 9 : 12) : (largeChinese ? 48 : 24);
			textWidth += (charWidth + charSpacing) * scaleWidth;
		}
		// Clamped so that text wider than its column starts at the column start instead of a
		// position to its left.
		int free = Math.max(0, columnWidth - textWidth);
		int x = columnStart;
		if (unit.getAlign() == EAlign.CENTER)
		{
			x += free / 2;
		}
		else if (unit.getAlign() == EAlign.RIGHT)
		{
			x += free;
		}

		// Every unit resends all of its settings, so attributes of the previous unit never carry
		// over.
		return join(PrinterCommands.setAbsolutePosition(x),
				PrinterCommands.selectAsciiFont(smallAscii ? 1 : 0),
				PrinterCommands.selectChineseMode(largeChinese ? 0x0C : 0),
				PrinterCommands.setBold((style & ITextUnit.TEXT_STYLE_BOLD) != 0),
				PrinterCommands.setReverse((style & ITextUnit.TEXT_STYLE_WHITEBLACKREVERSE) != 0),
				PrinterCommands.setUnderline((style & ITextUnit.TEXT_STYLE_UNDERLINE) != 0),
				PrinterCommands.setCharSpacing(charSpacing),
				PrinterCommands.selectCharacterSize(scaleWidth, scaleHeight),
				unit.getText().getBytes(CHARSET));
	}

	private static int valueOf(Integer value, int defaultValue)
	{
		return null == value ? defaultValue : value;
	}
}
