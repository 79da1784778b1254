package cn.veldarel.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import cn.veldarel.dyugps2.R;

/**
 * A ListView with one header row. Pulling down while the header is the first visible row calls
 * OnRefreshListener.onRefresh once; onRefreshComplete() allows the next pull. Because of the
 * header, list positions are one more than adapter positions.
 */
public class MListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private TextView headerView;
    private OnRefreshListener refreshListener;
    private boolean refreshing = false;
    private boolean tracking = false;
    private float startY;
    private int pullDistance;

    public MListView(Context context) {
        super(context);
        init(context);
    }

    public MListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        pullDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        int pad = pullDistance / 4;
        headerView.setPadding(pad, pad, pad, pad);
        headerView.setText(R.string.mlistview_pull);
        // Not selectable: a click or long press on the header gives no item.
        addHeaderView(headerView, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Ends the refreshing state started by a pull.
     */
    public void onRefreshComplete() {
        refreshing = false;
        headerView.setText(R.string.mlistview_pull);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tracking = getFirstVisiblePosition() == 0;
                startY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // The pull is measured from where the header first became the top row.
                if (!tracking && getFirstVisiblePosition() == 0) {
                    tracking = true;
                    startY = ev.getY();
                }
                if (tracking && !refreshing && getFirstVisiblePosition() == 0
                        && ev.getY() - startY > pullDistance) {
                    refreshing = true;
                    headerView.setText(R.string.str_loading);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
