package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;

import java.util.List;

/**
 * 文本打印内容行接口.<br>
 */
public interface ITextLine extends ILine {
    /**
     * 获取此行全部单元.
     *
     * @return 此行全部单元.
     */
    List<ITextUnit> getUnitList();

    /**
     * 获取此行打印完成后，换行时的间隔.
     *
     * @return 此行打印完成后，换行时的间隔.
     */
    Integer getLineSpacing();

    /**
     * 设置此行打印完成后，换行时的间隔.
     *
     * @param lineSpacing 此行打印完成后，换行时的间隔.
     * @return 当前文本行.
     */
    ITextLine setLineSpacing(Integer lineSpacing);

    /**
     * 创建新的文本单元.
     *
     * @return 新的文本单元.
     */
    ITextUnit createUnit();

    /**
     * 添加文本单元到当前行.
     *
     * @param unit 文本单元.
     * @return 当前文本行.
     */
    ITextLine addUnit(ITextUnit unit);

    /**
     * 将字符串作为一行添加到当前行。
     *
     * @param text  打印字符串
     * @param style 字体风格 {@link ITextUnit#getStyle()}
     * @return 当前文本行
     */
    ITextLine addUnit(String text, Integer style);

    /**
     * 将字符串作为一行添加到当前行。
     *
     * @param text           打印字符串
     * @param asciiFontSize  Ascii符号字体大小
     * @param chineseSize    汉字字体大小
     * @param style          字体风格 {@link ITextUnit#getStyle()}
     * @return 当前文本行
     */
    ITextLine addUnit(String text, EAsciiFontSize asciiFontSize, EChineseFontSize chineseSize, Integer style);

    /**
     * 将字符串作为一行添加到当前行。
     *
     * @param text        打印字符串
     * @param align       水平对齐属性
     * @param charSpacing 字符间距 {@link ITextUnit#getCharSpacing()}
     * @return 当前文本行
     */
    ITextLine addUnit(String text, EAlign align, Integer charSpacing);

    /**
     * 将字符串作为一行添加到当前行。
     *
     * @param text        打印字符串
     * @param align       水平对齐属性
     * @param charSpacing 字符间距 {@link ITextUnit#getCharSpacing()}
     * @param style       字体风格 {@link ITextUnit#getStyle()}
     * @return 当前文本行
     */
    ITextLine addUnit(String text, EAlign align, Integer charSpacing, Integer style);

    /**
     * 将字符串作为一行添加到当前行。
     *
     * @param text           打印字符串
     * @param asciiFontSize  Ascii符号字体大小
     * @param chineseSize    汉字字体大小
     * @param align          水平对齐属性
     * @param charSpacing    字符间距 {@link ITextUnit#getCharSpacing()}
     * @return 当前文本行
     */
    ITextLine addUnit(String text, EAsciiFontSize asciiFontSize, EChineseFontSize chineseSize, EAlign align, Integer charSpacing);

    /**
     * 将字符串作为一行添加到当前行。
     *
     * @param text           打印字符串
     * @param asciiFontSize  Ascii符号字体大小
     * @param chineseSize    汉字字体大小
     * @param align          水平对齐属性
     * @param charSpacing    字符间距 {@link ITextUnit#getCharSpacing()}
     * @param style          字体风格 {@link ITextUnit#getStyle()}
     * @return 当前文本行
     */
    ITextLine addUnit(String text, EAsciiFontSize asciiFontSize, EChineseFontSize chineseSize, EAlign align, Integer charSpacing, Integer style);

    /**
     * 将字符串作为一行添加到当前行。
     *
     * @param text        打印字符串
     * @param align       水平对齐属性
     * @param charSpacing 字符间距 {@link ITextUnit#getCharSpacing()}
     * @param style       字体风格 {@link ITextUnit#getStyle()}
     * @param scaleHeight 高度倍数 {@link ITextUnit#getScaleHeight()}
     * @param scaleWidth  宽度倍数{@link ITextUnit#getScaleWidth()}
     * @return 当前文本行
     */
    ITextLine addUnit(String text, EAlign align, Integer charSpacing, Integer style, Integer scaleHeight, Integer scaleWidth);


    /**
     * 将字符串作为一行添加到当前行。
     *
     * @param text           打印字符串
     * @param asciiFontSize  Ascii符号字体大小
     * @param chineseSize    汉字字体大小
     * @param align          水平对齐属性
     * @param charSpacing    字符间距 {@link ITextUnit#getCharSpacing()}
     * @param style          字体风格 {@link ITextUnit#getStyle()}
     * @param scaleHeight    高度倍数 {@link ITextUnit#getScaleHeight()}
     * @param scaleWidth     宽度倍数 {@link ITextUnit#getScaleWidth()}
     * @return 当前文本行
     */
    ITextLine addUnit(String text, EAsciiFontSize asciiFontSize, EChineseFontSize chineseSize, EAlign align, Integer charSpacing, Integer style, Integer scaleHeight, Integer scaleWidth);

    /**
     * Adds the string as one unit of this line. It takes every attribute of the previous overload,
     * plus weight (see ITextUnit#getWeight()), and returns this line so calls can be chained. This
     * is the overload with the most parameters, so the shorter overloads are subsets of it.
     */
    ITextLine addUnit(String text, EAsciiFontSize asciiFontSize, EChineseFontSize chineseSize, EAlign align, Integer charSpacing, Integer style, Integer scaleHeight, Integer scaleWidth, Integer weight);

    /**
     * One run of text within a line, carrying its own font sizes, alignment, character spacing,
     * style, scale and weight. The style constants are bit flags and combine with bitwise OR. For
     * example, TEXT_STYLE_BOLD | TEXT_STYLE_UNDERLINE gives 1 | 4 = 5, and adding
     * TEXT_STYLE_WHITEBLACKREVERSE gives 7. TEXT_STYLE_NORMAL is 0, so OR-ing it into a style
     * changes nothing, and a style of 0 means no flag is set. Each new flag needs its own unused
     * bit, or it cannot be told apart from the existing ones. Setters return this unit so calls
     * can be chained.
     */
    interface ITextUnit {
        /**
         * style取值，普通风格.<br>
         */
        int TEXT_STYLE_NORMAL = 0;
        /**
         * style取值，加粗风格.<br>
         */
        int TEXT_STYLE_BOLD = 1;
        /**
         * style取值，黑底白字风格.<br>
         */
        int TEXT_STYLE_WHITEBLACKREVERSE = 1 << 1;
        /**
         * style取值，下划线风格.<br>
         */
        int TEXT_STYLE_UNDERLINE = 1 << 2;

        /**
         * 获取文本行所有打印文本.
         *
         * @return 全部打印文本.
         */
        String getText();

        /**
         * 设置此行需打印文本
         *
         * @param text 此行需打印文本.
         * @return 当前文本单元.
         */
        ITextUnit setText(String text);

        /**
         * 获取单元Ascii符号字体大小.
         *
         * @return 单元Ascii符号字体大小.
         */
        EAsciiFontSize getAsciiSize();

        /**
         * 设置单元Ascii符号字体大小.
         *
         * @param asciiSize Ascii符号字体大小.
         * @return 当前文本单元.
         */
        ITextUnit setAsciiSize(EAsciiFontSize asciiSize);

        /**
         * 获取单元汉字字体大小.
         *
         * @return 单元汉字字体大小.
         */
        EChineseFontSize getChineseSize();

        /**
         * 设置单元汉字体大小.
         *
         * @param chineseSize 汉字体大小.
         * @return 当前文本单元.
         */
        ITextUnit setChineseSize(EChineseFontSize chineseSize);

        /**
         * 获取单元水平对齐属性。
         *
         * @return 单元水平对齐属性。
         */
        EAlign getAlign();

        /**
         * 设置单元水平对齐属性。
         *
         * @param align 水平对齐属性。
         * @return 当前文本单元。
         */
        ITextUnit setAlign(EAlign align);

        /**
         * 获取字符间距。
         *
         * @return 字符间距。
         */
        Integer getCharSpacing();

        /**
         * 设置字符间距。
         *
         * @param charSpacing 字符间距。
         * @return 当前文本单元。
         */
        ITextUnit setCharSpacing(Integer charSpacing);

        /**
         * 获取单元字体风格。
         *
         * @return 单元字体风格。
         */
        Integer getStyle();


        /**
         * 设置单元字体风格。<br>
         * 可根据binary或以下常量，多个风格可叠加，如style=TEXT_STYLE_BOLD | TEXT_STYLE_UNDERLINE<br>
         * <ul>
         * <li>{@link ITextUnit#TEXT_STYLE_NORMAL}</li>
         * <li>{@link ITextUnit#TEXT_STYLE_BOLD}</li>
         * <li>{@link ITextUnit#TEXT_STYLE_WHITEBLACKREVERSE}</li>
         * <li>{@link ITextUnit#TEXT_STYLE_UNDERLINE}</li>
         * </ul>
         *
         * @param style 字体风格。
         * @return 当前文本单元。
         */
        ITextUnit setStyle(Integer style);

        /**
         * 获取字体倍高。
         *
         * @return 字体倍高。
         */
        Integer getScaleHeight();

        /**
         * 设置字体倍高。
         *
         * @param scaleHeight 字体倍高。
         */
        ITextUnit setScaleHeight(Integer scaleHeight);

        /**
         * 获取字体倍宽。
         *
         * @return 字体倍宽。
         */
        Integer getScaleWidth();

        /**
         * 设置字体倍宽。
         *
         * @param scaleWidth 字体倍宽。
         */
        ITextUnit setScaleWidth(Integer scaleWidth);

        /**
         * Sets the weight that getWeight returns and returns this unit for chaining. The parameter
         * is a boxed Integer like the other attributes, so passing null is allowed by the
         * signature.
         */
        ITextUnit setWeight(Integer weight);

        /**
         * Returns the weight stored by setWeight or by the nine-argument addUnit. The return type
         * is a boxed Integer, so callers that unbox it must allow for it never having been set.
         */
        Integer getWeight();
    }

}
