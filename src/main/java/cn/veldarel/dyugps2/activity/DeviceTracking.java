/*
 * Shows one device's live position on a map next to the user's own location, and polls a server
 * for that position on a countdown. In onResume a background thread starts and posts a tick to
 * countdownHandler every second. When the countdown reaches zero, requestTrackingData sends a
 * request. Its reply arrives in onResponse and is parsed into trackData, and dataHandler then
 * moves the marker, builds the info text, requests an address, positions the camera and redraws
 * the line and distance between device and user. trackMode is shared by the buttons, the camera
 * listener and dataHandler: 0 fits both points on demand, 1 follows the user's location and 2
 * follows the device. onPause interrupts the thread, which stops polling until the next resume.
 */
package cn.veldarel.dyugps2.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import cn.veldarel.dyugps2.R;

import cn.veldarel.util.Application;
import cn.veldarel.util.ServerRequest;
import cn.veldarel.util.ServerRequest.ResponseListener;

import common.DeviceStatusUtil;
import common.UserSession;

import app.devicesettings.DeviceSettingsHelper;

import geo.DistanceComputer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import map.CameraUpdate;
import map.DeviceMarker;
import map.DeviceMarker.OnMarkerClickListener;
import map.GeoPoint;
import map.MapFragment;
import map.MapListener.OnGeocodeListener;
import map.MapListener.OnMyLocationListener;
import map.MapListener.OnStatusChangedListener;
import map.MarkerIcons;
import map.Polyline;

import model.DeviceRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking extends BActivity implements OnClickListener, ResponseListener, OnMarkerClickListener {
	/**
	 * Reloaded from the session on every resume. It is sent as DeviceID and also names the marker.
	 */
	private int deviceId = 0;
	private MapFragment mapFragment = null;
	/**
	 * Latest parsed record. onResponse replaces it only when the reply's state is 0, and
	 * dataHandler reads it.
	 */
	private DeviceRecord trackData ;
	/**
	 * Seconds between tracking requests. VIP users get the session's value in onCreate.
	 */
	private int refreshInterval=15 ;
	/**
	 * Seconds left before the next request. countdownHandler lowers it by one per tick.
	 */
	private int countdown = refreshInterval;
	private TextView statusText;
	private TextView countdownLabel;
    private CheckBox myLocationCheck;
	private CheckBox deviceCheck;

	/**
	 * One-shot flag: the next data update opens the info window and zooms or fits the view, then
	 * clears the flag.
	 */
	boolean centerOnDevice = false;
	/**
	 * One-shot flag for the first accepted own-location fix. In mode 0 that fix fits both points,
	 * and any accepted fix clears the flag.
	 */
	boolean centerOnMyLocation = false;

	private GeoPoint deviceLocation;
	private GeoPoint myLocation;

	/**
	 * Position last sent for address lookup. requestAddress skips a new lookup while the raw
	 * coordinates stay the same.
	 */
	private GeoPoint lastAddressLocation;
	/**
	 * The one polyline reused by drawTrack, created lazily on first use.
	 */
	Polyline trackLine;

	/**
	 * Chooses which command requestCrReport sends: model 941 gets ZTCR and every other model gets
	 * CR.
	 */
	int deviceModel = 0;

    /**
     * Tick thread created in onResume and interrupted in onPause.
     */
    private Thread refreshThread  = null;

	/**
	 * Per-device settings helper fetched in onResume for the current deviceId. It is used to send
	 * commands.
	 */
	DeviceSettingsHelper session;

	/**
	 * The code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private int permissionRequestCode = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Both one-shot flags start set, so the first device fix and the first own fix each frame
		// the view.
		centerOnDevice = true;
		centerOnMyLocation = true;
		setContentView(R.layout.devicetracking);

		findViewById(R.id.btn_close).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);
		findViewById(R.id.btn_navi).setOnClickListener(this);
		findViewById(R.id.btn_photo).setOnClickListener(this);
		findViewById(R.id.btn_fitmap).setOnClickListener(this);
		findViewById(R.id.btn_myl).setOnClickListener(this);
		findViewById(R.id.btn_moveWithDevice).setOnClickListener(this);
		myLocationCheck = (CheckBox) findViewById(R.id.btn_myl);
		deviceCheck = (CheckBox) findViewById(R.id.btn_moveWithDevice);
		// With login type 0, the model is found by matching the session's device id against the
		// shared device array. A JSON error on one entry is printed and the search goes on. Other
		// login types read the model straight from the session.
		if (UserSession.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceArray().length(); i++) {
				try {
					JSONObject obj = Application.getDeviceArray().getJSONObject(i);
					if (UserSession.getInstance(this).getDeviceId() == obj.getInt("id")) {
						deviceModel = obj.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = UserSession.getInstance(this).getModel();
		}
		// 初始化界面

		statusText = (TextView) findViewById(R.id.lbl_status);
		statusText.setText(UserSession.getInstance(this).getDeviceName() + ":"
				+ getResources().getString(R.string.requestServerAddress));
		countdownLabel = (TextView) findViewById(R.id.lbl_counter);
		// Only VIP users override the default 15 seconds. onResume later sets countdown to 1
		// anyway, so the first request still goes out at once.
		if(UserSession.getInstance(this).isVip()) {
			refreshInterval = UserSession.getInstance(this).getRefreshInterval();
			countdown = UserSession.getInstance(this).getRefreshInterval();
		}
		// 切换地图
		mapFragment = MapFragment.newInstance();
		FragmentTransaction t = getFragmentManager().beginTransaction();
		t.replace(R.id.fmap, mapFragment);
		t.commit();
		// In follow modes this keeps the camera pinned to the followed point. If the target drifts
		// more than 0.00001 degrees in either axis, for example after the user pans 0.001 away in
		// mode 2, the camera snaps back. Only the target is set, so the zoom is kept.
		mapFragment.setOnFMapStatusChangedListener(new OnStatusChangedListener() {

			@Override
			public void onStatusChanged(CameraUpdate status) {
				GeoPoint center = null;
				if(trackMode == 1){
					center = myLocation;
				}else if(trackMode == 2){
					center = deviceLocation;
				}

				if(center != null){
					if(Math.abs(center.getLatitude() -status.getTarget().getLatitude()) >0.00001 || Math.abs(center.getLongitude() - status.getTarget().getLongitude()) > 0.00001 ){
						CameraUpdate c = new CameraUpdate();
						c.setTarget(center);
						mapFragment.moveCamera(c);
					}
				}
			}

		});
		mapFragment.setOnFMyLocationListener(new OnMyLocationListener() {

			@Override
			public void onMyLocationChanged(GeoPoint location) {
				// Rejects null fixes and any fix within 1e-8 of (0,0) in both axes; for example
				// (0, 5e-9) fails the second test. Accepted fixes update the map only while the
				// activity is resumed.
				if (location != null && (location.getLatitude()!=0 || location.getLongitude() != 0)&& !(location.getLatitude() < 0.00000001 && location.getLongitude() < 0.00000001 && location.getLatitude() >-0.00000001 && location.getLongitude() >-0.00000001)) {
					myLocation = location;
					if(resumed) {
						if (trackMode == 0 && centerOnMyLocation) {
							fitTrackView();
						} else if (trackMode == 1) {
							CameraUpdate u = new CameraUpdate();
							u.setTarget(myLocation);
							mapFragment.moveCamera(u);
						}
                        // Cleared after any accepted fix while resumed, so mode 0 fits both points
                        // only once per creation.
                        centerOnMyLocation = false;
                        drawTrack();
                        updateDistanceLabel();
					}
				}

			}
		});
		mapFragment.setOnGeocodeListener(new OnGeocodeListener(){

			@Override
			public void onGeocodeResult(String address) {
				// An empty geocode result hides the status line instead of showing only the device
				// name.
				if(address.length()>0) {
					statusText.setVisibility(View.VISIBLE);
					statusText.setText(UserSession.getInstance(DeviceTracking.this).getDeviceName()+":"+address);
				}else {
					statusText.setVisibility(View.GONE);
				}
			}
			
		});
		findViewById(R.id.btn_zoomin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Zooms one level at a time. Zoom-in is disabled at the maximum level, and
				// zoom-out is enabled again because the view has moved away from the minimum.
				mapFragment.setZoom(mapFragment.getCameraStatus().getZoom()+1);
				if(mapFragment.getCameraStatus().getZoom()>=mapFragment.getMaxZoomLevel()){
					findViewById(R.id.btn_zoomin).setEnabled(false);
				}
				findViewById(R.id.btn_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.btn_zoomout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mapFragment.setZoom(mapFragment.getCameraStatus().getZoom()-1);
				if(mapFragment.getCameraStatus().getZoom()<=mapFragment.getMinZoomLevel()){
					findViewById(R.id.btn_zoomout).setEnabled(false);
				}
				findViewById(R.id.btn_zoomin).setEnabled(true);
			}
		});
		((CheckBox) findViewById(R.id.chk_mapPivot))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Keeps the current map type and switches only the layer argument: 2 when
                        // checked, 1 when unchecked.
                        if (isChecked) {
                            mapFragment.setMapLayer(mapFragment.getMapType(), 2);
                        } else {
                            mapFragment.setMapLayer(mapFragment.getMapType(), 1);

                        }
					}
				});
		// performClick toggles the follow-device box and runs its branch in onClick, so the
		// starting trackMode follows the box's resulting state.
		findViewById(R.id.btn_moveWithDevice).performClick();
		// Silent check: a prompt appears only if the user has never been prompted before.
		checkLocationPermission(true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_close:
			finish();
			break;
		case R.id.btn_refresh:
			// A manual refresh shows the loader, recenters and forces a new address. Countdown 1
			// plus one tick reaches 0 at once, which fires requestTrackingData and resets the
			// countdown. refreshHandler also sends the CR-style command.
			showLoading = true;
			centerOnDevice = true;
			resetAddress = true;
			countdown = 1;
			countdownHandler.sendEmptyMessage(0);
			refreshHandler.sendEmptyMessage(0);
			break;
		case R.id.btn_navi:
			try {
				if(deviceLocation == null){
					break;
				}
				Uri uri = null;
				// Builds a geo URI for an external map app. Chinese Hong Kong locales use
				// converted coordinates when the map type is google, and raw ones otherwise. Other
				// Chinese locales send six decimals with no query; for example 22.5,114.1 becomes
				// geo:22.500000,114.100000. All other locales repeat the coordinates as ?q=.
				if (Locale.getDefault().toString().toLowerCase().contains("zh")) {
					if (Locale.getDefault().toString().toLowerCase().contains("hk")) {
						if (MapFragment.getMapTypeName().toLowerCase().equals("google"))
							uri = Uri.parse("geo:" + deviceLocation.getConvertedLatitude() + "," + deviceLocation.getConvertedLongitude() + "?q="
									+ deviceLocation.getConvertedLatitude() + ',' + deviceLocation.getConvertedLongitude());
						else
							uri = Uri.parse("geo:" + deviceLocation.getLatitude() + "," + deviceLocation.getLongitude() + "?q="
									+ deviceLocation.getLatitude() + ',' + deviceLocation.getLongitude());
					} else {
						uri = Uri.parse("geo:" + String.format("%.6f", deviceLocation.getLatitude()) + "," + String.format("%.6f", deviceLocation.getLongitude()));
					}
				} else {
					uri = Uri.parse("geo:" + deviceLocation.getLatitude() + "," + deviceLocation.getLongitude() + "?q="
							+ deviceLocation.getLatitude() + ',' + deviceLocation.getLongitude());
				}
				Intent navi = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(navi);
			} catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
			break;
		case R.id.btn_photo:
			// Street photos open only for map type 2; other types ignore the button.
			if (mapFragment.getMapType() == 2)
				startActivity(new Intent(this, PanoViewG.class));
			break;
		case R.id.btn_fitmap:
			// Fitting needs location permission. It clears both follow boxes and sets mode 0
			// before fitting.
			if(checkLocationPermission(false)){
                deviceCheck.setChecked(false);
                myLocationCheck.setChecked(false);
                trackMode = 0;
                fitTrackView();
            }
			break;
		case R.id.btn_myl:
			// Checking the box moves to the user's location at zoom 16 (if one is known) and
			// clears device-follow. Unchecking returns to mode 0. Without permission, nothing
			// changes.
			if(checkLocationPermission(false)){
                if (myLocationCheck.isChecked()) {
                    deviceCheck.setChecked(false);
                    if (myLocation != null) {
                        CameraUpdate u = new CameraUpdate();
                        u.setZoom(16);
                        u.setTarget(myLocation);
                        mapFragment.moveCamera(u);
                    }
                    trackMode = 1;
                }else{
                    trackMode = 0;
                }
            }
			break;
		case R.id.btn_moveWithDevice:
			// Unlike the other two buttons, following the device needs no location permission.
			if (deviceCheck.isChecked()) {
                myLocationCheck.setChecked(false);
                if (deviceLocation != null) {
                    CameraUpdate u = new CameraUpdate();
                    u.setZoom(16);
                    u.setTarget(deviceLocation);

                    mapFragment.moveCamera(u);
                }
                trackMode = 2;
            }else{
                trackMode = 0;
            }
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Forwards the lifecycle call to the map fragment by hand.
		mapFragment.onDestroy();
	}


	@Override
	protected void onPause() {
		// Clearing resumed stops own-location fixes from moving the camera. Interrupting the
		// thread ends its loop at the next sleep, though ticks already queued are still handled.
		resumed = false;
		if(refreshThread != null) {
            refreshThread.interrupt();
        }
		mapFragment.onPause();
		super.onPause();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == permissionRequestCode) {
			// Both results must be granted, in the order requested (fine, then coarse). Any other
			// outcome shows a dialog that can open this app's system settings page.
			if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				UserSession.getInstance(this).setLocationAllowed(true);
				mapFragment.setMyLocationEnabled(true);
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage(R.string.permissionNotGrantedAlert);
				b.setTitle(R.string.alert);
				b.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						Intent appDetailSettingIntent = new Intent();
						appDetailSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appDetailSettingIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						appDetailSettingIntent.setData(Uri.fromParts("package", getPackageName(), null));
						startActivity(appDetailSettingIntent);
					}
				});
				b.setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				b.create().show();
			}
		}
	}

	@Override
	protected void onResume() {
		resumed = true;
		// The device and settings helper are reloaded on every resume, so a device chosen
		// elsewhere takes effect here.
		deviceId = UserSession.getInstance(this).getDeviceId();
		session = DeviceSettingsHelper.getInstance(this,deviceId);
		// Countdown 1 plus this immediate tick sends a tracking request at once. The new thread
		// then posts one tick per second on the Handler's thread.
		countdown = 1;
		countdownHandler.sendEmptyMessage(0);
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
		mapFragment.onResume();
		super.onResume();
	}


	private void requestCrReport(){
		if (deviceModel != 941) {
			// The last argument, 10, is passed through unchanged; only the command name differs by
			// model.
			session.sendCommandFrom(DeviceTracking.this, "CR", "",10);
		} else {
			session.sendCommandFrom(DeviceTracking.this, "ZTCR", "",10);
		}
	}

	// 刷新计数器
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Each tick counts down one. At zero or below it requests data and restarts from
				// refreshInterval, then writes the remaining count into the label in place of
				// "#n". Any exception is printed, so a failed tick does not stop the timer.
				countdown--;
				if (countdown <= 0) {
					requestTrackingData();
					countdown = refreshInterval;
				}
				countdownLabel.setText(getResources().getString(R.string.refresh).replace("#n",
						String.valueOf(countdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Only the first request after creation, and the one after a manual refresh, show the loader;
	 * requestTrackingData clears the flag.
	 */
	private boolean showLoading =true ;

	/**
	 * When set, the next requestAddress drops the cached position and shows the placeholder text.
	 */
	private boolean resetAddress = true;

    /**
     * Returns true only when location access is already allowed or granted, and also turns on the
     * map's my-location layer. Every other path marks the user as prompted and returns false, so a
     * grant given through the prompt does not finish the button action; the user must press again.
     * Below API 23 a session flag stands in for the runtime permission.
     */
    private boolean checkLocationPermission(boolean silent) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (UserSession.getInstance(this).isLocationAllowed()) {
				mapFragment.setMyLocationEnabled(true);
				return true;
			} else if ((silent && !UserSession.getInstance(this).isLocationPrompted()) || (!silent && !UserSession.getInstance(this).isLocationAllowed())) {
				// if not request before
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage(R.string.requestLocationPermissionMsg);
				b.setTitle(R.string.alert);
				b.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UserSession.getInstance(DeviceTracking.this).setLocationAllowed(true);
						mapFragment.setMyLocationEnabled(true);
					}
				});
				b.setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UserSession.getInstance(DeviceTracking.this).setLocationAllowed(false);
					}
				});
				b.create().show();
			}
		} else {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				mapFragment.setMyLocationEnabled(true);
				return true;
			} else {
				// Non-silent calls always request. Silent calls request only if the user was never
				// prompted.
				if ((silent && !UserSession.getInstance(this).isLocationPrompted()) || !silent) {
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
				}
			}
		}
		UserSession.getInstance(this).setLocationPrompted(true);
		return false;
	}
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Exceptions from sending the command are printed and swallowed.
				requestCrReport();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
    private void updateDistanceLabel() {
        // Own-location coordinates of 0 or -1 in either axis count as unknown and hide the label.
        if(deviceLocation !=null && myLocation != null && myLocation.getLatitude()!=0 && myLocation.getLongitude() != 0 && myLocation.getLatitude() != -1  && myLocation.getLongitude() != -1){
            findViewById(R.id.lbl_location).setVisibility(View.VISIBLE);
            double d = DistanceComputer.getDistance(deviceLocation.getLatitude(), deviceLocation.getLongitude(), myLocation.getLatitude(), myLocation.getLongitude());
            // Distances over 3,000,000 hide the label. Values under 1000 show in m. Larger values
            // are divided by 1000 and truncated, so 2500 shows as 2km.
            if(d<=3000000) {
                if (d < 1000)
                    ((TextView) findViewById(R.id.lbl_my_distance)).setText(getResources().getString(R.string.myDistance) + " " + (int) d + "m");
                else
                    ((TextView) findViewById(R.id.lbl_my_distance)).setText(getResources().getString(R.string.myDistance) + " " + (int) (d / 1000) + "km");
            }else{
                findViewById(R.id.lbl_location).setVisibility(View.GONE);
            }
        }else{
            findViewById(R.id.lbl_location).setVisibility(View.GONE);
        }
    }
    private void fitTrackView(){
		// Fits both points when both are known. With only one known it centers on that point at
		// zoom 16, and with neither it does nothing.
		if(myLocation != null && deviceLocation != null) {
			List<GeoPoint>  list = new LinkedList<>();
			list.add(deviceLocation);
			list.add(myLocation);
			mapFragment.showPoints(list);
		}else if(deviceLocation != null){
			CameraUpdate u = new CameraUpdate();
			u.setZoom(16);
			u.setTarget(deviceLocation);
			mapFragment.moveCamera(u);
		}else if(myLocation != null){
			CameraUpdate u = new CameraUpdate();
			u.setZoom(16);
			u.setTarget(myLocation);
			mapFragment.moveCamera(u);
		}
	}

	private void requestAddress(final GeoPoint location) {
		if (resetAddress) {
			lastAddressLocation = null;
			statusText.setText(UserSession.getInstance(this).getDeviceName() + ":"
					+ getResources().getString(R.string.requestServerAddress));
		}
		// An unchanged raw position skips the lookup entirely and keeps the current address text.
		if(lastAddressLocation != null && lastAddressLocation.getRawLatitude() == location.getRawLatitude() && lastAddressLocation.getRawLongitude() == location.getRawLongitude()){

		}else {
			// For zh-CN locales the server finds the address. VIP users whose address setting is 1
			// use the VIP endpoint, which also sends DeviceID. All other locales use the map's
			// reverse geocoder, which answers through onGeocodeResult.
			if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) {
				if (UserSession.getInstance(this).isVip() && UserSession.getInstance(this).getVipAddress() == 1) {
					ServerRequest request = new ServerRequest(DeviceTracking.this, 200, false, "GetVIPAddressByLatlng");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("DeviceID", deviceId);
					params.put("Lat", String.valueOf(location.getRawLatitude()));
					params.put("Lng", String.valueOf(location.getRawLongitude()));
					params.put("MapType", MapFragment.getMapTypeName());
					params.put("Language", Locale.getDefault().toString());
					request.setListener(DeviceTracking.this);
					request.send(params);
				} else {
					ServerRequest request = new ServerRequest(DeviceTracking.this, 200, false, "GetAddressByLatlng");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("Lat", String.valueOf(location.getRawLatitude()));
					params.put("Lng", String.valueOf(location.getRawLongitude()));
					params.put("MapType", MapFragment.getMapTypeName());
					params.put("Language", Locale.getDefault().toString());
					request.setListener(DeviceTracking.this);
					request.send(params);
				}
			} else {
				mapFragment.reverseGeocode(location);
			}
		}
		// The cache is updated even when the lookup was skipped.
		lastAddressLocation = location;
		resetAddress = false;
	}

	/**
	 * Set in onResume and cleared in onPause. It gates how own-location fixes are handled.
	 */
	private boolean resumed = false;

	private void requestTrackingData() {
		// The fixed Model value 0 and the session time zone go with every request. The reply comes
		// back through onResponse.
		ServerRequest request = new ServerRequest(DeviceTracking.this, 0, showLoading, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", UserSession.getInstance(this).getTimeZone());
		params.put("MapType", MapFragment.getMapTypeName());
		params.put("Language", Locale.getDefault().toString());
		request.setListener(DeviceTracking.this);
		request.send(params);
		showLoading = false;
	}
	private Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Converts the record's coordinates into a map point, then builds or updates the
				// marker and the info text. A non-numeric course makes Integer.parseInt throw, and
				// the catch below then skips the rest of this update.
				deviceLocation = MapFragment.toGeoPoint(trackData.latitude,trackData.longitude);

				requestAddress(deviceLocation);

				// The marker is created once and reused, with id "marker_" plus deviceId.
				if(deviceMarker == null) {
					deviceMarker = new DeviceMarker();
					deviceMarker.setId("marker_"+deviceId);
					deviceMarker.setMarkerType(MarkerIcons.DEVICE);
					deviceMarker.setOnMarkerClickListener(DeviceTracking.this);
				}
				deviceMarker.setPosition(deviceLocation);
				deviceMarker.setIconResource(DeviceStatusUtil
						.getMarkerIcon(Integer.parseInt(trackData.course), trackData.status));
				String statusInfo = "";
				String statusLabel="";
				// Status codes 0 to 4 map to labels. Any other code leaves the label empty, and a
				// statusNote goes on its own line.
				switch (trackData.status) {
					case 0:
						statusLabel = getResources().getString(R.string.online);
						break;
					case 1:
						statusLabel = getResources().getString(R.string.moving);
						break;
					case 2:
						statusLabel = getResources().getString(R.string.stay);
						break;
					case 3:
						statusLabel = getResources().getString(R.string.offline);
						break;
					case 4:
						statusLabel = getResources().getString(R.string.flameout);
						break;
				}
				if(trackData.statusNote!=null && trackData.statusNote.length()>0)
					statusLabel +="\n"+trackData.statusNote;

				String locTypeLabel = "";
				// Location type 3 and unknown codes leave this label empty.
				switch (trackData.locationType) {
					case 0:
						locTypeLabel = "LBS";
						break;
					case 1:
						locTypeLabel = getResources().getString(R.string.normalgps);
						break;
					case 2:
						locTypeLabel = "WIFI";
						break;
					case 4:
						locTypeLabel = "北斗";
						break;
					case 5:
						locTypeLabel = "GLONASS";
						break;

				}
				statusInfo += trackData.name+" "+locTypeLabel+" "+statusLabel+"\n";
				statusInfo += getResources().getString(R.string.postime)+":"+trackData.positionTime+"\n";
				statusInfo += getResources().getString(R.string.servertime)+":"+trackData.serverTime+"\n";
				statusInfo += getResources().getString(R.string.speed)+":"
						+ trackData.speed + "Km/h  " +getResources().getString(R.string.direction)+":"
						+ (getResources().getString(DeviceStatusUtil.getDirectionText(Integer
						.parseInt(trackData.course))));
				// Splits stop minutes into days, hours and minutes. For example, 1565 gives 1 day,
				// 2 hours and 5 minutes. Hours appear whenever days do, so 1440 shows 1 day, 0
				// hours and 0 minutes.
				if (trackData.stopped && trackData.stopMinutes != null && trackData.stopMinutes.length()>0) {
					int day = (Integer.parseInt(trackData.stopMinutes)) / 1440;
					int hour = (Integer.parseInt(trackData.stopMinutes) - day * 1440) / 60;
					int minute = Integer.parseInt(trackData.stopMinutes) - day * 1440
							- hour * 60;
					String duration = "";
					if (day > 0) {
						duration += day + getResources().getString(R.string.time_day);
					}
					if (hour > 0 || day > 0) {
						duration += hour + getResources().getString(R.string.time_hour);
					}
					duration += minute + getResources().getString(R.string.time_mintue);
					statusInfo += "\n" + getResources().getString(R.string.stopDuration)+ ":"+ duration;
				}
				deviceMarker.setInfo(statusInfo);

                // The marker is added again on every update, using the same object.
                mapFragment.addMarker(deviceMarker);

				if(centerOnDevice) {
					mapFragment.showInfoWindow(deviceMarker);

				}

				// Mode 2 recenters on each update, but zooms to 16 only on a one-shot center. Mode
				// 0 fits only on a one-shot center, and mode 1 leaves the camera alone.
				if(trackMode == 2){
					CameraUpdate u = new CameraUpdate();
					u.setTarget(deviceLocation);
                    if(centerOnDevice) {
                        u.setZoom(16);
                    }
					mapFragment.moveCamera(u);
				}else if(trackMode == 0){
					if(centerOnDevice) {
						fitTrackView();
					}
				}

                centerOnDevice = false;
                drawTrack();

                updateDistanceLabel();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    /**
     * Tracking mode shared across handlers: 0 fit, 1 follow own location, 2 follow device. It is
     * written only by onClick.
     */
    int trackMode = 0;

    /**
     * Draws a straight green line, 5 wide, from the device to the user, reusing one Polyline.
     * Nothing is drawn until both points are known.
     */
    public void drawTrack(){
        if (deviceLocation != null && myLocation != null) {
            if(trackLine == null){
                trackLine = new Polyline();
                trackLine.setColor(Color.rgb(0, 255, 51));
                trackLine.setWidth(5);
            }
            List<GeoPoint> points = new ArrayList<GeoPoint>();
            points.add(deviceLocation);
            points.add(myLocation);
            trackLine.setPoints(points);
            mapFragment.addPolyline(trackLine);
        }
    }

	/**
	 * Created lazily by dataHandler. Marker clicks come back through onMarkerClick.
	 */
	DeviceMarker deviceMarker;

	@Override
	public void onMarkerClick(DeviceMarker marker) {
		mapFragment.showInfoWindow(marker);
	}

	@Override
	public void onResponse(String requestType, int ret, String content) {
		// A ret of 0 means the body is parsed as a tracking reply. lat, lng and speed arrive as
		// strings and are parsed to doubles, and isStop equal to 1 marks the device as stopped.
		if (ret == 0) {
			try {
				JSONObject obj = new JSONObject(content);
				if (obj.getInt("state") == 0) {
					trackData = new DeviceRecord();
					trackData.id = UserSession.getInstance(this).getDeviceId();
					trackData.name = UserSession.getInstance(this).getDeviceName();
					trackData.positionTime = obj.getString("positionTime");
					trackData.serverTime = obj.getString("serverTime");
					trackData.longitude = Double.parseDouble(obj.getString("lng"));
					trackData.latitude = Double.parseDouble(obj.getString("lat"));
					trackData.course = obj.getString("course");
					trackData.speed = Double.parseDouble(obj.getString("speed"));
					trackData.stopped = obj.getInt("isStop") == 1;
					// The stm field is optional; if it is missing or fails to read, that error is
					// ignored.
					try{
						trackData.stopMinutes = obj.getString("stm");
					}catch(Exception ex){

					}
					trackData.locationType = obj.getInt("isGPS");

					trackData.statusNote = "";
					// A status such as "2-extra" gives status 2 and statusNote "extra". Text
					// after a second dash is dropped. Without a dash the field is read as a plain
					// integer.
					if(obj.getString("status").indexOf("-")>=0){
						String[] statusParts = obj.getString("status").split("-");
						trackData.status = Integer.parseInt(statusParts[0]);
						if(statusParts.length>1){
							trackData.statusNote=statusParts[1];
						}
					}else {
						trackData.status = obj.getInt("status");
					}
				}
				// the map is refreshed with the current record even when state is not 0
				dataHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				// A parse failure is printed and no map update is posted.
				e.printStackTrace();
			}
		} else if (content.length() > 0) {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(UserSession.getInstance(this).getDeviceName() + ":" + content);
		} else {
			statusText.setVisibility(View.GONE);
		}
	}
}
