/*
 * Drives the ESC/POS printer through a PrinterDevice at 384 dots wide: reset, one print call with
 * text, barcode and bitmap lines, a paper feed and a cut. It then writes the printer status and
 * everything the device recorded to standard output. It asserts nothing, so it serves as a usage
 * example.
 */
package com.pax.gl.extprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pax.gl.extprinter.entity.BarcodeLine;
import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.impl.GLExtPrinter;
import com.pax.gl.extprinter.inf.IExtPrinter;
import com.pax.gl.extprinter.inf.ILine;
import com.pax.gl.extprinter.inf.ITextLine.ITextUnit;
import com.pax.gl.extprinter.stubs.PrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Prints a small receipt to the printer stand-in and shows what it got. */
@RunWith(RobolectricTestRunner.class)
public class ExtPrinterExample {
    @Test
    public void printReceipt() throws Exception {
        PrinterDevice device = new PrinterDevice();
        IExtPrinter printer = GLExtPrinter.getInstance().createEscPosPrinter(device, 384);

        TextLine title = new TextLine();
        title.addUnit("RECEIPT", EAlign.CENTER, 0, ITextUnit.TEXT_STYLE_BOLD, 2, 2);
        TextLine item = new TextLine();
        // addUnit returns the line, so the left-aligned name and right-aligned price are chained
        // onto one line.
        item.addUnit("Coffee", EAlign.LEFT, 0).addUnit("3.50", EAlign.RIGHT, 0);
        Bitmap logo = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 16; x++) {
                // The expression x / 4 + y changes parity every 4 columns and every row, giving
                // 4-pixel blocks that swap colour each row; for example, at y = 0 columns 0 to 3
                // are black and 4 to 7 white.
                logo.setPixel(x, y, (x / 4 + y) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }

        printer.reset();
        printer.print(Arrays.<ILine>asList(title, item, new BarcodeLine("0012345"), new BitmapLine(logo, EAlign.CENTER)));
        printer.feedPaper(60);
        printer.cutPaper(0);

        System.out.println("status " + printer.getStatus());
        // printed holds the device's readable record of each command, and rasterRows holds the
        // bitmap rows it received.
        device.printed.forEach(System.out::println);
        device.rasterRows.forEach(System.out::println);
    }
}
