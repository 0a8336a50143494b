/*
 * Placement within a width; TextPrinter places null like LEFT, at the column start.
 */
package com.pax.gl.extprinter.entity;

/**
 * Horizontal alignment.
 */
public enum EAlign {
    LEFT,
    CENTER,
    RIGHT
}
