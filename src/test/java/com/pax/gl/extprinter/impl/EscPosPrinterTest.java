/*
 * Checks what the ESC/POS printer sends for 384-dot paper, read back through PrinterDevice. The
 * device turns commands into text entries in printed, bitmap rows into rasterRows, and counts
 * status queries. JUnit builds a new test instance for each test, so each test starts with its own
 * device and printer. The tests cover text layout, barcodes, bitmap strips, feed chunking, cut
 * modes, the mapping of status values to error codes, how often status is checked, and stopping a
 * bitmap part way through.
 */
package com.pax.gl.extprinter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pax.gl.extprinter.entity.BarcodeLine;
import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;
import com.pax.gl.extprinter.inf.ILine;
import com.pax.gl.extprinter.inf.ITextLine.ITextUnit;
import com.pax.gl.extprinter.stubs.PrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EscPosPrinterTest {
    /**
     * Not final, so the mid-bitmap failure test can swap in its own device and printer.
     */
    private PrinterDevice device = new PrinterDevice();
    private IExtPrinter printer = GLExtPrinter.getInstance().createEscPosPrinter(device, 384);

    private static TextLine text(String text) {
        return (TextLine) new TextLine().addUnit(text, ITextUnit.TEXT_STYLE_NORMAL);
    }

    /** A bitmap whose left darkWidth columns are black and the rest white. */
    private static Bitmap bitmap(int width, int height, int darkWidth) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, x < darkWidth ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void printsTextLinesWithTheirUnitsLaidOutOnThePaper() throws Exception {
        TextLine title = new TextLine();
        title.setLineSpacing(40);
        title.addUnit("收据", EAsciiFontSize.SIZE_9_17, EChineseFontSize.SIZE_48_48, EAlign.CENTER, 2,
                ITextUnit.TEXT_STYLE_UNDERLINE | ITextUnit.TEXT_STYLE_WHITEBLACKREVERSE, 2, 1);
        TextLine total = new TextLine();
        total.addUnit("Total", EAlign.LEFT, 0).addUnit("9.99", EAlign.RIGHT, 0, ITextUnit.TEXT_STYLE_BOLD);

        printer.print(Arrays.<ILine>asList(title, total));

        // Two 50-dot glyphs centred on 384 dots; two 192-dot columns, 4 x 12 dots right aligned.
        assertEquals(Arrays.asList("{x=142 u r f1 c12 s2 w1h2 ls40}收据", "{x=0}Total{x=336 b}9.99"), device.printed);
    }

    @Test
    public void printsABarcode() throws Exception {
        printer.print(new BarcodeLine("SKU{C12"));

        // The barcode data goes through unchanged, brace included.
        assertEquals(Collections.singletonList("{a1}barcode SKU{C12"), device.printed);
    }

    @Test
    public void printsABitmapInFullWidthStrips() throws Exception {
        printer.print(new BitmapLine(bitmap(10, 30, 5), EAlign.RIGHT));

        // The 10-dot width is sent as 16 and the 30 rows as a 24-row strip plus a 6-row strip.
        // Each row shows 5 dark dots, then white up to 16.
        assertEquals(Arrays.asList("{a2}raster 16x24", "{a2}raster 16x6"), device.printed);
        assertEquals(Collections.nCopies(30, "#####..........."), device.rasterRows);
    }

    @Test
    public void printsAMixedListInOrder() throws Exception {
        printer.print(Arrays.<ILine>asList(text("A"), new BarcodeLine("1"), new BitmapLine(bitmap(8, 1, 8), EAlign.LEFT), text("B")));

        // Lines print in list order, and the left-aligned bitmap carries no alignment prefix.
        assertEquals(Arrays.asList("{x=0}A", "{a1}barcode 1", "raster 8x1", "{x=0}B"), device.printed);
    }

    @Test
    public void feedsMoreThan255DotsInChunks() throws Exception {
        printer.feedPaper(600);

        // 600 dots are fed in chunks of at most 255: 255 + 255 + 90.
        assertEquals(Arrays.asList("feed 255", "feed 255", "feed 90"), device.printed);
    }

    @Test
    public void cutsPaperAndTakesAnUnknownModeAsFullCut() throws Exception {
        printer.cutPaper(1);
        printer.cutPaper(7);

        // Mode 7 is not a known cut mode, so it is sent as mode 0.
        assertEquals(Arrays.asList("cut 1", "cut 0"), device.printed);
    }

    @Test
    public void resetsThePrinter() throws Exception {
        printer.reset();

        assertEquals(Collections.singletonList("init"), device.printed);
    }

    @Test
    public void readsTheStatus() throws Exception {
        device.setStatus(1);

        assertEquals(1, printer.getStatus());
    }

    @Test
    public void setsTheGrayLevel() throws Exception {
        printer.setGrayLevel(-3);

        // A negative gray level is sent as given.
        assertEquals(Collections.singletonList("gray -3"), device.printed);
    }

    @Test
    public void mapsEachPrinterStatusToItsErrorCode() throws Exception {
        // Each pair is a printer status and the exception code it must raise; status 7 shows the
        // fallback code -1.
        int[][] statusAndCode = { { 2, -5 }, { 3, -6 }, { 4, -8 }, { 8, -7 }, { 9, -9 }, { 240, -4 }, { 252, -11 },
                { 254, -3 }, { 7, -1 } };
        for (int[] pair : statusAndCode) {
            device.setStatus(pair[0]);
            try {
                printer.feedPaper(1);
                fail("status " + pair[0]);
            } catch (PrintException e) {
                assertEquals("status " + pair[0], pair[1], e.getExceptionCode());
            }
        }
        // The status is checked before anything is sent, so no failing call reaches the device.
        assertEquals(Collections.emptyList(), device.printed);
    }

    @Test
    public void rejectsANullLine() throws Exception {
        try {
            // The cast selects the single-line print overload.
            printer.print((ILine) null);
            fail();
        } catch (PrintException e) {
            assertEquals(-2, e.getExceptionCode());
        }
    }

    @Test
    public void checksStatusBeforeEveryTenthLineAndAtBothEnds() throws Exception {
        List<ILine> lines = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            lines.add(text("line " + i));
        }

        printer.print(lines);

        assertEquals(25, device.printed.size());
        assertEquals(4, device.statusQueries);
    }

    @Test
    public void stopsABitmapWhenThePrinterFailsMidwayAndEndsItsWorker() throws Exception {
        // Paper runs out during the first strip; the worker fills its queue while that status is read.
        device = new PrinterDevice() {
            @Override
            public void onSend(byte[] data) {
                super.onSend(data);
                if (data[0] == 0x1D && data[1] == 'v') {
                    setStatus(2);
                } else if (data[0] == 0x10 && statusQueries == 3) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        };
        printer = GLExtPrinter.getInstance().createEscPosPrinter(device, 384);

        try {
            // 336 rows make 14 strips of 24, so only the failure can stop printing after the
            // first.
            printer.print(new BitmapLine(bitmap(8, 24 * 14, 8), EAlign.LEFT));
            fail();
        } catch (PrintException e) {
            assertEquals(-5, e.getExceptionCode());
        }

        assertEquals(Collections.singletonList("raster 8x24"), device.printed);
        // Any thread still running BitmapProcessor code must end within 2 s, so the worker is not
        // left blocked behind the aborted print.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(thread.getStackTrace()).contains("BitmapProcessor")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void printsEveryStripWhenAStatusBackPacketComesBetweenThem() throws Exception {
        // The device slips a status-back packet in after each image, which the printer must read
        // past without losing a strip.
        device.statusBackAfterImages = true;

        printer.print(new BitmapLine(bitmap(8, 30, 8), EAlign.LEFT));

        assertEquals(Arrays.asList("raster 8x24", "raster 8x6"), device.printed);
    }

    @Test
    public void skipsAShortStatusBackPacketAndReadsTheStatusAfterIt() throws Exception {
        // getStatus must pass over the 0x14 and 0 replies as one short packet and return the 1
        // that follows.
        final ArrayDeque<byte[]> replies = new ArrayDeque<>(Arrays.asList(new byte[] { 0x14 }, new byte[] { 0 }, new byte[] { 1 }));
        ICommListener link = new ICommListener() {
            @Override
            public void onSend(byte[] data) {
            }

            @Override
            public byte[] onRecv(int bytesToRecv) {
                // poll returns null once the three replies are used up.
                return replies.poll();
            }

            @Override
            public void onReset() {
            }
        };

        assertEquals(1, GLExtPrinter.getInstance().createEscPosPrinter(link, 384).getStatus());
    }
}
