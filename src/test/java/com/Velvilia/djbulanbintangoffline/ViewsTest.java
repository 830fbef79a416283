package com.Velvilia.djbulanbintangoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void checkboxPreferenceTitleWrapsOverSeveralLines() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line");
        View view = preference.getView(null, new FrameLayout(activity));
        TextView title = view.findViewById(android.R.id.title);
        assertEquals("A title long enough to need a second line", title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void recyclerViewDetachedFromItsWindowReleasesItsAdapter() {
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        activity.setContentView(recyclerView);
        assertNotNull(recyclerView.getAdapter());
        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        assertNull(recyclerView.getAdapter());
    }
}
