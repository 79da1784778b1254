/*
 * Builds a horizontal row in code: a single-line field that takes the spare width, followed by a
 * tappable text button. Each tap on the button toggles a popup that holds a new ListView, built
 * from the adapter last passed to setAdapter. The DropListener receives that ListView before the
 * popup is created. A tapped row writes its item's toString() into the field and closes the popup.
 */
package cn.veldarel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text field with a drop-down button. The button first calls the DropListener, then shows the
 * adapter's rows under the field; a tapped row puts its item's text into the field. The shown list
 * observes the adapter, so rows added after an asynchronous reply appear while it is open.
 * Children: 0 = the EditText, 1 = the drop button.
 */
public class DropEditText extends LinearLayout {

    public interface DropListener {
        void onDropDown(View dropDownView);
    }

    private EditText editText;
    private TextView dropButton;
    private ListAdapter adapter;
    private DropListener dropListener;
    private PopupWindow popup;

    public DropEditText(Context context) {
        super(context);
        init(context, null);
    }

    public DropEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DropEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Every constructor runs this. An instance created from code passes null attrs, so the hint
     * lookup is skipped.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        editText = new EditText(context);
        editText.setSingleLine(true);
        if (attrs != null) {
            // The layout's android:hint goes to the inner field.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.hint });
            // Only one attribute is requested, so index 0 is the hint. It is null when the layout
            // sets none, and then the field keeps no hint.
            CharSequence hint = a.getText(0);
            a.recycle();
            if (hint != null) {
                editText.setHint(hint);
            }
        }
        // A width of 0 with weight 1 lets the field fill whatever width the button leaves over.
        addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        dropButton = new TextView(context);
        dropButton.setText("\u25BC");
        dropButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        dropButton.setTextColor(Color.DKGRAY);
        dropButton.setGravity(Gravity.CENTER);
        // The value is in dp and becomes pixels, so at density 2 the button gets 20 px of padding
        // on each side, which enlarges its tap area.
        int pad = dp(10);
        dropButton.setPadding(pad, pad, pad, pad);
        dropButton.setClickable(true);
        dropButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
        addView(dropButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    /**
     * The adapter is only stored here. It is attached to the next ListView that is built, so a
     * list that is already open keeps the one it was given.
     */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnDropDownListener(DropListener listener) {
        this.dropListener = listener;
    }

    private void showDropDown() {
        // A tap while the popup is showing only closes it, which makes the button a toggle.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            return;
        }
        ListView listView = new ListView(getContext());
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the list's own adapter at tap time. A null item leaves the
                // text unchanged, but the popup still closes.
                Object item = parent.getAdapter().getItem(position);
                if (item != null) {
                    editText.setText(item.toString());
                    // Puts the caret at the end of the inserted text.
                    editText.setSelection(editText.length());
                }
                popup.dismiss();
            }
        });

        if (dropListener != null) {
            dropListener.onDropDown(listView);
        }

        // Before the first layout getWidth() is 0, so the popup falls back to sizing itself to its
        // content.
        int width = getWidth() > 0 ? getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
        popup = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the list close it.
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(this);
    }

    private int dp(int value) {
        // The cast truncates, so 10 dp at density 1.5 gives 15 px, and 1 dp at density 1.5 gives 1
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
