/*
 * Shows the report entries that Report passes in as a list, with one row layout for the summary
 * report and another for the stop report. onCreate reads the "TF" flag, takes the "reports" array
 * out of the raw reply string, and attaches one of two adapters. Both adapters count and fill
 * their rows straight from that one shared array. A JSONException while filling a row is printed,
 * and the row is returned with only the fields set before the failure.
 */
package cn.veldarel.dyugps2.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportView extends BActivity implements View.OnClickListener {
	private ListView listView;
	private TextView titleView;
	/**
	 * Shared by both adapters. It is assigned before either adapter is created, so getCount never
	 * runs before it is set.
	 */
	JSONArray reports;
	/**
	 * True for the stop report, which uses DetailAdapter; false for the summary report, which uses
	 * SummaryAdapter.
	 */
	private boolean detailed;
	private SummaryAdapter summaryAdapter;
	private DetailAdapter detailAdapter;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	/* 应用程序生命周期 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.a2_report_view);
		findViewById(R.id.back).setOnClickListener(this);

		// A missing TF extra defaults to false, giving the summary list.
		detailed = this.getIntent().getBooleanExtra("TF", false);
		try {
			String rs = this.getIntent().getStringExtra("reports");
			// The extra holds the whole server response, and only its "reports" array is kept. A
			// parse failure closes the screen with an error.
			reports = new JSONObject(rs).getJSONArray("reports");
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.get_report_error, Toast.LENGTH_LONG).show();
			finish();
			// Returning here stops the list setup from running with reports still null.
			return;
		}
		listView = (ListView) findViewById(R.id.list);
		titleView = (TextView) findViewById(R.id.report_title);
		// Both adapters are built, but only the one picked by detailed is attached.
		summaryAdapter = new SummaryAdapter(this);
		detailAdapter = new DetailAdapter(this);
		if (detailed) {
			titleView.setText(R.string.text_stop_report);
			listView.setAdapter(detailAdapter);
		} else {
			titleView.setText(R.string.text_report);
			listView.setAdapter(summaryAdapter);
		}
		listView.setCacheColorHint(Color.TRANSPARENT); // 解决ListView拖动产生的黑色背景
		listView.setTextFilterEnabled(true);
	}

	/* 事件响应 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One row per element of reports, showing the device name, distance, warning, stop and
	 * speed-limit counts, and creation date. getItem and getItemId simply return the position.
	 */
	private class SummaryAdapter extends BaseAdapter {
		private Context context;

		public SummaryAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return reports.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SummaryHolder holder = null;
			// Inflates and looks up the row views only for a new row, caching them in the tag. A
			// recycled row reuses the cached TextViews and has every field overwritten below.
			if (convertView == null) {
				holder = new SummaryHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.report_item, parent, false);
				holder.name = (TextView) convertView
						.findViewById(R.id.device_name);
				holder.distance = (TextView) convertView
						.findViewById(R.id.distance);
				holder.warnCount = (TextView) convertView
						.findViewById(R.id.warn_count);
				holder.stopCount = (TextView) convertView
						.findViewById(R.id.stop_count);
				holder.speedLimitCount = (TextView) convertView
						.findViewById(R.id.speed_limit_count);
				holder.createDate = (TextView) convertView
						.findViewById(R.id.created_date);
				convertView.setTag(holder);
			} else {
				holder = (SummaryHolder) convertView.getTag();
			}

			JSONObject report;
			try {
				report = reports.getJSONObject(position);
				holder.name.setText(report.getString("name"));
				// An empty distance shows "0.0 km"; any other value gets " km" appended, so "12.5"
				// shows as "12.5 km".
				if (!TextUtils.isEmpty(report.getString("distance"))) {
					holder.distance.setText(report.getString("distance")
							+ " km");
				} else {
					holder.distance.setText("0.0 km");
				}
				holder.warnCount.setText(report.getString("warnCount"));
				holder.stopCount.setText(report.getString("stopCount"));
				holder.speedLimitCount.setText(report
						.getString("speedLimitCount"));
				holder.createDate.setText(report.getString("createDate"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * One row per stop in reports, showing the start and end times, the duration, and either the
	 * address or the coordinates.
	 */
	private class DetailAdapter extends BaseAdapter {
		private Context context;

		public DetailAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return reports.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DetailHolder holder = null;
			if (convertView == null) {
				holder = new DetailHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.stop_report_item, parent, false);
				holder.startTime = (TextView) convertView
						.findViewById(R.id.start_time);
				holder.endTime = (TextView) convertView
						.findViewById(R.id.end_time);
				holder.duration = (TextView) convertView
						.findViewById(R.id.duration);
				holder.address = (TextView) convertView
						.findViewById(R.id.address);
				convertView.setTag(holder);
			} else {
				holder = (DetailHolder) convertView.getTag();
			}

			JSONObject report;
			try {
				report = reports.getJSONObject(position);
				holder.startTime.setText(report.getString("startTime"));
				holder.endTime.setText(report.getString("endTime"));

				// 求时长
				int totalMinutes = Integer.parseInt(report
						.getString("timediffMinute"));
				// Splits minutes into days, hours and minutes. For 1570: days = 1570/1440 = 1,
				// hours = 130/60 = 2, minutes = 130-120 = 10, giving 1 day 2 hours 10 minutes.
				// Hours are shown whenever days are, so 1445 gives 1 day 0 hours 5 minutes, while
				// 45 gives only 45 minutes. Minutes are always shown.
				int dDays = totalMinutes / (24 * 60);
				int dHours = (totalMinutes - dDays * 24 * 60) / 60;
				int dMinutes = (totalMinutes - dDays * 24 * 60 - dHours * 60);
				holder.duration.setText((dDays > 0 ? dDays
						+ getResources().getString(R.string.unit_day) : "")
						+ (dHours > 0 || dDays > 0 ? dHours
								+ getResources().getString(R.string.unit_hour)
								: "")
						+ dMinutes
						+ getResources()
								.getString(R.string.unit_minute));
				// An empty address falls back to labelled longitude and latitude, separated by two
				// spaces.
				if (report.getString("address").length() > 0) {
					holder.address.setText(report.getString("address"));
				} else {
					holder.address
							.setText(getResources().getString(
									R.string.coord_lng)
									+ ":"
									+ report.getString("longitude")
									+ "  "
									+ getResources().getString(
											R.string.coord_lat)
									+ ":"
									+ report.getString("latitude"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Cached row views for SummaryAdapter, stored in the row's tag.
	 */
	class SummaryHolder {
		TextView name;
		TextView distance;
		TextView warnCount;
		TextView stopCount;
		TextView speedLimitCount;
		TextView createDate;
	}

	/**
	 * Cached row views for DetailAdapter, stored in the row's tag.
	 */
	class DetailHolder {
		TextView startTime;
		TextView endTime;
		TextView duration;
		TextView address;
	}
}
