/*
 * Prints one bitmap line by splitting the image into slices and streaming them to the printer
 * through the communication listener. printBitmap sends the alignment command and starts a
 * BitmapProcessor thread. That thread converts each slice to raster bytes and puts them on a
 * bounded queue. The calling thread drains the queue, querying printer status before each slice
 * and sending it only while the status is 0 or 1. Either side can end the run through the shared
 * running flag, and setBitmapLine must be called before printBitmap.
 */
package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;

import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ICommListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class BitmapPrinter extends LineBuilder
{
	private static final String TAG = BitmapPrinter.class.getSimpleName();

	private BitmapLine bitmapLine;
	private ICommListener listener;

	private List<ImageData> pendingImages = new ArrayList<ImageData>();
	/**
	 * Shared by the sending thread and the worker; whichever side ends the run clears it, and each
	 * printBitmap call sets it back to true.
	 */
	public volatile AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Number of slices in the current run; the sender stops once it has sent this many.
     */
    private volatile int sliceCount = 0;
    
    
	public BitmapPrinter(ICommListener listener)
	{
		this.listener = listener;
	}

	public BitmapPrinter setBitmapLine(BitmapLine line) 
	{
		bitmapLine = line;
		return this;
	}
	/**
	 * Returns no bytes: printBitmap sends bitmap output directly through the listener instead of
	 * building it as one array.
	 */
	@Override
	byte[] buildData() throws PrintException
	{
		return new byte[0];
	}
	
	

	/**
	 * Maps the line's alignment to its command bytes; any value other than LEFT, CENTER or RIGHT
	 * falls back to centered.
	 */
	private byte[] getAlignCommand(EAlign align)
	{
		byte[] r = null;

		switch (align)
		{
		case LEFT:
			r = PrinterCommands.ALIGN_LEFT;
			break;
		case CENTER:
			r = PrinterCommands.ALIGN_CENTER;
			break;
		case RIGHT:
			r = PrinterCommands.ALIGN_RIGHT;
			break;
		default:
			r = PrinterCommands.ALIGN_CENTER;
			break;
		}

		return r;
	}
	
	/**
	 * One converted slice: its raster bytes, plus the byte width and pixel height that go into the
	 * print command header.
	 */
	private static class ImageData {
		private byte[] data = null;
		private int width = 0;
		private int height = 0;
		
		public ImageData(byte[] data, int width, int height) 
		{
			this.data = data;
			this.width = width;
			this.height = height;
		}
		
		public byte[] getData()
		{
			return this.data;
		}
		
		public int getWidth()
		{
			return this.width;
		}
		
		public int getHeight()
		{
			return this.height;
		}
	}

	/**
	 * Returns quietly when no line or no bitmap is set. Otherwise it blocks the caller until every
	 * slice is sent, a status other than 0 or 1 is read, the run is ended, or the thread is
	 * interrupted.
	 */
	void printBitmap() throws CommException
	{
		if (null == bitmapLine)
		{
			return;
		}

		if (null == bitmapLine.getBitmap())
		{
			return;
		}
		
		// Holds at most 10 converted slices, so the worker blocks on put when it gets that far
		// ahead of the sender.
		BlockingQueue<ImageData> queue = new LinkedBlockingQueue<ImageData>(10);

		listener.onSend(getAlignCommand(bitmapLine.getAlign()));
		
		Bitmap bitmap = bitmapLine.getBitmap();
		final int mode = 0;
		// Row width in bytes at one bit per pixel, rounded up: a 385-pixel-wide bitmap gives 48
		// full bytes plus 1 for the last pixel, so 49.
		int width = bitmap.getWidth()/8;
		if(bitmap.getWidth()%8 > 0)
		{
			width = width + 1;
		}
		
		
		ArrayList<Bitmap> bitmaps = BitmapSlicer.getCutBitmap(bitmap);
		
		
		sliceCount = bitmaps.size();
		
		running.getAndSet(true);
		
		Thread thread = new Thread(new BitmapProcessor(bitmaps, queue, width));
		// A slice that fails to convert ends the run, so the sender stops waiting for it.
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				running.set(false);
			}
		});
		thread.start();
		
		GLExtPrinterDebug.debug(TAG, "print bitmap start");
		
		ImageData data = null;
		int sentCount = 0;
		
		while (running.get())
		{
			data = null;
						
			try
			{
				// A short timed poll rather than take, so the loop rechecks running every 10 ms
				// and ends once the worker has failed.
				data = queue.poll(10, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				GLExtPrinterDebug.error(TAG, "take image data error from queue");
				e.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}
						
			if(data == null)
			{
				continue;
			}
			
			//check printer status
			int returnStatus = getStatus();

            if(returnStatus == 0 || returnStatus == 1)
            {
            	// Splits width and height into low and high bytes for the command header; a height
            	// of 300 gives yl 44 and yh 1.
            	int xl = data.getWidth() & 0xFF;
            	int xh = data.getWidth() >> 8 & 0xFF;
            	int yl = data.getHeight() & 0xFF;
            	int yh = data.getHeight() >> 8 & 0xFF;

            	byte[] imagData = PrinterCommands.printBitmapData(data.getData(), mode, xl, xh, yl, yh);	
            				
				GLExtPrinterDebug.debug(TAG, "send image data");
	        	listener.onSend(imagData);		
	        	sentCount++;
	        	
	        	// Stops as soon as the last slice is sent, without waiting for another poll.
	        	if(sentCount == sliceCount)
	        	{
	        		break;
	        	}
            }
            else
            {
            	running.getAndSet(false);
            	
            	GLExtPrinterDebug.error(TAG, "printer status: " + returnStatus);
            	break;
            }
		}

        	running.getAndSet(false);
        	// Frees a worker blocked on the full queue after an abort; it then sees running false.
        	thread.interrupt();

			GLExtPrinterDebug.debug(TAG, "print bitmap end");

	}
	
	/**
	 * Runs on its own thread, converting slices in order and putting each on the queue. It stops
	 * after the last slice or when running is cleared. If put is interrupted, it sets the
	 * interrupt flag again and moves on to the next slice.
	 */
	private class BitmapProcessor implements Runnable 
	{	    
		BlockingQueue<ImageData> queue = null;
		private ArrayList<Bitmap> bitmaps = null;
		private int width;
	    
		public BitmapProcessor(ArrayList<Bitmap> bmList, BlockingQueue<ImageData> queue, int width) 
		{
	    	bitmaps = bmList;
            this.queue = queue;
            this.width = width;
        }

		
		@Override
        public void run() 
		{		
			// Returns at once if the thread was interrupted before it started.
			if (Thread.currentThread().isInterrupted()) 
			{
				GLExtPrinterDebug.error(TAG, "bitmap process thread is interrupt");
				return;
			}
			
			
			int bitmapNum = bitmaps.size();
			int wPos = 0;
			
			while(running.get())
			{				
				Bitmap bmp = bitmaps.get(wPos);

				byte[] data = PrinterCommands.getImageData(bmp, width);
								
				try 
				{
					queue.put(new ImageData(data, width, bmp.getHeight()));
				} 
				catch (InterruptedException e) 
				{
					GLExtPrinterDebug.error(TAG, "put image data error to queue");
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}				
				
				
				wPos++;		
				
				if(wPos == bitmapNum)
				{
					break;
				}
			}
			
			
			GLExtPrinterDebug.debug(TAG, "process bitmap thread is over!");
		}
	}
	
	/**
	 * Sends a status query and reads one byte, returning 0xff when nothing is received. Unlike
	 * EscPosPrinter.getStatus, it does not reset the buffer first and skips at most one ASB frame.
	 */
	public int getStatus() throws CommException
	{
		//return 0 for printer is ok, 1 is busy, 2 is out of paper, 3 is data error,
		//8 is overheat, 9 is low voltage
		//240 is not print completely, 255 is unknown error	
		
		listener.onSend(PrinterCommands.STATUS_QUERY);

		int returnStatus = 0xff;
		byte[] result = null;
		result = listener.onRecv(1);

		if (null == result)
		{
			GLExtPrinterDebug.error(TAG, "no data received for printer status");
		}
		else
		{			
			
			if (result.length > 0)
			{		
				// An ASB header (0x14, 0x1C, 0x3C) is not reported as the status: its three more
				// bytes are drained to keep the stream aligned, and the byte after them is the status.
				if(result[0] == 0x3C || result[0] == 0x14 || result[0] == 0x1C)
				{
					GLExtPrinterDebug.error(TAG, "status is " + result[0]);
					
					listener.onRecv(3);					
					result = listener.onRecv(1);
					if (null != result && result.length > 0)
					{
						returnStatus = result[0] & 0xff;
					}
				}                
                else
                {	                	                	
                	returnStatus = result[0] & 0xff;   
                }
			}
			else
			{
				returnStatus = 0xff; 
				GLExtPrinterDebug.error(TAG, "no data received");
			}				
		}
		
		return returnStatus;
	}
}
