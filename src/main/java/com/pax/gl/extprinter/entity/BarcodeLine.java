package com.pax.gl.extprinter.entity;

import com.pax.gl.extprinter.inf.ILine;

/**
 * A CODE128 barcode, printed centred with its text below.
 */
public class BarcodeLine implements ILine {
    private final String content;

    public BarcodeLine(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
