package com.bririra.werewolfmafia;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows a list of texts, one row of the given layout each.
 */
public class CustomListAdapter extends ArrayAdapter<String> {

    public CustomListAdapter(Context context, int layout, List<String> items) {
        super(context, layout, items);
    }
}
