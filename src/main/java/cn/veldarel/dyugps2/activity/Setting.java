/*
 * Lists the settings entries that DeviceSettingsHelper gives for the session's current device.
 * Each entry is a string resource id that serves as both the row title and the key for the click.
 * The info and resettings ids open DeviceInfo and Password, and every other id is handed back to
 * helper.onItemClicked. The record button opens SettingRecord. The adapter and the click handler
 * both call helper.getItemIds() on every use, so a position maps to the same id only while that
 * list stays the same.
 */
package cn.veldarel.dyugps2.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.veldarel.dyugps2.R;

import common.UserSession;

import app.devicesettings.DeviceSettingsHelper;

public class Setting extends BActivity {
	private ListView listView;
	private SettingAdapter adapter;

	/**
	 * Fetched once in onCreate for the device id held in UserSession at that moment.
	 */
	private DeviceSettingsHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.a2_setting);

		helper = DeviceSettingsHelper.getInstance(this, UserSession
				.getInstance(this).getDeviceId());

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Setting.this.finish();
			}
		});
		findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Setting.this, SettingRecord.class);
				Setting.this.startActivity(intent);
			}
		});

		listView = (ListView) findViewById(R.id.list);
		adapter = new SettingAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT); // 解决ListView拖动产生的黑色背景
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list element is an Integer and the resource id is an int, so equals boxes it
				// and compares values.
				if (helper.getItemIds().get(position)
						.equals(R.string.text_info)) {
					Intent intent = new Intent();
					intent.setClass(Setting.this, DeviceInfo.class);
					Setting.this.startActivity(intent);
				} else if (helper.getItemIds().get(position)
						.equals(R.string.text_resettings)) {
					Intent intent2 = new Intent();
					intent2.setClass(Setting.this, Password.class);
					Setting.this.startActivity(intent2);
				} else {
					// All items except these two are handled by the helper, given this activity
					// and the item's id.
					helper.onItemClicked(Setting.this, helper.getItemIds()
							.get(position));
				}

			}
		});

	}

	private class SettingAdapter extends BaseAdapter {
		private Context context;

		public SettingAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return helper.getItemIds().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when there is one. The icon comes from helper.getIconResource, and
		 * setText(int) shows the id as a string resource.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout loutView = null;
			if (convertView == null) {
				loutView = (RelativeLayout) LayoutInflater.from(context)
						.inflate(R.layout.setting_button, parent, false);
			} else {
				loutView = (RelativeLayout) convertView;
			}
			((ImageView) (loutView.findViewById(R.id.icon))).setImageResource(helper
					.getIconResource(helper.getItemIds().get(position)));
			((TextView) (loutView.findViewById(R.id.item_title)))
					.setText(helper.getItemIds().get(position).intValue());
			return loutView;
		}
	}
}
