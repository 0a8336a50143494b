package com.pax.gl.extprinter.inf;

/**
 * One line to print: a text, barcode or bitmap line.
 */
public interface ILine {
}
