/*
 * Builds chat-style rows for a list of voice messages entirely in code and plays a message's path
 * through a single MediaPlayer when its bubble is tapped. getView creates a vertical row (centred
 * time label, then bubble) once per recycled view, keeps both views in a ViewHolder tag, and on
 * every call rebinds text, colour, side and both click handlers for the current item. play calls
 * stop before creating a player, so the player field holds at most one player at a time. stop is
 * public so the owning screen can free the player when it closes.
 */
package voice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.veldarel.dyugps2.R;

import java.util.List;

/**
 * Rows of voice messages: the time, then a bubble with the length, on the left for voices from the
 * device and on the right for voices sent from the app. Tapping a bubble plays the voice's Path.
 */
public class VoiceAdapter extends BaseAdapter {

    private Context context;
    private List<VoiceItem> list;
    /**
     * The player of the voice now playing, or null; replaced on each tap and released by stop.
     */
    private MediaPlayer player;

    public VoiceAdapter(Context context, List<VoiceItem> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so a row's id changes when rows before it are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // The views are built only for a new row; later calls just rebind, so anything that
        // depends on the item must be set below this branch.
        if (convertView == null) {
            holder = new ViewHolder();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            // 8 dp at the sides and 4 dp above and below; at density 2.0 that is 16 px and 8 px.
            int pad = dp(8);
            row.setPadding(pad, pad / 2, pad, pad / 2);

            holder.time = new TextView(context);
            holder.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.time.setTextColor(Color.GRAY);
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            timeParams.gravity = Gravity.CENTER_HORIZONTAL;
            row.addView(holder.time, timeParams);

            holder.bubble = new TextView(context);
            holder.bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.bubble.setTextColor(Color.BLACK);
            holder.bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
            holder.bubble.setMinWidth(dp(80));
            row.addView(holder.bubble, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            convertView = row;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final VoiceItem item = list.get(position);
        holder.time.setText(item.getCreateTime());
        // The length is shown exactly as the server sent it: "60" gives the play sign, a space, 60
        // and the seconds unit.
        holder.bubble.setText("\u25B6 " + item.getLength() + context.getString(R.string.str_second));

        // A fresh background on every bind, because a recycled row may have shown a message from
        // the other side in the other colour.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        // These are the LinearLayout params given to the bubble when the row was built, so the
        // cast holds; in a vertical row, gravity moves the bubble left or right.
        LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams) holder.bubble.getLayoutParams();
        if (item.isFromDevice()) {
            background.setColor(0xFFE0E0E0);
            bubbleParams.gravity = Gravity.LEFT;
        } else {
            background.setColor(0xFF9EEA6A);
            bubbleParams.gravity = Gravity.RIGHT;
        }
        holder.bubble.setBackground(background);
        // Setting the params again requests a new layout, so a recycled row picks up the changed
        // side.
        holder.bubble.setLayoutParams(bubbleParams);

        // The listener captures this bind's item; replacing it on each bind stops a recycled
        // bubble from playing the previous item's path.
        holder.bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(item.getPath());
            }
        });

        // The bubble takes the touch, so a long press on it is handed to the list's own listener.
        final View row = convertView;
        holder.bubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (parent instanceof AdapterView) {
                    AdapterView<?> listView = (AdapterView<?>) parent;
                    AdapterView.OnItemLongClickListener listener = listView.getOnItemLongClickListener();
                    // The position is looked up from the row at press time rather than captured at
                    // bind, so it stays correct after rows shift; INVALID_POSITION means the row
                    // is no longer in the list.
                    int pos = listView.getPositionForView(row);
                    if (listener != null && pos != AdapterView.INVALID_POSITION) {
                        return listener.onItemLongClick(listView, row, pos, listView.getItemIdAtPosition(pos));
                    }
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        return convertView;
    }

    private void play(String path) {
        // Releasing the current player first means tapping a second bubble cuts off the first
        // voice.
        stop();
        player = new MediaPlayer();
        try {
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The check stops a callback from an older player from releasing the one now
                    // playing.
                    if (mp == player) {
                        stop();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mp == player) {
                        stop();
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            // setDataSource can throw for a bad path; the catch below then releases the
            // half-set-up player.
            player.setDataSource(path);
            // Preparation runs in the background; playback starts only in onPrepared above.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Ends any playback and frees the player.
     */
    public void stop() {
        if (player != null) {
            // release() is allowed in every state and ends playback.
            player.release();
            player = null;
        }
    }

    /**
     * Converts density-independent pixels to whole screen pixels for the current display,
     * truncating any fraction.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    private static class ViewHolder {
        TextView time;
        TextView bubble;
    }
}
