/*
 * Maps each supported currency's three-letter name to its ISO 4217 numeric code, with a name
 * lookup and a per-code check for whether decimal amounts are allowed.
 */
package com.fenlalio.slavesdk;

/**
 * This enum contains ISO 4217 numeric codes and their corresponding names of the supported
 * currencies
 */
public enum Currency {
    HRK("191", "HRK"),
    CZK("203", "CZK"),
    DKK("208", "DKK"),
    HUF("348", "HUF"),
    ISK("352", "ISK"),
    NOK("578", "NOK"),
    SEK("752", "SEK"),
    CHF("756", "CHF"),
    GBP("826", "GBP"),
    USD("840", "USD"),
    RON("946", "RON"),
    BGN("975", "BGN"),
    EUR("978", "EUR"),
    PLN("985", "PLN");


    private String currencyISO;
    private String currencyName;

    Currency(String isoCode, String name) {
        this.currencyISO = isoCode;
        this.currencyName = name;
    }

    String getCurrencyIso() {
        return currencyISO;
    }

    String getCurrencyName() {
        return currencyName;
    }

    /**
     * Takes the numeric code, not the name. Only "352" (ISK), compared ignoring case, returns
     * false; any other string, including unknown codes, returns true.
     */
    static boolean isDecimalAllowedForCurrency(String currencyISO){
        return !ISK.getCurrencyIso().equalsIgnoreCase(currencyISO);
    }

    /**
     * The match ignores case, so "eur" gives "978". An unknown name is returned unchanged, so
     * "XYZ" gives "XYZ".
     */
    public static String getIsoByName(String name){
        for(Currency currency : Currency.values()){
            if(currency.getCurrencyName().equalsIgnoreCase(name)){
                return currency.getCurrencyIso();
            }
        }
        return name;
    }
}
