/*
 * Shows the command records stored for the session's device as a list that grows page by page.
 * requestRecords asks the server for page pageNo with 30 records per page, and onResponse appends
 * the reply to records, which CommandAdapter reads directly. The loading flag, pageNo and
 * pageCount are shared by the scroll listener, the refresh button and the reply handler. Reaching
 * the bottom of the list while idle loads the next page. Refresh empties the list and starts again
 * at page 1. requestNo lets only the newest request's reply through.
 */
package cn.veldarel.dyugps2.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.ServerRequest;
import common.UserSession;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecord extends BActivity implements ServerRequest.ResponseListener {

	/**
	 * Holds one JSONObject per record, in server order; the adapter reads this list on every
	 * getView, so any change must be followed by notifyDataSetChanged.
	 */
	private ListView listView;
	private CommandAdapter adapter;
	private List<JSONObject> records;

	/**
	 * 1-based page last requested; it is raised before a request and lowered again when the server
	 * refuses it.
	 */
	private int pageNo = 1;
	/**
	 * Number of pages the server reports; it stays 0 until the first successful reply, which
	 * blocks scroll loading until then.
	 */
	private int pageCount;
	/**
	 * Position just past the last row on screen, written by onScroll and read when scrolling
	 * stops.
	 */
	private int lastVisible;

	/**
	 * Counter bumped for each request; a reply is passed on only if its captured number still
	 * equals this value.
	 */
	private int requestNo;

	/**
	 * Sets loading first so the scroll listener cannot start a second request while this one is
	 * pending. PageCount must stay equal to the 30 used to compute pageCount. A reply to a request
	 * that a refresh has since replaced is dropped.
	 */
	private void requestRecords() {
		loading = true;
		// Captured as final so the anonymous listener below can compare it with requestNo when the
		// reply arrives.
		final int thisRequest = ++requestNo;
		ServerRequest request = new ServerRequest(this, 0, true, "GetCommandList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", UserSession.getInstance(this).getDeviceId());
		params.put("PageNo", pageNo);
		params.put("PageCount", 30);
		params.put("TimeZones", UserSession.getInstance(this).getTimeZone());
		params.put("Language", Locale.getDefault().toString());
		request.setListener(new ServerRequest.ResponseListener() {
			public void onResponse(String method, int requestId, String results) {
				if (thisRequest == requestNo) {
					SettingRecord.this.onResponse(method, requestId, results);
				}
			}
		});
		request.send(params);
	}

	@Override
	public void onResponse(String method, int requestId, String results) {
		// Cleared before requestId is checked.
		loading = false;
		if (requestId == 0) {
			try {
				JSONObject json = new JSONObject(results);
				int state = json.getInt("state");
				if (state == 0) {
					JSONArray commandArr = json.getJSONArray("commandArr");
					// Rounds the total up to whole pages of 30: resSize 61 gives (61+29)/30 = 3,
					// resSize 60 gives 89/30 = 2, and resSize 0 gives 0, so no further page is
					// ever requested.
					pageCount = (json.getInt("resSize") + 29) / 30;

					int len = commandArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject command = commandArr.getJSONObject(i);
						// Records are appended, not replaced, so each page follows the ones
						// already shown.
						records.add(command);
					}
					adapter.notifyDataSetChanged();
				}
				else if (state == 2002) {
					pageNo--; // the refused page is asked for again by the next scroll
					Toast.makeText(this, R.string.txtAuthority, Toast.LENGTH_LONG).show();
				}
				else {
					// As with state 2002, the page number is rolled back so the same page is
					// requested on the next scroll.
					pageNo--;
					Toast.makeText(this, R.string.txtReadDataFailedPrompt, Toast.LENGTH_LONG).show();
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.txtReadDataFailedPrompt, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_record);
		records = new LinkedList<JSONObject>();

		listView = (ListView) findViewById(R.id.listView);
		adapter = new CommandAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With 30 rows, firstVisibleItem 22 and visibleItemCount 8 give 30, which matches
				// getCount once the last row is fully in view.
				lastVisible = firstVisibleItem + visibleItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Checks only when scrolling stops, so a single fling triggers at most one
				// request.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (lastVisible == adapter.getCount()) {
						// Needs another page to exist and no request pending; otherwise the scroll
						// is ignored.
						if (pageNo < pageCount && !loading) {
							pageNo++;
							requestRecords();
						}
					}
				}
			}
		});

		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the list and resetting pageNo before the request means the reply fills
				// an empty list from page 1; requestRecords also bumps requestNo, so a reply still
				// pending from before is dropped.
				records.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				requestRecords();
			}
		});

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		requestRecords();
	}

	/**
	 * Declared here but shared by requestRecords, onResponse and the scroll listener.
	 */
	private boolean loading = false;

	private class CommandAdapter extends BaseAdapter {
		private Context context;

		public CommandAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return records.size();
		}

		/**
		 * Returns the position itself rather than the record; rows read records directly by
		 * position.
		 */
		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2) {
			RelativeLayout row;
			if (null == arg1) {
				// Inflates with attachToRoot false because the ListView adds the row itself;
				// recycled rows are reused as they are.
				row = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.setting_record_item, arg2, false);
			} else {
				row = (RelativeLayout) arg1;
			}

			TextView commandName = (TextView) row.findViewById(R.id.commandName);
			TextView status = (TextView) row.findViewById(R.id.status);
			TextView sendTime = (TextView) row.findViewById(R.id.sendTime);
			TextView responseTime = (TextView) row.findViewById(R.id.responseTime);
			TextView responseText = (TextView) row.findViewById(R.id.responseText);

			try {
				commandName.setText(records.get(arg0).getString("commandName"));
				sendTime.setText(getResources().getString(R.string.txtSendTime) + ":" + records.get(arg0).getString("sendDate"));
				// An empty responseDate means no reply yet, so the line is blanked rather than
				// showing the label alone.
				if (records.get(arg0).getString("responseDate").length() > 0) {
					responseTime.setText(getResources().getString(R.string.txtResponseTime) + ":" + records.get(arg0).getString("responseDate"));
				}
				else {
					responseTime.setText("");
				}
				// isResponse takes precedence over isSend, so a record flagged as both shows as
				// done.
				if (records.get(arg0).getInt("isResponse") == 1) {
					status.setText(R.string.opreate_already_done);
				}
				else if (records.get(arg0).getInt("isSend") == 1) {
					status.setText(R.string.opreate_already_send);
				}
				else {
					status.setText(R.string.opreate_not_send);
				}
				// The response text view is hidden when the text is empty, so rows without a reply
				// stay compact.
				if (records.get(arg0).getString("responseText").length() > 0) {
					responseText.setVisibility(View.VISIBLE);
					responseText.setText(records.get(arg0).getString("responseText"));
				}
				else {
					responseText.setVisibility(View.GONE);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			return row;
		}
	}
}
