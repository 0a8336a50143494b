/*
 * Implements the external printer interface by turning each line into command bytes and sending
 * them through a communication listener. TextPrinter and BarcodePrinter build text and barcode
 * lines, which are sent in one piece. BitmapPrinter streams bitmap lines itself. All public
 * methods are synchronized. Most of them call checkStatus before and after sending, and
 * checkStatus turns any status other than ok or busy into a PrintException with a matching code.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.BarcodeLine;
import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;
import com.pax.gl.extprinter.inf.ILine;

import java.util.List;

class EscPosPrinter implements IExtPrinter
{
	private ICommListener listener = null;
	private TextPrinter textPrinter = null;
	private BarcodePrinter barcodePrinter = null;
	private BitmapPrinter bitmapPrinter = null;
	/**
	 * Width passed to TextPrinter for laying out text lines.
	 */
	private int paperWidth;

	/**
	 * {@link EscPosPrinter} constructor
	 *
	 * @param paperWidth
	 *            printer's width
	 */
	protected EscPosPrinter(ICommListener listener, int paperWidth)
	{
		this.listener = listener;
		this.paperWidth = paperWidth;

		textPrinter = new TextPrinter(paperWidth);
		barcodePrinter = new BarcodePrinter();
		bitmapPrinter = new BitmapPrinter(listener);
	}

	/**
	 * Checks status before the first line, periodically during the list, and after the last line.
	 * count starts at 1 and rises with each text or barcode line, so the check runs before the
	 * 10th line. A bitmap resets count to 0, so the line after any bitmap triggers a check.
	 * Unrecognised line types are skipped.
	 */
	@Override
	public synchronized void print(List<ILine> lines) throws CommException, PrintException
	{
		checkStatus();
		int count=1;
		for (ILine line : lines)
		{
			if (count % 10 == 0)
			{
				checkStatus();
			}

			if (line instanceof TextLine)
			{
				byte[] data = textPrinter.setTextLine((TextLine) line)
						.buildData();

				// Each text line is followed by a line feed so the next line starts on a new row.
				listener.onSend(data);

				listener.onSend(PrinterCommands.LINE_FEED);

				count++;
			}
			else if (line instanceof BarcodeLine)
			{
				byte[] data = barcodePrinter
						.setBarcodeLine((BarcodeLine) line).buildData();

				listener.onSend(data);

				count++;
			}
			else if (line instanceof BitmapLine)
			{
				count = 0;
				bitmapPrinter.setBitmapLine((BitmapLine) line).printBitmap();
			}

		}

		checkStatus();

	}

	/**
	 * A null line is rejected with code -2, but only after the first status check; unrecognised
	 * line types send nothing.
	 */
	@Override
	public synchronized void print(ILine line) throws CommException, PrintException
	{
		checkStatus();

		if (null == line)
		{
			throw new PrintException(-2);
		}

		if (line instanceof TextLine)
		{
			byte[] data = textPrinter.setTextLine((TextLine) line).buildData();

			listener.onSend(data);

			listener.onSend(PrinterCommands.LINE_FEED);
		}
		else if (line instanceof BarcodeLine)
		{
			byte[] data = barcodePrinter.setBarcodeLine((BarcodeLine) line)
					.buildData();

			listener.onSend(data);
		}
		else if (line instanceof BitmapLine)
		{
			bitmapPrinter.setBitmapLine((BitmapLine) line).printBitmap();
		}

		checkStatus();
	}

	/**
	 * Clears pending input first so an old reply is not read as the answer. Loops past any number
	 * of ASB frames (a 0x14, 0x1C or 0x3C header plus three more bytes) until it reads a different
	 * byte, which becomes the status. Any missing reply ends the loop with 0xff.
	 */
	@Override
	public synchronized int getStatus() throws CommException
	{
		//clear buffer
		listener.onReset();
		
		listener.onSend(PrinterCommands.STATUS_QUERY);

		int returnStatus = 0xff;
		byte[] result = null;

		while (true)
		{
			result = listener.onRecv(1);

			if (null == result)
			{
				GLExtPrinterDebug.debug("GLEscPosPrint", "no data received for status");
				break;
			}
			else
			{
				if (result.length > 0)
				{	
					if(result[0] == 0x3C || result[0] == 0x14 || result[0] == 0x1C)
					{
						GLExtPrinterDebug.debug("GLEscPosPrint", ""+ result[0]);
						//these bytes are followed by 3 more bytes; read and discard them
						result = listener.onRecv(3);
						
						if (null == result)
						{
							GLExtPrinterDebug.debug("GLEscPosPrint", "no data received for ASB");
							
							break;
						}
						else
						{
							GLExtPrinterDebug.debug("GLEscPosPrint", toHexString(result));
						}
					}
					else
					{
						GLExtPrinterDebug.debug("GLEscPosPrint", "result is " + result[0]);
						returnStatus = result[0] & 0xff;
						break;
					}
				}
				else
				{
					GLExtPrinterDebug.debug("GLEscPosPrint", "no data received");
					break;	
				}
				
			}    
		}
		return returnStatus;
	}

	@Override
	public synchronized void cutPaper(int mode) throws CommException,
			PrintException
	{
		checkStatus();
		
		// Out-of-range modes are logged and replaced with 0 rather than rejected.
		if (mode < 0 || mode > 1)
		{
			GLExtPrinterDebug.error("GLEscPosPrint", "cut paper mode is " + mode
					+ ", should be 0 or 1");
			
			mode = 0;
		}
		
		listener.onSend(PrinterCommands.selectCutMode(mode));
		
		checkStatus();
	}

	@Override
	public synchronized void feedPaper(int dots) throws CommException,
			PrintException
	{
		checkStatus();
		
		// A count below 1 sends nothing beyond the two status checks.
		if (dots < 1)
		{
			GLExtPrinterDebug.error("GLEscPosPrint", "dots:" + dots
					+ ", should be >= 1");
		}
		else
		{
			// Feeds in commands of at most 255 dots each. fedPaper runs one chunk ahead of what
			// was sent, so the final command covers the remainder. For 600 dots, two 255-dot
			// commands are sent, fedPaper reaches 765, and the last command sends 600 + 255 - 765
			// = 90. For 100 dots, no loop runs and 100 is sent.
			int fedPaper = 255;
			while (fedPaper < dots)
			{
				GLExtPrinterDebug.debug("GLEscPosPrint", "feed paper cmd is "
						+ toHexString(PrinterCommands
								.printAndFeedPaperDots(255)));
				listener.onSend(PrinterCommands.printAndFeedPaperDots(255));

				fedPaper = fedPaper + 255;
			}
			GLExtPrinterDebug.debug("GLEscPosPrint",
					"feed paper cmd is "
							+ toHexString(PrinterCommands
									.printAndFeedPaperDots(dots + 255
											- fedPaper)));
			listener.onSend(PrinterCommands
					.printAndFeedPaperDots(dots + 255 - fedPaper));
		}
		
		checkStatus();
	}

	@Override
	public synchronized void reset() throws CommException, PrintException
	{
		// Clears the input buffer before sending the initialize command. No status check comes
		// before it, so the command is sent even while the printer reports an error.
		listener.onReset();

		listener.onSend(PrinterCommands.initializePrinter());
		
		checkStatus();
	}
	
	@Override
	public synchronized void setGrayLevel(int level) throws CommException, PrintException
	{
		checkStatus();

		listener.onSend(PrinterCommands.selectGrayLevel(level));

		checkStatus();
	}

	/**
	 * Status 0 and 1 pass and every other value throws. That includes 0xff from a missing reply,
	 * which falls through to the unknown-error code -1.
	 */
	private void checkStatus() throws PrintException, CommException
	{
		int errCode = getStatus();

		if (0 == errCode)
		{
			GLExtPrinterDebug.debug("GLEscPosPrint", "printer is ok");
		}
		else if (1 == errCode)
		{
			GLExtPrinterDebug.debug("GLEscPosPrint", "printer is busy");
		}
		else if (2 == errCode)
		{
			GLExtPrinterDebug.error("GLEscPosPrint", "printer is out of paper");
			throw new PrintException(-5);
		}
		else if (3 == errCode)
		{
			GLExtPrinterDebug.error("GLEscPosPrint", "data format error");
			throw new PrintException(-6);
		}
		else if (4 == errCode)
		{
            GLExtPrinterDebug.error("GLEscPosPrint", "printer is fault");
			throw new PrintException(-8);
		}
        else if (8 == errCode)
        {
            GLExtPrinterDebug.error("GLEscPosPrint", "printer is over heat");
            throw new PrintException(-7);
        }
		else if (9 == errCode)
		{
			GLExtPrinterDebug.error("GLEscPosPrint", "printer voltage is low");
			throw new PrintException(-9);
		}
		else if (240 == errCode)
		{
			GLExtPrinterDebug.error("GLEscPosPrint", "not print completely");
			throw new PrintException(-4);
		}
		else if (252 == errCode)
		{
			GLExtPrinterDebug.error("GLEscPosPrint", "printer is not load font library");
			throw new PrintException(-11);
		}
		else if (254 == errCode)
		{
			GLExtPrinterDebug.error("GLEscPosPrint", "proto package is too long");
			throw new PrintException(-3);
		}
		else
		{
			GLExtPrinterDebug.error("GLEscPosPrint", "unknown error");
			throw new PrintException(-1);
		}
	}
	
	/**
	 * Formats each byte as two uppercase hex digits followed by a space, so {0x1D, 0x0A} becomes
	 * "1D 0A "; used only in debug logs.
	 */
	private String toHexString(byte[] b)
	{
		final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++)
		{
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
			sb.append(" ");
		}

		return sb.toString();
	}
}
