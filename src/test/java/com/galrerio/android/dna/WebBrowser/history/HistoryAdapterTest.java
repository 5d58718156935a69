package com.galrerio.android.dna.WebBrowser.history;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;


import com.galrerio.android.dna.AppTestCase;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.util.FormatUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryAdapterTest extends AppTestCase {

    private static String header(HistoryAdapter adapter, int position) {
        HistoryAdapter.HistoryViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, position);
        TextView separator = (TextView) holder.itemView.findViewById(R.id.separator);
        return separator.getVisibility() == View.VISIBLE ? separator.getText().toString() : null;
    }

    private static HistoryEntry visit(int id, String day) {
        return new HistoryEntry(id, "https://site.example/" + id, null, "Page " + id, FormatUtils.parseShortDate(day), day + " 10:00:00");
    }

    @Test
    public void aDayHeaderStartsTheListAndEachOlderDay() {
        HistoryAdapter adapter = new HistoryAdapter(null, new ArrayList<>(Arrays.asList(
                visit(3, "03 May 2026"), visit(2, "03 May 2026"), visit(1, "02 May 2026"), visit(0, "not a date"))));
        assertEquals("03 May 2026", header(adapter, 0));
        assertEquals(null, header(adapter, 1));
        assertEquals("02 May 2026", header(adapter, 2));
        assertEquals(null, header(adapter, 3));
    }
}
