/*
 * Collects the text units of one line in insertion order, plus a line spacing that stays null
 * until set. Every addUnit overload passes its arguments on to the nine-argument form and fills
 * the arguments it doesn't take with null. That form builds a TextUnit through chained setters and
 * appends it. Setters return this, so calls chain. A new TextUnit has empty text and every other
 * attribute null.
 */
package com.pax.gl.extprinter.entity;

import com.pax.gl.extprinter.inf.ITextLine;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of text units printed side by side. An attribute left null takes the printer's default:
 * ASCII 12x24, Chinese 24x24, left aligned, no spacing, normal style, scale 1, weight 1.
 */
public class TextLine implements ITextLine {
    /**
     * Order matters: TextPrinter lays the units out left to right in this order, each taking the
     * next column of the paper.
     */
    private final List<ITextUnit> unitList = new ArrayList<ITextUnit>();
    /**
     * Null makes TextPrinter send the default-spacing command instead of a dot count.
     */
    private Integer lineSpacing;

    @Override
    public List<ITextUnit> getUnitList() {
        // Returns the field itself, not a copy, so changes made through it alter this line.
        return unitList;
    }

    @Override
    public Integer getLineSpacing() {
        return lineSpacing;
    }

    @Override
    public ITextLine setLineSpacing(Integer lineSpacing) {
        this.lineSpacing = lineSpacing;
        return this;
    }

    @Override
    public ITextUnit createUnit() {
        // Builds a fresh unit with empty text and null attributes; it joins the line only when
        // passed to addUnit.
        return new TextUnit();
    }

    @Override
    public ITextLine addUnit(ITextUnit unit) {
        // No check is made; the unit is stored as given, and adding the same unit twice prints it
        // twice.
        unitList.add(unit);
        return this;
    }

    @Override
    public ITextLine addUnit(String text, Integer style) {
        // Example: addUnit("Total", TEXT_STYLE_BOLD) yields a unit with only text and style set;
        // sizes, alignment, spacing, scales and weight stay null.
        return addUnit(text, null, null, null, null, style, null, null, null);
    }

    @Override
    public ITextLine addUnit(String text, EAsciiFontSize asciiFontSize, EChineseFontSize chineseSize, Integer style) {
        return addUnit(text, asciiFontSize, chineseSize, null, null, style, null, null, null);
    }

    @Override
    public ITextLine addUnit(String text, EAlign align, Integer charSpacing) {
        return addUnit(text, null, null, align, charSpacing, null, null, null, null);
    }

    @Override
    public ITextLine addUnit(String text, EAlign align, Integer charSpacing, Integer style) {
        return addUnit(text, null, null, align, charSpacing, style, null, null, null);
    }

    @Override
    public ITextLine addUnit(String text, EAsciiFontSize asciiFontSize, EChineseFontSize chineseSize, EAlign align, Integer charSpacing) {
        return addUnit(text, asciiFontSize, chineseSize, align, charSpacing, null, null, null, null);
    }

    @Override
    public ITextLine addUnit(String text, EAsciiFontSize asciiFontSize, EChineseFontSize chineseSize, EAlign align, Integer charSpacing, Integer style) {
        return addUnit(text, asciiFontSize, chineseSize, align, charSpacing, style, null, null, null);
    }

    /**
     * Argument order is scaleHeight then scaleWidth, the same as in the nine-argument form.
     */
    @Override
    public ITextLine addUnit(String text, EAlign align, Integer charSpacing, Integer style, Integer scaleHeight, Integer scaleWidth) {
        return addUnit(text, null, null, align, charSpacing, style, scaleHeight, scaleWidth, null);
    }

    @Override
    public ITextLine addUnit(String text, EAsciiFontSize asciiFontSize, EChineseFontSize chineseSize, EAlign align, Integer charSpacing, Integer style, Integer scaleHeight, Integer scaleWidth) {
        return addUnit(text, asciiFontSize, chineseSize, align, charSpacing, style, scaleHeight, scaleWidth, null);
    }

    @Override
    public ITextLine addUnit(String text, EAsciiFontSize asciiFontSize, EChineseFontSize chineseSize, EAlign align, Integer charSpacing, Integer style, Integer scaleHeight, Integer scaleWidth, Integer weight) {
        // Each setter returns the unit, so one chain builds it before it is appended; weight, last
        // here, sets the unit's share of the paper width in TextPrinter.
        return addUnit(createUnit().setText(text).setAsciiSize(asciiFontSize).setChineseSize(chineseSize).setAlign(align)
                .setCharSpacing(charSpacing).setStyle(style).setScaleHeight(scaleHeight).setScaleWidth(scaleWidth).setWeight(weight));
    }

    /**
     * One run of text with its own attributes.
     */
    public static class TextUnit implements ITextUnit {
        /**
         * Starts empty rather than null, so a unit whose text is never set measures zero width and
         * sends no text bytes.
         */
        private String text = "";
        private EAsciiFontSize asciiSize;
        private EChineseFontSize chineseSize;
        private EAlign align;
        private Integer charSpacing;
        /**
         * Bit flags tested against the ITextUnit TEXT_STYLE constants; null means normal.
         */
        private Integer style;
        /**
         * TextPrinter treats a null scale as 1. Both scales go out in one command, and scaleWidth
         * also multiplies each character's width during alignment.
         */
        private Integer scaleHeight;
        private Integer scaleWidth;
        /**
         * Share of the paper width, with null counting as 1. Example: weights 1 and 3 on 384 dots
         * give columns of 96 and 288.
         */
        private Integer weight;

        @Override
        public String getText() {
            return text;
        }

        @Override
        public ITextUnit setText(String text) {
            this.text = text;
            return this;
        }

        @Override
        public EAsciiFontSize getAsciiSize() {
            return asciiSize;
        }

        @Override
        public ITextUnit setAsciiSize(EAsciiFontSize asciiSize) {
            this.asciiSize = asciiSize;
            return this;
        }

        @Override
        public EChineseFontSize getChineseSize() {
            return chineseSize;
        }

        @Override
        public ITextUnit setChineseSize(EChineseFontSize chineseSize) {
            this.chineseSize = chineseSize;
            return this;
        }

        @Override
        public EAlign getAlign() {
            return align;
        }

        @Override
        public ITextUnit setAlign(EAlign align) {
            this.align = align;
            return this;
        }

        @Override
        public Integer getCharSpacing() {
            return charSpacing;
        }

        @Override
        public ITextUnit setCharSpacing(Integer charSpacing) {
            this.charSpacing = charSpacing;
            return this;
        }

        @Override
        public Integer getStyle() {
            return style;
        }

        @Override
        public ITextUnit setStyle(Integer style) {
            this.style = style;
            return this;
        }

        @Override
        public Integer getScaleHeight() {
            return scaleHeight;
        }

        @Override
        public ITextUnit setScaleHeight(Integer scaleHeight) {
            this.scaleHeight = scaleHeight;
            return this;
        }

        @Override
        public Integer getScaleWidth() {
            return scaleWidth;
        }

        @Override
        public ITextUnit setScaleWidth(Integer scaleWidth) {
            this.scaleWidth = scaleWidth;
            return this;
        }

        @Override
        public ITextUnit setWeight(Integer weight) {
            this.weight = weight;
            return this;
        }

        @Override
        public Integer getWeight() {
            return weight;
        }
    }
}
