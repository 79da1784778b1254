/*
 * Searches the device list held by Application by name or serial number and lets the user choose
 * one. onCreate copies the device JSON into allDevices once. Each enter click refills
 * matchedDevices and refreshes the adapter, which reads only matchedDevices, so the list stays
 * empty until the first search. Tapping a result stores that device in UserSession, sends a
 * broadcast naming it, and closes the screen.
 */
package cn.veldarel.dyugps2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.Application;

import common.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDevice extends BActivity implements View.OnClickListener {
	private EditText searchInput;
	private ListView resultList;
	/**
	 * Data for both the adapter and the item click handler. It is cleared and refilled in place,
	 * so positions in the list always index this list.
	 */
	List<Device> matchedDevices = new ArrayList<Device>();
	private List<Device> allDevices;
	private DeviceAdapter adapter;

	@Override
	public void onClick(View v) {
		String keyword;
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.enter:
			// The keyword is trimmed, and an empty keyword is ignored, leaving the earlier results
			// on screen.
			keyword = searchInput.getText().toString().trim();
			if (!TextUtils.isEmpty(keyword)) {
				filterDevices(keyword);
			}
			break;
		}
	}

	/**
	 * Rebuilds allDevices from Application.getDeviceArray(). A null array leaves the list empty. A
	 * JSONException ends the loop, keeping the devices already added.
	 */
	private void loadDevices() {
		try {
			allDevices = new ArrayList<Device>();

			JSONObject item;
			Device device;

			if (Application.getDeviceArray() != null) {
				for (int i = 0; i < Application.getDeviceArray().length(); i++) {
					item = Application.getDeviceArray().getJSONObject(i);
					device = new Device();
					device.id = item.getInt("id");
					device.sn = item.getString("sn");
					device.sendCommand = item.getString("sendCommand");
					device.name = item.getString("name");
					device.status = item.getString("status");
					allDevices.add(device);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void filterDevices(String term) {
		// Matching is a case-insensitive substring test on name or sn, so the term "ab" matches a
		// name "CAB-1".
		term = term.toLowerCase();
		matchedDevices.clear();
		for (int i = 0; i < allDevices.size(); i++) {
			if (allDevices.get(i).name.toLowerCase().contains(term)
					|| allDevices.get(i).sn.toLowerCase().contains(term)) {
				matchedDevices.add(allDevices.get(i));
			}
		}
		// With no matches, a toast appears, and the refresh below still empties the visible list.
		if (matchedDevices.size() <= 0) {
			Toast.makeText(this, R.string.not_exist, 2000).show();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2_search_device);

		findViewById(R.id.enter).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		searchInput = (EditText) findViewById(R.id.term);
		resultList = (ListView) findViewById(R.id.search_list);

		loadDevices();
		adapter = new DeviceAdapter(this);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Saves the chosen device's id, name and sendCommand in the session before
				// announcing it.
				UserSession.getInstance(SearchDevice.this).setDeviceId(
						matchedDevices.get(position).id);
				UserSession.getInstance(SearchDevice.this).setDeviceName(
						matchedDevices.get(position).name);
				UserSession.getInstance(SearchDevice.this).setSendCommand(
						matchedDevices.get(position).sendCommand);
				
				// 广播所选设备
				Intent intent = new Intent();
				// The action is the package name plus ".device", so receivers must register that
				// exact string. The extras are the device id and fromSearch set to true.
				intent.setAction(getPackageName() + ".device");
				intent.putExtra("deviceId", matchedDevices.get(position).id);
				intent.putExtra("fromSearch", true);
				SearchDevice.this.sendBroadcast(intent);
				
				finish();
			}

		});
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
	 * Values copied from one device JSON object. status is parsed for display in DeviceAdapter.
	 */
	class Device {
		int id;
		String sn;
		String sendCommand;
		String name;
		String status;
	}

	private class DeviceAdapter extends BaseAdapter {
		private Context context;

		public DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return matchedDevices.size();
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
			// A new row is inflated on every call; convertView is not reused here.
			ItemHolder holder = new ItemHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_device, parent, false);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.device_name);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.device_status);
			holder.nameView.setText(matchedDevices.get(position).name);

			// 处理设备状态信息
			int index = matchedDevices.get(position).status.indexOf("-");
			String detail = "";
			int status;
			if (index >= 0) {
				String[] info = matchedDevices.get(position).status.split("-");
				status = Integer.parseInt(info[0]);
				if (info.length > 1) {
					detail = info[1];
				}
			} else {
				status = Integer.valueOf(matchedDevices.get(position).status);
			}
			switch (status) {
			case 0:
				detail = getResources().getString(R.string.status_stop) + " "
						+ detail;
				break;
			case 1:
				detail = getResources().getString(R.string.status_alarm) + " "
						+ detail;
				break;
			case 2:
				detail = getResources().getString(R.string.status_offline)
						+ " " + detail;
				break;
			case 3:
				detail = getResources().getString(R.string.status_driving)
						+ " " + detail;
				break;
			case 4:
				detail = getResources().getString(R.string.status_no_signal)
						+ " " + detail;
				break;
			}
			holder.statusView.setText(detail);

			return convertView;
		}
	}

	class ItemHolder {
		TextView nameView;
		TextView statusView;
	}
}
