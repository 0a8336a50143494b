// Stands in for the external ESC/POS printer device: it reads the bytes the driver sends through
// ICommListener, answers the status query with its status byte and keeps what it printed.
package com.pax.gl.extprinter.stubs;

import com.pax.gl.extprinter.inf.ICommListener;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterDevice implements ICommListener {
    /**
     * What was printed, in order: each text line as "{x=12 b}text" (its runs, each after the modes
     * that differ from the defaults), "{a1}barcode 123", "{a1}raster 16x24", "feed 30", "cut 0",
     * "init" and "gray 3" ({a1} and {a2}: centred and right aligned).
     */
    public final List<String> printed = new ArrayList<>();
    /** Rows of every raster image, '#' for a dot and '.' for none. */
    public final List<String> rasterRows = new ArrayList<>();
    public int statusQueries;
    /** When set, an automatic status back packet (0x14 and three bytes) follows each raster image. */
    public boolean statusBackAfterImages;

    private final ArrayDeque<Byte> replies = new ArrayDeque<>();
    private final StringBuilder line = new StringBuilder();
    private String lineTag = "";
    private int status;
    private int x = -1, align, font, chinese, spacing, size, lineSpacing = -1;
    private boolean bold, reverse, underline;

    /** The status byte answered from now on: 0 ok, 1 busy, 2 out of paper, 8 overheat, ... */
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void onSend(byte[] data) {
        for (int i = 0; i < data.length; ) {
            i = command(data, i);
        }
    }

    @Override
    public byte[] onRecv(int bytesToRecv) {
        byte[] out = new byte[Math.min(bytesToRecv, replies.size())];
        for (int i = 0; i < out.length; i++) {
            out[i] = replies.poll();
        }
        return out;
    }

    @Override
    public void onReset() {
        replies.clear();
    }

    /** Runs the command at d[i]; returns where the next one starts. */
    private int command(byte[] d, int i) {
        int b = d[i] & 0xff;
        int n = i + 2 < d.length ? d[i + 2] & 0xff : 0;
        if (b == 0x0A) {
            printed.add(line.toString());
            line.setLength(0);
            lineTag = "";
            return i + 1;
        }
        if (b >= 0x20) {
            int end = i;
            while (end < d.length && (d[end] & 0xff) >= 0x20) {
                end++;
            }
            String tag = (x >= 0 ? " x=" + x : "") + (bold ? " b" : "") + (underline ? " u" : "")
                    + (reverse ? " r" : "") + (font != 0 ? " f" + font : "") + (chinese != 0 ? " c" + chinese : "")
                    + (spacing != 0 ? " s" + spacing : "") + (size != 0 ? " w" + ((size >> 4) + 1) + "h" + ((size & 15) + 1) : "")
                    + (lineSpacing >= 0 ? " ls" + lineSpacing : "");
            if (!tag.equals(lineTag)) {
                line.append('{').append(tag.trim()).append('}');
            }
            lineTag = tag;
            x = -1;
            line.append(new String(d, i, end - i, Charset.forName("GBK")));
            return end;
        }
        if (b == 0x10) { // DLE EOT 1
            statusQueries++;
            replies.add((byte) status);
            return i + 3;
        }
        switch (String.format("%02X%c", b, (char) d[i + 1])) {
            case "1B@":
                x = -1; align = font = chinese = spacing = size = 0; lineSpacing = -1;
                bold = reverse = underline = false;
                printed.add("init");
                return i + 2;
            case "1B2": lineSpacing = -1; return i + 2;
            case "1B3": lineSpacing = n; return i + 3;
            case "1Ba": align = n; return i + 3;
            case "1BM": font = n; return i + 3;
            case "1BE": bold = n == 1; return i + 3;
            case "1B-": underline = n == 1; return i + 3;
            case "1B ": spacing = n; return i + 3;
            case "1B$": x = n | (d[i + 3] & 0xff) << 8; return i + 4;
            case "1BJ": printed.add("feed " + n); return i + 3;
            case "1C!": chinese = n; return i + 3;
            case "1DB": reverse = n == 1; return i + 3;
            case "1D!": size = n; return i + 3;
            case "1DH": case "1Dh": case "1Dw": return i + 3;
            case "1DV": printed.add("cut " + n); return i + 3;
            case "1D(": // GS ( K 2 0 49 m: print density
                printed.add("gray " + d[i + 6]);
                return i + 7;
            case "1Dk": { // GS k 73 n {B data
                int length = d[i + 3] & 0xff;
                StringBuilder text = new StringBuilder();
                for (int p = i + 4; p < i + 4 + length; p++) {
                    if (d[p] == '{' && d[++p] != '{') continue; // "{B": a code set; "{{": a '{'
                    text.append((char) d[p]);
                }
                printed.add(alignTag() + "barcode " + text);
                return i + 4 + length;
            }
            case "1Dv": { // GS v 0 m xL xH yL yH data
                int widthBytes = (d[i + 4] & 0xff) | (d[i + 5] & 0xff) << 8;
                int height = (d[i + 6] & 0xff) | (d[i + 7] & 0xff) << 8;
                printed.add(alignTag() + "raster " + widthBytes * 8 + "x" + height);
                for (int row = 0, p = i + 8; row < height; row++) {
                    StringBuilder dots = new StringBuilder();
                    for (int bit = 0; bit < widthBytes * 8; bit++) {
                        dots.append((d[p + row * widthBytes + bit / 8] & (0x80 >> bit % 8)) != 0 ? '#' : '.');
                    }
                    rasterRows.add(dots.toString());
                }
                if (statusBackAfterImages) {
                    replies.addAll(Arrays.asList((byte) 0x14, (byte) 0, (byte) 0, (byte) 0));
                }
                return i + 8 + widthBytes * height;
            }
            default:
                throw new IllegalArgumentException("unknown command " + Arrays.toString(Arrays.copyOfRange(d, i, d.length)));
        }
    }

    private String alignTag() {
        return align == 0 ? "" : "{a" + align + "}";
    }
}
