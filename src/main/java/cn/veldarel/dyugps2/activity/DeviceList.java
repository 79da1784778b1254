/*
 * Shows the current user's devices from a list cached on Application, lets the user filter them as
 * all, online or offline, and makes a tapped device the session's current device. loadDevices asks
 * the platform for the whole list, and onResponse stores the reply on Application. It then posts
 * to handler, whose applyFilter rebuilds the filtered devices list and the tab counts that
 * DeviceListAdapter draws. onResume chooses between a fresh load and a re-filter of the cache. A
 * tap copies the device's fields into UserSession and broadcasts the choice.
 */
package cn.veldarel.dyugps2.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.dyugps2.service.Alert;
import cn.veldarel.util.Application;
import cn.veldarel.util.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import common.UserSession;

public class DeviceList extends BActivity implements ServerRequest.ResponseListener {

	/**
	 * Selected tab: 0 all, 1 online, 2 offline; kept so a reload handled by handler re-applies the
	 * same tab.
	 */
	private int filterType = 0;
	private RadioGroup filterGroup;
	private RadioButton allRadio,onlineRadio,offlineRadio;
	private ListView listView;
	/**
	 * Filtered rows in cache order; the adapter and the click listener both index into it, so a
	 * row position stays valid only until the next applyFilter.
	 */
	private List<JSONObject> devices;
	private DeviceListAdapter adapter;
	private ImageButton searchButton;
	/**
	 * User id whose list was last requested; the int default 0 makes the first onResume load.
	 */
	private int loadedUserId;
    ImageButton refreshButton;
	
	/**
	 * Counted over the whole cached array whatever tab is chosen, for the radio labels.
	 */
	int totalCount,onlineCount,offlineCount;

	/**
	 * Created during construction with no Looper argument, so it is bound to the thread that
	 * builds the activity; every message, whatever its what, just re-applies the current filter
	 * there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try{
				super.handleMessage(msg);
				applyFilter(filterType);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Request id 1; PageNo 1 with PageCount 999999 asks for every device of the user in a single
	 * page. The reply arrives in onResponse, and showLoading is passed straight to ServerRequest.
	 */
	private void loadDevices(boolean showLoading) {
		ServerRequest request = new ServerRequest(this, 1,
				showLoading, "GetDeviceList", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", UserSession.getInstance(this).getUserId());
		params.put("PageNo", 1);
		params.put("PageCount", 999999);
		params.put("TypeID", 0);
		params.put("IsAll", true);
		params.put("Language", Locale.getDefault().toString());
		request.setListener(this);
		request.send(params);
	}

	/**
	 * Rebuilds devices from Application's cached array. If there is no cache yet, it requests a
	 * load and leaves the list empty; the reply then reruns this through handler.
	 */
	private void applyFilter(int type) {

		devices.clear();
		onlineCount = offlineCount = 0;
		filterType = type;

		try {
			if (Application.getDeviceArray() != null) {
				totalCount = Application.getDeviceArray().length();
				for (int i = 0; i < Application.getDeviceArray().length(); i++) {
					JSONObject obj = Application.getDeviceArray().getJSONObject(i);

					int deviceStatus = 0;
					// Status is either a plain number or "code-text"; only the part before the
					// first '-' is the code, e.g. "3-abc" gives 3.
					if (obj.getString("status").indexOf("-") >= 0) {
						deviceStatus = Integer.parseInt(obj.getString("status")
								.split("-")[0]);
					} else {
						deviceStatus = obj.getInt("status");
					}
					// Codes 1 and 2 count as online, and every other code, unknown ones included,
					// counts as offline; the same rule drives the filter below and the adapter's
					// colours.
					if (deviceStatus == 1 || deviceStatus == 2) {
						onlineCount++;
					}else{
						offlineCount++;
					}

					// A type other than 0-2 adds no rows, but the counts are still computed.
					switch (type) {
					case 0:
						devices.add(obj);
						break;
					case 1:
						if (deviceStatus == 1 || deviceStatus == 2) {
							devices.add(obj);
						}
						break;
					case 2:
						if (deviceStatus != 1 && deviceStatus != 2) {
							devices.add(obj);
						}
						break;
					}
				}
				// Labels read like the tab name followed by "(12)". They are only updated after
				// the whole loop succeeds; a JSONException part way leaves the rows added so far
				// and the old labels.
				allRadio.setText(getString(R.string.devicelist_tab_all)+"("+String.valueOf(totalCount)+")");
				onlineRadio.setText(getString(R.string.devicelist_tab_online)+"("+String.valueOf(onlineCount)+")");
				offlineRadio.setText(getString(R.string.devicelist_tab_offline)+"("+String.valueOf(offlineCount)+")");
			}else{
				loadDevices(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs in every case, including the empty-cache path, so the list always reflects the
		// cleared or rebuilt rows.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only state 0 replaces the cached array (with the raw reply kept as well) and triggers a
	 * rebuild. requestId is not checked.
	 */
	@Override
	public void onResponse(String action, int requestId, String content) {

		try {
			JSONObject json = new JSONObject(content);
			if (json.getInt("state") == 0) {
				((Application)getApplication()).setDeviceArray(json
						.getJSONArray("arr"),content);
				// The rebuild goes through handler rather than being called here, so applyFilter
				// runs on the handler's thread.
				handler.sendEmptyMessage(0);
			} else {
				Toast.makeText(this, R.string.err_data, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * OK drops the static user list and map, calls Application's exit, and stops the Alert service
	 * unless the session says to keep it. Cancel only closes the dialog.
	 */
	protected void showExitDialog(){
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.message_exit);
		alertDialog.setTitle(R.string.dialog_title_confirm);
		alertDialog.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// clear the saved data
						Application.userList = new ArrayList<>();
						Application.userMap = new HashMap<>();
						Application.getInstance().exit();
						
						if(!UserSession.getInstance(DeviceList.this).isKeepAlertService()){
							Intent intent = new Intent();
							intent.setClass(DeviceList.this, Alert.class);
							stopService(intent);
						}
					}
				});
		alertDialog.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.create().show();
	}

	@Override
    protected void  onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.devicelist);

		filterGroup = (RadioGroup)findViewById(R.id.devicegroup);
		allRadio = (RadioButton)findViewById(R.id.all_button);
		onlineRadio = (RadioButton)findViewById(R.id.online_button);
		offlineRadio = (RadioButton)findViewById(R.id.offline_button);
		searchButton = (ImageButton) findViewById(R.id.search_button);
        refreshButton = (ImageButton)findViewById(R.id.btnRefresh) ;

		// For user type 1, the search button opens SearchDevice, exit_button opens UserList and a
		// visible refresh button reloads. For other users, the search button itself reloads and
		// exit_button is hidden.
		if(UserSession.getInstance(this).getUserType() == 1){
			// 管理员
			searchButton.setImageResource(R.drawable.usermanage);
			searchButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivity(new Intent(DeviceList.this, SearchDevice.class));
				}
			});

			this.findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivity(new Intent(DeviceList.this, UserList.class));
				}
			});

            refreshButton.setVisibility(View.VISIBLE);

            refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadDevices(true);
				}
			});
		}else{
			searchButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					loadDevices(true);
				}
			});

			this.findViewById(R.id.exit_button).setVisibility(View.GONE);
		}

		// Must exist before the adapter first counts rows and before applyFilter(0) below clears
		// it.
		devices = new LinkedList<JSONObject>();

		listView = (ListView) findViewById(R.id.list_devices);
		adapter = new DeviceListAdapter(this);
		listView.setAdapter(adapter);
		
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> nAdapterView, View view,
					int index, long id) {
				
				try {
					// Id, name and sendCommand are required; a missing key throws, and the session
					// may then be only partly updated.
					UserSession.getInstance(DeviceList.this).setDeviceId(devices.get(index).getInt("id"));
					UserSession.getInstance(DeviceList.this).setDeviceName(devices.get(index).getString("name"));
					UserSession.getInstance(DeviceList.this).setSendCommand(devices.get(index)
							.getString("sendCommand"));

					// isXm and voice are only written when present, so a device without them keeps
					// the previous device's values.
					if(devices.get(index).has("isXm")){
						UserSession.getInstance(DeviceList.this).setTimedRecordingSupported(devices.get(index)
								.getInt("isXm") == 1);
					}
					if(devices.get(index).has("voice")){
						UserSession.getInstance(DeviceList.this).setVoice(devices.get(index)
								.getInt("voice") == 1);
					}
					// The VIP fields arrive as strings and are parsed; without IsVIP the session
					// falls back to not VIP, address 0 and interval 15.
					if(devices.get(index).has("IsVIP")){
						UserSession.getInstance(DeviceList.this).setVip(Integer
								.parseInt(devices.get(index).getString("IsVIP")) == 1);
						UserSession.getInstance(DeviceList.this)
								.setVipAddress(Integer.parseInt(devices.get(index).getString(
										"VIPAddress")));
						UserSession.getInstance(DeviceList.this)
								.setRefreshInterval(Integer.parseInt(devices.get(index).getString(
										"VIPUpload")));
					}else{
						UserSession.getInstance(DeviceList.this).setVip(false);
						UserSession.getInstance(DeviceList.this).setVipAddress(0);
						UserSession.getInstance(DeviceList.this).setRefreshInterval(15);
					}
					
					Intent i = new Intent();
					// The action is the package name plus ".device", carrying the chosen id as
					// "deviceId".
					i.setAction(getPackageName() + ".device");
					i.putExtra("deviceId", devices.get(index).getInt("id"));
					sendBroadcast(i);

					// Redraws so the highlight moves to the newly chosen row.
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
		
		// First render comes from the cache if present, otherwise this starts a load.
		applyFilter(0);
		
		filterGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Maps each radio id to the filter type used by applyFilter.
						switch (checkedId) {
						case R.id.all_button:
							applyFilter(0);
							break;
						case R.id.online_button:
							applyFilter(1);
							break;
						case R.id.offline_button:
							applyFilter(2);
							break;
						}
					}

				});
	}
	
	/**
	 * Draws the filtered devices; getItem and getItemId both return the position, and rows are
	 * read from devices directly.
	 */
	private class DeviceListAdapter extends BaseAdapter {

		private Context context;

		public DeviceListAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return devices.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout item = null;
			if (convertView == null)
				item = (RelativeLayout) LayoutInflater.from(this.context)
						.inflate(R.layout.listitem_device, parent, false);
			else
				item = (RelativeLayout) convertView;

			try {
				
				// The row whose id equals the session's device id gets an orange background. Both
				// branches set a colour because recycled rows keep the previous one.
				if(devices.get(position).getInt("id") == UserSession.getInstance(DeviceList.this).getDeviceId()){
					item.setBackgroundColor(Color.rgb(0xff, 0x75, 0x00));
				}else{
					item.setBackgroundColor(Color.WHITE);
				}

				TextView name = (TextView) item.findViewById(R.id.device_name);
				name.setText(devices.get(position).getString("name"));

				TextView status = (TextView) item
						.findViewById(R.id.device_status);

				TextView onoff = (TextView) item.findViewById(R.id.onoff);

				// For "4-abc" the code is 4 and onoff shows "abc"; a plain number leaves onoff
				// empty, and "4-" also yields an empty suffix.
				int deviceStatus = 0;
				String msg = "";
				if (devices.get(position).getString("status").indexOf("-") >= 0) {
					String[] parts = devices.get(position).getString("status")
							.split("-");
					deviceStatus = Integer.parseInt(parts[0]);
					if (parts.length > 1) {
						msg = parts[1];
					}
				} else {
					deviceStatus = devices.get(position).getInt("status");
				}
				onoff.setText(msg);

				String statusText;
				switch (deviceStatus) {
				case 0:
					statusText = getResources()
							.getString(R.string.devicelist_status_offline);

					break;
				case 1:
					statusText = getResources().getString(
							R.string.devicelist_status_run);
					break;
				case 2:
					statusText = getResources().getString(
							R.string.devicelist_status_park);
					break;
				case 3:
					// Code 3 uses the offline tab's label, not the offline status string used for
					// 0.
					statusText = getResources().getString(
							R.string.devicelist_tab_offline);
					break;
				case 4:
					statusText = getResources().getString(
							R.string.devicelist_status_danger);
					break;
				default:
					// unknown status: show the status suffix text
					statusText = msg;
				}
				status.setText(statusText);

				// Online rows are drawn green and all others gray, matching the online rule in
				// applyFilter.
				if (deviceStatus == 1 || deviceStatus == 2) {
					name.setTextColor(Color.GREEN);
					status.setTextColor(Color.GREEN);
					onoff.setTextColor(Color.GREEN);
				} else {
					name.setTextColor(Color.GRAY);
					status.setTextColor(Color.GRAY);
					onoff.setTextColor(Color.GRAY);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return item;
		}

	}

	/**
	 * A first back press opens the exit dialog and is consumed; repeats from a held key and all
	 * other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// loadedUserId starts at 0, so the first resume loads from the server. After that, a change
		// of user or the needRefresh flag (cleared here) forces a reload, and otherwise the list
		// is re-filtered from the cache.
		if(loadedUserId != UserSession.getInstance(this).getUserId()){
			loadedUserId = UserSession.getInstance(this).getUserId();
			loadDevices(false);
		} else {
			if(Application.needRefresh){
				Application.needRefresh = false;
				loadDevices(false);
			}else{
				handler.sendEmptyMessage(0);
			}
		}
	}
}
