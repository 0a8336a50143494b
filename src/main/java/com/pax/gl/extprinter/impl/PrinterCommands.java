package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * ESC/POS commands.
 */
class PrinterCommands
{
	private static final byte ESC = 0x1B;
	private static final byte GS = 0x1D;
	private static final byte FS = 0x1C;

	/** ESC a n: justification left, centre or right. */
	static final byte[] ALIGN_LEFT = { ESC, 'a', 0 };
	static final byte[] ALIGN_CENTER = { ESC, 'a', 1 };
	static final byte[] ALIGN_RIGHT = { ESC, 'a', 2 };

	/** LF: print the line and feed one line. */
	static final byte[] LINE_FEED = { 0x0A };

	/** DLE EOT 1: the printer answers one status byte, coded as IExtPrinter.getStatus lists. */
	static final byte[] STATUS_QUERY = { 0x10, 0x04, 0x01 };

	/** ESC 2: default line spacing. */
	static final byte[] DEFAULT_LINE_SPACING = { ESC, '2' };

	/** ESC @: clear the buffer and return every mode to its default. */
	static byte[] initializePrinter()
	{
		return new byte[] { ESC, '@' };
	}

	/** GS V m: cut, 0 full or 1 partial. */
	static byte[] selectCutMode(int mode)
	{
		return new byte[] { GS, 'V', (byte) mode };
	}

	/** ESC J n: print the buffer and feed n dots, n at most 255. */
	static byte[] printAndFeedPaperDots(int n)
	{
		return new byte[] { ESC, 'J', (byte) n };
	}

	/** GS ( K fn 49: print density; 0 is standard, higher is darker, negative is lighter. */
	static byte[] selectGrayLevel(int level)
	{
		return new byte[] { GS, '(', 'K', 2, 0, 49, (byte) level };
	}

	/** ESC 3 n: line spacing of n dots. */
	static byte[] setLineSpacing(int dots)
	{
		return new byte[] { ESC, '3', (byte) dots };
	}

	/** ESC $ nL nH: absolute print position in dots from the left margin. */
	static byte[] setAbsolutePosition(int dots)
	{
		return new byte[] { ESC, '$', (byte) dots, (byte) (dots >> 8) };
	}

	/** ESC M n: ASCII font, 0 for 12x24, 1 for 9x17. */
	static byte[] selectAsciiFont(int n)
	{
		return new byte[] { ESC, 'M', (byte) n };
	}

	/** FS ! n: Chinese character mode; 0x0C is double width and double height. */
	static byte[] selectChineseMode(int n)
	{
		return new byte[] { FS, '!', (byte) n };
	}

	/** ESC E n: bold on or off. */
	static byte[] setBold(boolean on)
	{
		return new byte[] { ESC, 'E', (byte) (on ? 1 : 0) };
	}

	/** GS B n: white on black on or off. */
	static byte[] setReverse(boolean on)
	{
		return new byte[] { GS, 'B', (byte) (on ? 1 : 0) };
	}

	/** ESC - n: underline on or off. */
	static byte[] setUnderline(boolean on)
	{
		return new byte[] { ESC, '-', (byte) (on ? 1 : 0) };
	}

	/** ESC SP n: n dots right of each character. */
	static byte[] setCharSpacing(int dots)
	{
		return new byte[] { ESC, ' ', (byte) dots };
	}

	/** GS ! n: character width and height multipliers, 1 to 8. */
	static byte[] selectCharacterSize(int scaleWidth, int scaleHeight)
	{
		return new byte[] { GS, '!', (byte) ((scaleWidth - 1) << 4 | (scaleHeight - 1)) };
	}

	/** GS H 2, GS h 80, GS k 73 n {B d...: CODE128 (code set B), 80 dots high, text below; a '{' in d goes as "{{". */
	static byte[] printBarcode(byte[] content)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte b : content)
		{
			if (b == '{')
				data.write('{');
			data.write(b);
		}
		byte[] command = { GS, 'H', 2, GS, 'h', 80, GS, 'k', 73, (byte) (data.size() + 2), '{', 'B' };
		return LineBuilder.join(command, data.toByteArray());
	}

	/** GS v 0 m xL xH yL yH d...: raster image, x in bytes per row, y in dot rows. */
	static byte[] printBitmapData(byte[] data, int mode, int xl, int xh, int yl, int yh)
	{
		byte[] command = { GS, 'v', '0', (byte) mode, (byte) xl, (byte) xh, (byte) yl, (byte) yh };
		return LineBuilder.join(command, data);
	}

	/**
	 * One bit a pixel, row by row, the leftmost pixel in the high bit: 1 for an opaque dark pixel.
	 */
	static byte[] getImageData(Bitmap slice, int widthBytes)
	{
		byte[] data = new byte[widthBytes * slice.getHeight()];
		for (int y = 0; y < slice.getHeight(); y++)
		{
			for (int x = 0; x < slice.getWidth(); x++)
			{
				int c = slice.getPixel(x, y);
				if (Color.alpha(c) >= 128
						&& Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000)
				{
					data[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}
}
