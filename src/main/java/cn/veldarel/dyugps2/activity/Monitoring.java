/*
 * Shows the devices returned for the signed-in user on a map and refreshes them on a countdown.
 * onResume starts a thread that posts one tick per second to countdownHandler; when the countdown
 * runs out, loadMonitors asks the server for the device list, onResponse parses it into devices,
 * and dataHandler creates or moves the markers whose data changed. trackMode decides where the
 * camera goes after each refresh, after each location fix and whenever the map camera moves.
 * Picking a device goes through focusDevice, which copies its details into the UserSession and
 * then asks for its address through requestAddress.
 */
package cn.veldarel.dyugps2.activity;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.veldarel.dyugps2.R;
import cn.veldarel.dyugps2.service.Alert;
import cn.veldarel.util.Application;
import cn.veldarel.util.ServerRequest;

import map.CameraUpdate;
import map.DeviceMarker;
import map.GeoPoint;
import map.MapFragment;
import map.MapListener;
import map.MarkerIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.DeviceRecord;

import common.DeviceStatusUtil;
import common.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onResponse handles two kinds of reply: code 0 carries the device list and code 200 carries an
 * address string. onMarkerClick selects the tapped device.
 */
public class Monitoring extends BActivity implements ServerRequest.ResponseListener, DeviceMarker.OnMarkerClickListener {

	private MapFragment map = null;
	/**
	 * Set in onCreate and cleared at the end of the first dataHandler pass that completes. While
	 * it is set, that pass zooms to 16 or fits all markers, and takes over the session device's
	 * marker as selectedMarker.
	 */
	boolean fitPending = false;
	/**
	 * Lets only the first accepted location fix while resumed fit all markers in trackMode 0; that
	 * fix clears it whatever the mode.
	 */
	boolean locationFitPending=false;
	private LinearLayout infoLayout;
	private TextView addressText;
	private GeoPoint myLocation;
	private GeoPoint selectedLocation;
	private DeviceMarker selectedMarker;
	/**
	 * The last point passed to requestAddress, so a new lookup is sent only when the raw
	 * coordinates change.
	 */
	private GeoPoint lastAddressLocation;
	/**
	 * True between onResume and onPause; location fixes move the camera only while it is true.
	 */
	private boolean resumed;
	
	/**
	 * Counted in ticks of countdownHandler, which refreshThread posts once a second; countdown is
	 * reset to this value after each load.
	 */
	private int refreshInterval = 15;
	private int countdown = refreshInterval;
	private Thread refreshThread = null;
	private TextView refreshText;
	/**
	 * devices is rewritten on every device-list reply in server order. deviceMap keeps the record
	 * last drawn for each id, and dataHandler compares against it. markerMap keeps one marker per
	 * id, reused across refreshes.
	 */
	private List<DeviceRecord> devices;
	private HashMap<Integer, DeviceRecord> deviceMap;
	private HashMap<Integer, DeviceMarker> markerMap;
	/**
	 * Position in devices that the next-device button steps through; -1 means no device chosen
	 * from the list.
	 */
	private int selectedIndex = -1;
	
	private CheckBox myLocationCheck,deviceCheck;
	private int trackMode = 0; // 0 marker 1 myLocation 2 device
	/**
	 * Each message decrements countdown; at zero or below it loads and resets. onResume and the
	 * refresh button set countdown to 1 before sending a message, so that tick drops it to 0 and
	 * loads at once. Any exception is printed and the tick is lost.
	 */
	private Handler countdownHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				countdown--;
				if (countdown <= 0) {
					loadMonitors();
					countdown = refreshInterval;
				}
				refreshText.setText(getResources().getString(R.string.xdslx).replace("#n", String.valueOf(countdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	private boolean firstRequest = true;
	private boolean addressPending = true;
	
	private int lastUserId;
	
	/**
	 * Works only while the info panel is visible. The reply arrives later, either through
	 * onResponse with code 200 or through the map's geocode listener.
	 */
	private void requestAddress(GeoPoint p){
		if (infoLayout.getVisibility() == View.VISIBLE) {
			// addressPending is set by focusDevice and the refresh button. Clearing
			// lastAddressLocation forces a lookup even for the same point, and the placeholder
			// text shows until the reply.
			if(addressPending){
				lastAddressLocation = null;
				addressText.setText(UserSession.getInstance(this).getDeviceName() + ":" + getResources().getString(R.string.dqjzz));
			}
			
			if(lastAddressLocation == null || lastAddressLocation.getRawLatitude() != p.getRawLatitude() || lastAddressLocation.getRawLongitude() != p.getRawLongitude() ){
				// Locales that contain both zh and cn use the server lookup; every other locale
				// uses the map's reverse geocoder. A VIP device with VIP address set to 1 uses the
				// VIP method, which also sends DeviceID.
				if (Locale.getDefault().toString().toLowerCase().contains("zh")
						&& Locale.getDefault().toString().toLowerCase().contains("cn")) {
					if(UserSession.getInstance(this).isVip() && UserSession.getInstance(this).getVipAddress() == 1){
						ServerRequest req = new ServerRequest(this,	200, false, "GetVIPAddressByLatlng");
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("DeviceID", UserSession.getInstance(this).getDeviceId());
						data.put("Lat", String.valueOf(p.getRawLatitude()));
						data.put("Lng", String.valueOf(p.getRawLongitude()));
						data.put("MapType", MapFragment.getMapType());
						data.put("Language", Locale.getDefault().toString());
						req.setListener(this);
						req.send(data);
					}else{
						ServerRequest req = new ServerRequest(this,	200, false, "GetAddressByLatlng");
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("Lat", String.valueOf(p.getRawLatitude()));
						data.put("Lng", String.valueOf(p.getRawLongitude()));
						data.put("MapType", MapFragment.getMapType());
						data.put("Language", Locale.getDefault().toString());
						req.setListener(this);
						req.send(data);
					}
					
				} else {
					this.map.reverseGeocode(p);
				}
			}
			// Recorded even when no request was sent, so repeated calls for an unchanged point
			// send nothing.
			lastAddressLocation = p;
			addressPending = false;
			
		}
	}
	/**
	 * Sent by onResponse once devices has been refilled. Redraws only the devices that changed,
	 * then places the camera according to trackMode.
	 */
	private Handler dataHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				
				for (int i = 0; i < devices.size(); i++) {
					int id = devices.get(i).id;
					// Only id, status, course, latitude and longitude are compared. A record that
					// differs only in other fields, such as times or speed, keeps its existing
					// marker and info text.
					if(!deviceMap.containsKey(id) || 
							deviceMap.get(id).status != devices.get(i).status || 
							deviceMap.get(id).course != devices.get(i).course || 
							deviceMap.get(id).latitude != devices.get(i).latitude ||
							deviceMap.get(id).longitude!= devices.get(i).longitude){
						//update Marker						
						GeoPoint p = MapFragment.toGeoPoint(devices.get(i).latitude, devices.get(i).longitude);
						DeviceMarker marker = markerMap.get(id);
						// A marker is built once per id, with this activity as its click listener;
						// later passes only move it and update its icon and text.
						if(marker == null){							
							marker = new DeviceMarker();
							marker.setId(String.valueOf(id));
							marker.setMarkerType(MarkerIcons.DEVICE);
							marker.setOnMarkerClickListener(Monitoring.this);
							marker.setTitle(devices.get(i).name);
							markerMap.put(id, marker);
						}
						marker.setPosition(p);
						// course must parse as an integer. A NumberFormatException ends the pass
						// in the outer catch, so later devices are not drawn and fitPending stays
						// set.
						marker.setIconResource(DeviceStatusUtil.getMarkerIcon(Integer.parseInt(devices.get(i).course), devices.get(i).status));
						// The device stored in the session is the one being followed, so its new
						// point becomes selectedLocation for trackMode 2.
						if(UserSession.getInstance(Monitoring.this).getDeviceId() == devices.get(i).id){
							selectedLocation = p;
							if(fitPending)
							selectedMarker = marker;
						}
						String status ="";
						// Status values outside 0 to 4 leave the label empty.
						switch(devices.get(i).status){
						case 0:
							status = getResources().getString(R.string.lxzxx);
							break;
						case 1:
							status = getResources().getString(R.string.zxzt);
							break;
						case 2:
							status = getResources().getString(R.string.xsdc);
							break;
						case 3:
							status = getResources().getString(R.string.xxcl);
							break;
						case 4:
							status = getResources().getString(R.string.jytd);
							break;
						}
							
						// statusNote is the text after the dash in the status field parsed by
						// onResponse.
						if(devices.get(i).statusNote != null && devices.get(i).statusNote.length() > 0){ 
							status += "\n" + devices.get(i).statusNote;
						}
						String gpsType = "";
						// locationType comes from the isGPS field; values not listed here leave
						// the type empty.
						switch(devices.get(i).locationType){
						case 1:
							gpsType = getResources().getString(R.string.gps);
							break;
						case 2:
							gpsType = "WIFI";
							break;
						case 5:
							gpsType = "GLONASS";
							break;
						case 4:
							gpsType = "北斗";
							break;
						case 0:
							gpsType = "LBS";
							break;
						}
						String info = devices.get(i).name  + " " +gpsType+" "+ status + "\n";
						info += getResources().getString(R.string.dwsj) + ":" + devices.get(i).positionTime + "\n";
						info += getResources().getString(R.string.fwsj) + ":" + devices.get(i).serverTime + "\n";
						info += getResources().getString(R.string.sd) + ":" + devices.get(i).speed + "Km/h  " + getResources().getString(R.string.fx) + ":"
								+ getResources().getString(DeviceStatusUtil.getDirectionText(Integer.parseInt(devices.get(i).course)));
						// stopMinutes is a count of minutes, split into days (1440 minutes), hours and
						// minutes. For example 1505 gives 1 day, 1 hour, 5 minutes. Days show only
						// when above 0, hours when days or hours are above 0, and minutes always.
						if (devices.get(i).stopped && devices.get(i).stopMinutes != null && devices.get(i).stopMinutes.length() > 0) {
							int days = Integer.parseInt(devices.get(i).stopMinutes);
							days = days / 1440;
							int hours = Integer.parseInt(devices.get(i).stopMinutes);
							hours = (hours - days * 24 * 60) / 60;
							int minutes = Integer.parseInt(devices.get(i).stopMinutes);
							minutes = minutes - days * 24 * 60 - hours * 60;
							info += "\n" + getResources().getString(R.string.tzsj) + ":"
									+ (days > 0 ? days + getResources().getString(R.string.time_day) : "")
									+ ((hours > 0 || days > 0) ? hours + getResources().getString(R.string.time_hour) : "") + minutes
									+ getResources().getString(R.string.time_mintue);
						}
						marker.setInfo(info);
						
						// Called for new and changed markers alike.
						map.addMarker(marker);
						// Stored only after the marker is updated, so the next comparison is made
						// against what is drawn.
						deviceMap.put(devices.get(i).id, devices.get(i));
					}
				}
				// Mode 2 centres on the followed device, zooming to 16 only on the first data.
				// Mode 0 fits all markers only on the first data. Mode 1 is left to the location
				// listener.
				if(trackMode == 2 && selectedLocation != null){
					CameraUpdate update = new CameraUpdate();
					update.setTarget(selectedLocation);
					if(fitPending)
						update.setZoom(16);
					map.moveCamera(update);
				}else if(trackMode == 0){
					if(fitPending){
						fitAllMarkers();
					}
				}
				// Reopens the selected device's info window after each refresh.
				if(selectedMarker != null){
					map.showInfoWindow(selectedMarker);
				}
				fitPending = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Gathers every marker position plus the user's location. Two or more points are shown
	 * together. A single point is framed only when it is the user's location, at zoom 16. For
	 * example, one device and no location fix leaves the camera where it is.
	 */
	private void fitAllMarkers() {
		List<GeoPoint> points = new LinkedList<GeoPoint>();
		for (Map.Entry<Integer, DeviceMarker> entity : markerMap.entrySet()) {
			points.add(entity.getValue().getPosition());
		}
		if (myLocation != null) {
			points.add(myLocation);
		}
		if (points.size() > 1) {
			this.map.showPoints(points);
		} else if (myLocation != null) {
			CameraUpdate update = new CameraUpdate();
			update.setZoom(16);
			update.setTarget(myLocation);
			map.moveCamera(update);
		}
	}
	
	/**
	 * Yes clears the Application user list and map, calls exit, and stops the Alert service unless
	 * the session says to keep it. No only closes the dialog.
	 */
	protected void confirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sfqdtcglmx);
		builder.setTitle(R.string.cgts);
		builder.setPositiveButton(R.string.shi, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				

				Application.userList = new ArrayList<>();
				Application.userMap = new HashMap<>();
				Application.getInstance().exit();
				if(!UserSession.getInstance(Monitoring.this).isKeepAlertService()){
					Intent myIntent = new  Intent();
					myIntent.setClass(Monitoring.this,  Alert.class);  
					stopService(myIntent);
				}

			}
		});
		builder.setNegativeButton(R.string.fou, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back, not key repeats, opens the exit dialog; the event is
		// consumed so the activity stays open until the user confirms.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			confirmExit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);

		}
	}

	/**
	 * firstRequest is true for the first load and after the refresh button, and false for timed
	 * loads. The 0 passed here is the code that onResponse handles as a device list.
	 */
	private void loadMonitors() {
		ServerRequest req = new ServerRequest(this, 0, firstRequest, "GetMonitorByUserID", true);
		HashMap<String, Object> data = new HashMap<String, Object>();

		data.put("UserID", UserSession.getInstance(this).getUserId());
		data.put("TimeZones", UserSession.getInstance(this).getTimeZone());
		data.put("MapType", MapFragment.getMapType());
		data.put("Language", Locale.getDefault().toString());
		req.setListener(this);
		req.send(data);
		firstRequest = false;
	}

	/**
	 * Matched in onRequestPermissionsResult to recognise this activity's location request.
	 */
	private int permissionRequestCode = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both fit flags start set so the first data and the first location fix frame the view.
		locationFitPending=true;
		fitPending = true;
		this.devices = new LinkedList<DeviceRecord>();
		this.deviceMap = new HashMap<Integer, DeviceRecord>();
		this.markerMap = new HashMap<Integer, DeviceMarker>();
		this.setContentView(R.layout.main);
		// Refresh button. Sets countdown to 1 and sends a tick so the load happens now, and sets
		// addressPending so the next requestAddress call forces a fresh lookup.
		findViewById(R.id.re).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				firstRequest = true;
				addressPending = true;
				countdown = 1;
				countdownHandler.sendEmptyMessage(0);
				
			}
		});

		refreshText = (TextView)findViewById(R.id.refreshText);
		infoLayout = (LinearLayout) findViewById(R.id.lin27);
		
		// Hidden until a device is focused or an address arrives.
		infoLayout.setVisibility(View.GONE);
		addressText = (TextView) findViewById(R.id.addressText);
		addressText.setText("");
		
		this.map = MapFragment.newInstance();
		FragmentTransaction tx = getFragmentManager().beginTransaction();
		tx.replace(R.id.function_map, this.map);
		tx.commit();
		// Location is enabled here only if the user was prompted before; on a first run,
		// checkLocationPermission at the end of onCreate decides.
		if(UserSession.getInstance(this).isLocationPrompted()){
			map.setMyLocationEnabled(true);
		}
		// In modes 1 and 2, a camera target more than 0.00001 degrees away from the followed point
		// on either axis is pulled back to it, so panning cannot leave the tracked point. Mode 0
		// leaves the camera free.
		this.map.setOnFMapStatusChangedListener(new MapListener.OnStatusChangedListener() {
			
			@Override
			public void onStatusChanged(CameraUpdate status) {
				GeoPoint location = null;
				if(trackMode == 1){
					location = myLocation;
				}else if(trackMode == 2){
					location = selectedLocation;
				}
				if(location != null){
					if(Math.abs(location.getLatitude() - status.getTarget().getLatitude()) > 0.00001 || Math.abs(location.getLongitude() - status.getTarget().getLongitude()) > 0.00001){
						CameraUpdate update = new CameraUpdate();
						update.setTarget(location);
						map.moveCamera(update);
					}
				}
			}
		});
		this.map.setOnFMyLocationListener(new MapListener.OnMyLocationListener() {
			
			@Override
			public void onMyLocationChanged(GeoPoint location) {
				
				// Rejects null fixes and fixes at 0,0 or within 1e-8 of zero on both axes.
				if(location == null || (location.getLatitude() == 0 && location.getLongitude() == 0) ||
				  (snapToZero(location.getLatitude()) == 0d  && snapToZero(location.getLongitude())== 0d))
					return;
				myLocation = location;
				if(resumed){
					if(trackMode == 0 && locationFitPending){
						fitAllMarkers();
					}
					else if(trackMode == 1){
						CameraUpdate update = new CameraUpdate();
						update.setTarget(myLocation);
						map.moveCamera(update);
					}
					locationFitPending = false;
				}
			}
		});
		
		
		// Closing the popup ends device following and restores the device check and hides the next
		// button.
		this.map.setOnPopClickListener(new MapListener.OnPopClickListener() {
			@Override
			public void onPopClick(DeviceMarker marker) {
				selectedIndex = -1;
				trackMode = 0;
				deviceCheck.setChecked(false);
				deviceCheck.setVisibility(View.VISIBLE);
				findViewById(R.id.device_next).setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
			}
		});
		
		this.map.setOnGeocodeListener(new MapListener.OnGeocodeListener() {

			@Override
			public void onGeocodeResult(String result) {
				if (result.length() > 0) {
					infoLayout.setVisibility(View.VISIBLE);
					addressText.setText(UserSession.getInstance(Monitoring.this).getDeviceName() + ":" + result);
				} else {
					infoLayout.setVisibility(View.GONE);
				}

			}
		});
		
		// Each zoom button disables itself at its limit and re-enables the other one.
		findViewById(R.id.zoom_in_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				map.setZoom(map.getCameraStatus().getZoom() + 1);
				if(map.getCameraStatus().getZoom() >= map.getMaxZoomLevel()){
					findViewById(R.id.zoom_in_btn).setEnabled(false);
				}
				findViewById(R.id.zoom_out_btn).setEnabled(true);
			}
		});
		findViewById(R.id.zoom_out_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				map.setZoom(map.getCameraStatus().getZoom() - 1);
				if(map.getCameraStatus().getZoom() <= map.getMinZoomLevel()){
					findViewById(R.id.zoom_out_btn).setEnabled(false);
				}
				findViewById(R.id.zoom_in_btn).setEnabled(true);
			}
			
		});
		
		CheckBox cb = (CheckBox) findViewById(R.id.satellite_check);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					map.setMapLayer(map.getMapSource(), 2);
				} else {
					map.setMapLayer(map.getMapSource(), 1);
				}
			}
		});
		
		
		
		this.myLocationCheck = (CheckBox) findViewById(R.id.mylocation_check);
		this.deviceCheck = (CheckBox) findViewById(R.id.device_check);
		
		this.myLocationCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns early when location is not allowed yet; the check may show a prompt, and
				// the checkbox keeps the state the click gave it.
				if(!checkLocationPermission(false)){
					return;
				}
				// Following the user's location ends any device selection and hides its info
				// window.
				if(myLocationCheck.isChecked()){
					selectedIndex = -1;
					deviceCheck.setChecked(false);
					deviceCheck.setVisibility(View.VISIBLE);
					findViewById(R.id.device_next).setVisibility(View.GONE);
					infoLayout.setVisibility(View.GONE);
					map.hideInfoWindow();
					if(myLocation != null){
						CameraUpdate update = new CameraUpdate();
						update.setTarget(myLocation);
						update.setZoom(16);
						map.moveCamera(update);
					}
					trackMode = 1;
				}else{
					trackMode = 0;
				}
				
			}
		});
		
		deviceCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts from the first device in the list. trackMode becomes 2 only when the list
				// has at least one device.
				if(deviceCheck.isChecked()){
					myLocationCheck.setChecked(false);
					deviceCheck.setVisibility(View.GONE);
					findViewById(R.id.device_next).setVisibility(View.VISIBLE);
				
					selectedIndex = 0;
					if (devices != null && selectedIndex <= devices.size() - 1) {
						focusDevice(devices.get(selectedIndex).id);
						
						if (selectedLocation != null) {
							CameraUpdate update = new CameraUpdate();
							update.setTarget(selectedLocation);
							update.setZoom(16);
							map.moveCamera(update);
						}
						trackMode = 2;
					}
				}
			}
		});
		
		findViewById(R.id.device_next).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps through devices in list order. Past the last one it returns to free mode:
				// with 3 devices, index 2 becomes 3, which is greater than 2, so everything is
				// reset.
				selectedIndex++;
				if (devices != null && selectedIndex <= devices.size() - 1) {
					focusDevice(devices.get(selectedIndex).id);
					
					if (selectedLocation != null) {
						CameraUpdate update = new CameraUpdate();
						update.setTarget(selectedLocation);
						update.setZoom(16);
						map.moveCamera(update);
					}
					trackMode = 2;
				} else {
					selectedIndex = -1;
					trackMode = 0;
					deviceCheck.setChecked(false);
					deviceCheck.setVisibility(View.VISIBLE);
					findViewById(R.id.device_next).setVisibility(View.GONE);
					infoLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Drops both kinds of tracking and frames all markers and the user's location.
		findViewById(R.id.all_location).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!checkLocationPermission(false)){
					return;
				}
				myLocationCheck.setChecked(false);
				deviceCheck.setChecked(false);
				deviceCheck.setVisibility(View.VISIBLE);
				findViewById(R.id.device_next).setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
				map.hideInfoWindow();
				trackMode = 0;
				fitAllMarkers();
			}
			
		});
		
		
		
		// On the first run this shows the location prompt; afterwards it only enables location if
		// it is already allowed.
		checkLocationPermission(true);
	}
	/**
	 * Returns true only when location is already allowed. Below Android M, the session flag
	 * decides: at start the dialog shows only if the user was never prompted, and on a user action
	 * it shows whenever location is not allowed. From M on, both runtime location permissions are
	 * checked and requested on the same terms, with the answer arriving in
	 * onRequestPermissionsResult.
	 */
	private boolean checkLocationPermission(boolean isInit){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if(UserSession.getInstance(this).isLocationAllowed()){
				map.setMyLocationEnabled(true);
				return true;
			}
			if ((isInit && !UserSession.getInstance(this).isLocationPrompted()) || (!isInit && !UserSession.getInstance(this).isLocationAllowed())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.qdyxzhd);
				builder.setTitle(R.string.cgts);
				builder.setPositiveButton(R.string.shi, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				       UserSession.getInstance(Monitoring.this).setLocationAllowed(true);
				       map.setMyLocationEnabled(true);
				    }
				});
				builder.setNegativeButton(R.string.fou, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UserSession.getInstance(Monitoring.this).setLocationAllowed(false);
					}
				});
				builder.create().show();
			}
			
		}else{
			if (this.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED 
					&& this.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED ) {
				map.setMyLocationEnabled(true);
				return true;
			}
			if ((isInit && !UserSession.getInstance(this).isLocationPrompted()) || !isInit) {
				String[] permissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
				
				this.requestPermissions(permissions, permissionRequestCode);
			}
			
		}
		
		// Marked as prompted even though the answer comes later, so the start-up prompt appears
		// only once.
		UserSession.getInstance(this).setLocationPrompted(true);
		return false;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    if (requestCode == permissionRequestCode) {
	      // Both requested permissions must be granted; otherwise a dialog offers to open this
	      // app's system settings page.
	      if (( grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
	        UserSession.getInstance(Monitoring.this).setLocationAllowed(true);
	        map.setMyLocationEnabled(true);
	      } else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.kqzh);
	        builder.setTitle(R.string.cgts);
	        builder.setPositiveButton(R.string.shi, new AlertDialog.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            Intent localIntent = new Intent();
	            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
	            Uri uri = Uri.fromParts("package", Monitoring.this.getPackageName(), null);
	            localIntent.setData(uri);
	            Monitoring.this.startActivity(localIntent);
	          }
	        });
	        builder.setNegativeButton(R.string.fou, new AlertDialog.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	          }
	        });
	        builder.create().show();
	      }
	    }
	  }
	
	@Override
	protected void onPause() {
		// Interrupting the thread ends its sleep with InterruptedException, which stops the ticks.
		resumed = false;
		if (refreshThread != null) {
			refreshThread.interrupt();
		}
		this.map.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A different user since the last resume clears every marker and record, so the next load
		// draws only that user's devices. lastUserId is 0 on the first resume, so nothing is
		// cleared then.
		if(lastUserId != 0 && lastUserId != UserSession.getInstance(this).getUserId()){
			this.map.clearMarkers();
			this.markerMap.clear();
			this.deviceMap.clear();
			this.selectedMarker = null;
		}
		lastUserId = UserSession.getInstance(this).getUserId();
		resumed = true;
		// Countdown 1 plus a tick makes the first load happen immediately on resume.
		countdown = 1;
		countdownHandler.sendEmptyMessage(0);
		// A new thread is started on each resume, and it posts a tick every second until onPause
		// interrupts it.
		refreshThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
		
		map.onResume();
	}
	@Override
	public void onResponse(String method, int code, String data) {
		if (code == 0) {
			try {
				JSONObject json = new JSONObject(data);
				this.devices.clear();
				JSONArray sls = json.getJSONArray("devices");
				for(int i = 0, len = sls.length(); i< len;i++){
					JSONObject sl = sls.getJSONObject(i);
					DeviceRecord device = new DeviceRecord();
					device.id = sl.getInt("id");
					// isXm and voice are optional and default to 0.
					if(sl.has("isXm")){
						device.isXm = sl.getInt("isXm");
					}else{
						device.isXm = 0;
					}
					if(sl.has("voice")){
						device.voice = sl.getInt("voice");
					}else{
						device.voice = 0;
					}
					device.name = sl.getString("name");
					device.positionTime = sl.getString("positionTime");
					device.serverTime = sl.getString("serverTime");
					// lng, lat and speed are read as strings and then parsed as doubles.
					device.longitude = Double.parseDouble(sl.getString("lng"));
					device.latitude = Double.parseDouble(sl.getString("lat"));
					device.course = sl.getString("course");
					device.speed = Double.parseDouble(sl.getString("speed"));
					device.locationType = sl.getInt("isGPS");
					
					device.stopped = sl.getInt("isStop") == 1;
					device.stopMinutes = sl.getString("stm");
					device.statusNote = "";
					// A status such as 1-note gives status 1 and note "note"; a status without a
					// dash is read as a plain int.
					if(sl.getString("status").indexOf("-") >= 0){
						String[] substatus = sl.getString("status").split("-");
						device.status = Integer.parseInt(substatus[0]);
						if(substatus.length > 1){
							device.statusNote = substatus[1];
						}
						
					}else{
						device.status = sl.getInt("status");
					}
					
					devices.add(device);					
				}
				dataHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (code == 200) {
			// An empty address hides the panel.
			if (data.length() > 0) {
				infoLayout.setVisibility(View.VISIBLE);
				addressText.setText(UserSession.getInstance(this).getDeviceName() + ":" + data);
			} else {
				infoLayout.setVisibility(View.GONE);
			}
		}
	}
	// Treats values within 1e-8 of zero as zero.
	private double snapToZero(double value){
		if(value < 1e-8 && value > -1e-8)
			value=0;
		return value;
	}
	@Override
	public void onMarkerClick(DeviceMarker marker) {
		selectedIndex = -1;
		
		myLocationCheck.setChecked(false);
		deviceCheck.setVisibility(View.GONE);
		findViewById(R.id.device_next).setVisibility(View.VISIBLE);

		trackMode = 2;
		
		focusDevice(Integer.parseInt(marker.getId()));
		CameraUpdate update = new CameraUpdate();
		update.setTarget(marker.getPosition());
		map.moveCamera(update);
		
	}
	
	/**
	 * Does nothing for an id that has no marker. If the marker has no record in deviceMap, it
	 * returns after showing the panel and before updating the session.
	 */
	public void focusDevice(int deviceId){
		DeviceMarker marker = this.markerMap.get(deviceId);
		if(marker != null){
			selectedMarker = marker;
			selectedLocation = marker.getPosition();
			map.showInfoWindow(selectedMarker);
			addressText.setText("");
			// Forces requestAddress to look up the address again even if the point has not
			// changed.
			addressPending = true;
			infoLayout.setVisibility(View.VISIBLE);
			DeviceRecord device = this.deviceMap.get(Integer.parseInt(marker.getId()));
			if(device == null){
				return;
			}
			UserSession.getInstance(this).setDeviceId(device.id);
			UserSession.getInstance(this).setDeviceName(device.name);
			UserSession.getInstance(this).setTimedRecordingSupported(device.isXm == 1);
			UserSession.getInstance(this).setVoice(device.voice == 1);
			boolean deviceFound = false;
			// deviceFound: a matching device entry was found. An entry without IsVIP gets
			// the defaults vip false, address 0 and upload 15. An entry whose JSON fails to read
			// is skipped.
			for (int i = 0, len = Application.getDeviceArray().length(); i < len; i++) {
				try {
					JSONObject sl = Application.getDeviceArray().getJSONObject(i);
					if (UserSession.getInstance(this).getDeviceId() != sl.getInt("id")) {
						continue;
					}
					UserSession.getInstance(this).setSendCommand(sl.getString("sendCommand"));
					if(sl.has("IsVIP")){
						UserSession.getInstance(this).setVip(Integer.parseInt(sl.getString("IsVIP")) == 1);
						UserSession.getInstance(this).setVipAddress(Integer.parseInt(sl.getString("VIPAddress")));
						UserSession.getInstance(this).setRefreshInterval(Integer.parseInt(sl.getString("VIPUpload")));
					}
					else
					{						
						UserSession.getInstance(this).setVip(false);
						UserSession.getInstance(this).setVipAddress(0);
						UserSession.getInstance(this).setRefreshInterval(15);
					}
					deviceFound = true;
					break;
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// With no matching entry, sendCommand is set to a fixed default while the VIP settings
			// keep their previous values.
			if(!deviceFound){
				UserSession.getInstance(this).setSendCommand("0-0-0-0-0");
			}
			// Called last so the VIP flags set just above choose which lookup requestAddress uses.
			requestAddress(selectedLocation);
		}
	}
}
