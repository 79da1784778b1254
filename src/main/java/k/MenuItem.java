package k;

import android.view.View;

/**
 * One cell of the Home menu grid; an empty cell has text 0.
 */
public class MenuItem {
	/** Drawable id. */
	public int icon;
	/** String id. */
	public int text;
	public View.OnClickListener listener;
}
