package com.pax.gl.extprinter.entity;

/**
 * Font size of Chinese characters, width by height in dots.
 */
public enum EChineseFontSize {
    SIZE_24_24,
    SIZE_48_48
}
