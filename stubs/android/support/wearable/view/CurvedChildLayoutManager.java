// Stand-in for the wearable support library's android.support.wearable.view.CurvedChildLayoutManager,
// which is not served: a vertical LinearLayoutManager that moves each child sideways so the
// children follow a circle, the one at the centre of the list being the leftmost.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CurvedChildLayoutManager extends LinearLayoutManager {

    public CurvedChildLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        layoutChildren();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        layoutChildren();
        return scrolled;
    }

    /**
     * The circle has the list's half height as radius: a child at vertical distance d from the
     * centre is moved right by R - sqrt(R^2 - d^2), so one at the top or bottom edge by R.
     */
    private void layoutChildren() {
        float radius = getHeight() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float dy = Math.min(Math.abs((child.getTop() + child.getBottom()) / 2f - radius), radius);
            child.setTranslationX(radius - (float) Math.sqrt(radius * radius - dy * dy));
        }
    }
}
