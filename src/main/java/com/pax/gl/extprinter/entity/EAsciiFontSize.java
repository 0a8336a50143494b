package com.pax.gl.extprinter.entity;

/**
 * Font size of ASCII characters, width by height in dots.
 */
public enum EAsciiFontSize {
    SIZE_12_24,
    SIZE_9_17
}
