// Stand-in for currency-picker-android's CurrencyPicker (JitPack only, not served): a dialog
// listing java.util.Currency by code, without flags (flagDrawableResID is 0).
package com.mynameismidori.currencypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;

public class CurrencyPicker extends DialogFragment {

    private CurrencyPickerListener listener;

    public static CurrencyPicker newInstance(String dialogTitle) {
        CurrencyPicker picker = new CurrencyPicker();
        Bundle args = new Bundle();
        args.putString("dialogTitle", dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CurrencyPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Lists every currency the JVM knows, sorted by code; the library's picker instead shows
        // its own currency list with flags and a search field.
        final List<Currency> currencies = new ArrayList<>(Currency.getAvailableCurrencies());
        Collections.sort(currencies, new Comparator<Currency>() {
            @Override
            public int compare(Currency a, Currency b) {
                return a.getCurrencyCode().compareTo(b.getCurrencyCode());
            }
        });
        String[] labels = new String[currencies.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = currencies.get(i).getCurrencyCode() + " - " + currencies.get(i).getDisplayName();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments() != null ? getArguments().getString("dialogTitle") : null)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Currency currency = currencies.get(which);
                        if (listener != null) {
                            listener.onSelectCurrency(currency.getDisplayName(), currency.getCurrencyCode(),
                                    currency.getSymbol(), 0);
                        }
                    }
                }).create();
    }
}
