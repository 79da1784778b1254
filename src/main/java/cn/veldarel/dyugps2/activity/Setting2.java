/*
 * Shows the power-saving menu on the same layout as Setting, built from helper.getMenuItemIds()
 * for the session's device. The list is read once into settingItems, which both the adapter and
 * the click handler index. Every row click goes to helper.onItemClicked with that row's id, and
 * the record button opens SettingRecord.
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

import java.util.List;

public class Setting2 extends BActivity {
	private ListView listView;
	private SettingAdapter adapter;
	/**
	 * Read once in onCreate, so row positions and click positions refer to the same ids.
	 */
	private List<Integer> settingItems;

	private DeviceSettingsHelper helper;

	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses Setting's layout; only the title text is changed below.
		setContentView(R.layout.a2_setting);
		
		helper = DeviceSettingsHelper.getInstance(this, UserSession
				.getInstance(this).getDeviceId());
		
		titleView = (TextView) this.findViewById(R.id.title);
		titleView.setText(R.string.text_power_saveing);
		settingItems = helper.getMenuItemIds();
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Setting2.this.finish();
			}
		});

		findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Setting2.this, SettingRecord.class);
				Setting2.this.startActivity(intent);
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
				// Every id goes to the helper; none are handled here.
				helper.onItemClicked(Setting2.this, settingItems.get(position));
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
			return settingItems.size();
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
		 * Reuses convertView when there is one, then sets the icon from helper.getIconResource and
		 * the title from the item id as a string resource.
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
					.getIconResource(settingItems.get(position)));
			((TextView) (loutView.findViewById(R.id.item_title)))
					.setText(settingItems.get(position).intValue());
			return loutView;
		}
	}
}
