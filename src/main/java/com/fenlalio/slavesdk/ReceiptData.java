package com.fenlalio.slavesdk;

/**
 * Helper for printing a receipt on mPOS with slave API.
 */
public class ReceiptData {
    public enum Align {LEFT, CENTER, RIGHT}
    public enum FontSize{SINGLE, DOUBLE}

    private static final byte[] ESCAPE = {(byte)12};
    private static final byte[] NEW_LINE = {(byte)10};

    private static final String SET_FONT = "01";
    private static final String SET_ALIGN = "02";
    private static final String SET_LOGO = "03";

    private String mReceiptData = "";

    /**
     * Adds logo picture to the receipt.
     *
     * @param logoIndex Index of the logo picture stored in mPOS.
     */
    public void addLogo(int logoIndex){
        mReceiptData += (new String(ESCAPE) + SET_LOGO + logoIndex + new String(NEW_LINE));
    }

    /**
     * Adds new row to the receipt with the given settings.
     *
     * @param text        Value to print.
     * @param align       Align of the text.
     * @param fontSize    Print the text in normal or double font size.
     */
    public void addRow(String text, Align align, FontSize fontSize){
        String alignSetting = "";
        String fontSettings = "";
        if(align == Align.LEFT){
            alignSetting += new String(ESCAPE) + SET_ALIGN + 1;
        } else if(align == Align.CENTER){
            alignSetting += new String(ESCAPE) + SET_ALIGN + 2;
        } else if(align == Align.RIGHT){
            alignSetting += new String(ESCAPE) + SET_ALIGN + 3;
        }

        if(fontSize == FontSize.SINGLE){
            fontSettings += new String(ESCAPE) + SET_FONT + 1 + new String(ESCAPE) + SET_FONT + 2;
        } else if(fontSize == FontSize.DOUBLE){
            fontSettings += new String(ESCAPE) + SET_FONT + 3 + new String(ESCAPE) + SET_FONT + 4;
        }

        mReceiptData += alignSetting + fontSettings + text + new String(NEW_LINE);

    }

    /**
     * Adds new row to the receipt with the default settings.
     *
     * @param text        Value to print.
     */
    public void addRow(String text){
        mReceiptData += (text + new String(NEW_LINE));
    }

    /**
     * Add empty row to the receipt.
     */
    public void addEmptyRow(){
        mReceiptData += (new String(NEW_LINE));
    }

    String getReceiptData(){
        return mReceiptData;
    }
}
