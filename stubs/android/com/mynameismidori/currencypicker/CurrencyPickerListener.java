// Stand-in for currency-picker-android's CurrencyPickerListener (JitPack only, not served).
package com.mynameismidori.currencypicker;

public interface CurrencyPickerListener {

    void onSelectCurrency(String name, String code, String symbol, int flagDrawableResID);
}
