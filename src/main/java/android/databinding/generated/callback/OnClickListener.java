package android.databinding.generated.callback;

import android.view.View;

/**
 * Click listener of a data-binding layout: hands each click to its binding with the source id.
 */
public final class OnClickListener implements View.OnClickListener {

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, View view);
    }

    private final Listener listener;
    private final int sourceId;

    public OnClickListener(Listener listener, int sourceId) {
        this.listener = listener;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        // Every click goes to the one listener, and the sourceId tells it which bound click fired.
        listener._internalCallbackOnClick(sourceId, view);
    }
}
