/*
 * Stand-in for preference-v7's PreferenceViewHolder, which no registry serves: it wraps the view
 * that the platform's preference bound and finds its children.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
