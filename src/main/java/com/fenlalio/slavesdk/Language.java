/*
 * Lists the supported languages, pairing each with a two-letter code and the name of a Windows
 * code page used for its text. The constructor sets both values once, and the two getters only
 * read them back.
 */
package com.fenlalio.slavesdk;

/**
 *   Description: enum of Languages available, each with its ISO code and character encoding
 */
public enum Language {

    ENGLISH ("EN", "windows-1251"),
    GERMAN ("DE", "windows-1252"),
    ITALIAN ("IT", "windows-1252"),
    SPANISH ("ES", "windows-1252"),
    FRENCH ("FR", "windows-1252"),
    /**
     * Several languages share one code page. CROATIAN, ROMANIAN, CZECH, SLOVENIAN, POLISH and
     * HUNGARIAN all use windows-1250, so the encoding alone cannot identify the language.
     */
    CROATIAN ("HR", "windows-1250"),
    ROMANIAN ("RO", "windows-1250"),
    CZECH ("CS", "windows-1250"),
    PORTUGUESE ("PT", "windows-1252"),
    BULGARIAN ("BG", "windows-1251"),
    SWEDISH ("SE", "windows-1252"),
    GREEK ("GR", "windows-1253"),    //ΑΒΓΔΕΖΗΘΙΚΛΜΝΞΟΠΡΣΤΥΦΧΨΩ; αβγδεζηθικλμνξοπρςτυφχψω
    DUTCH ("DU", "windows-1252"),
    LATVIAN ("LV", "windows-1257"),
    ICELANDIC ("IS", "windows-1252"),
    SLOVENIAN ("SL", "windows-1250"),
    LITHUANIAN ("LT", "windows-1257"), // ĄąČčĘęĖėĮįŠšŲųŪū
    POLISH ("PL", "windows-1250"),
    HUNGARIAN ("HU", "windows-1250"),
    NORWEGIAN ("NO", "windows-1252");

    private String languageIso;
    private String languageEncoding;

    Language(String iso, String encoding) {
        languageIso = iso;
        languageEncoding = encoding;
    }

    public String getLanguageIso() {
        return languageIso;
    }

    public String getLanguageEncoding() {
        return languageEncoding;
    }
}
