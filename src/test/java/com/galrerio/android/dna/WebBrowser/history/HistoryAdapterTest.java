package com.galrerio.android.dna.WebBrowser.history;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrerio.android.dna.AppTestCase;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.util.FormatUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryAdapterTest extends AppTestCase {

    /**
     * Builds a fresh holder for each call, so no state carries over from an earlier bind. Returns
     * the separator's text only when it is visible; null means the row has no day header above it.
     */
    private static String header(HistoryAdapter adapter, int position) {
        HistoryAdapter.HistoryViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, position);
        TextView separator = holder.itemView.findViewById(R.id.separator);
        return separator.getVisibility() == View.VISIBLE ? separator.getText().toString() : null;
    }

    private static HistoryEntry visit(int id, String day) {
        return new HistoryEntry(id, "https://site.example/" + id, null, "Page " + id, FormatUtils.parseShortDate(day), day + " 10:00:00");
    }

    @Test
    public void aDayHeaderStartsTheListAndEachOlderDay() {
        // Rows run newest first. A row whose day does not parse gets no header, and the valid day
        // after it still gets one.
        HistoryAdapter adapter = new HistoryAdapter(null, new ArrayList<>(Arrays.asList(
                visit(3, "03 May 2026"), visit(2, "03 May 2026"), visit(1, "02 May 2026"), visit(0, "not a date"), visit(4, "01 May 2026"))));
        assertEquals("03 May 2026", header(adapter, 0));
        assertEquals(null, header(adapter, 1));
        assertEquals("02 May 2026", header(adapter, 2));
        assertEquals(null, header(adapter, 3));
        assertEquals("01 May 2026", header(adapter, 4));
    }

    @Test
    public void aDeletedRowIsRemovedOnceAndTheHeadersFollowTheRowsThatMoveUp() {
        List<Integer> deleted = new ArrayList<>();
        HistoryAdapter adapter = new HistoryAdapter(new HistoryAdapter.HistoryActionListener() {
            @Override
            public void onEntryOpened(HistoryEntry entry) {
            }

            @Override
            public void onEntryDeleted(int id) {
                deleted.add(id);
            }
        }, new ArrayList<>(Arrays.asList(visit(3, "03 May 2026"), visit(2, "03 May 2026"), visit(1, "02 May 2026"))));
        // Measuring and laying out the list creates the row views; without that getChildAt(0)
        // returns null.
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);

        View delete = list.getChildAt(0).findViewById(R.id.history_delete);
        // The second click on the same view must neither report the row again nor delete the row
        // that moved into its place.
        delete.performClick();
        delete.performClick();
        assertEquals(Arrays.asList(3), deleted);
        assertEquals(2, adapter.getItemCount());
        // Headers are worked out again after removal. The 02 May row moves up to position 1 and
        // now shows its header.
        assertEquals("03 May 2026", header(adapter, 0));
        assertEquals("02 May 2026", header(adapter, 1));
    }
}
