// The tile view of this fragment is a plain stand-in for the map renderer: a solid background
// colour (per layer), the markers drawn as their icons (or coloured dots), the polylines as lines
// and the own location as a blue dot, all projected with the camera (Web Mercator). Markers,
// camera, info window, listeners, my location (LocationManager) and reverse geocoding (Geocoder)
// are the app's own logic and work as on the real map.
package map;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Camera, markers, polylines, info marker and own-location state are held in fields that outlive
 * the views. onCreateView builds the views and onDestroyView drops them. Every method that touches
 * a view checks it for null, so calls made while no view exists only update state, and the next
 * view draws from that state.
 */
public class MapFragment extends Fragment {

	/**
	 * These bounds are used by clampZoom and by the downward search in showPoints.
	 */
	private static final float MIN_ZOOM = 3f;
	private static final float MAX_ZOOM = 20f;
	/**
	 * projectY clamps latitudes to this value, so the sine never reaches ±1, where the logarithm
	 * would be infinite.
	 */
	private static final double MAX_LATITUDE = 85.05112878;

	/** 1, 3, 4, 5 other map sources, 2 Google (Login picks it; street view needs it). */
	private static int mapType = 2;
	/** 1 normal, 2 satellite. */
	private static int mapLayer = 1;

	public static MapFragment newInstance() {
		return new MapFragment();
	}

	public static int getMapType() {
		return mapType;
	}

	/**
	 * These fields are static, so the change affects every instance and the background of any view
	 * created later.
	 */
	public static void setMapType(int type, int layer) {
		mapType = type;
		mapLayer = layer;
	}

	/** Name of the map source, sent to the server as MapType. */
	public static String getMapTypeName() {
		switch (mapType) {
		case 1:
			return "baidu";
		case 2:
			return "google";
		case 3:
			return "amap";
		case 4:
			return "osm";
		case 5:
			return "mapbox";
		default:
			// An unknown source number is sent as its digits, so 7 becomes "7".
			return String.valueOf(mapType);
		}
	}

	public static GeoPoint toGeoPoint(double lat, double lng) {
		return new GeoPoint(lat, lng);
	}

	/**
	 * Listener callbacks are posted through this main-looper handler, so they run on the UI thread
	 * even when they start on the geocoding thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Keyed by marker id. The LinkedHashMap iterates in insertion order, and replacing an existing
	 * id keeps its original slot, so draw order and tap priority follow the order in which ids
	 * were first added.
	 */
	private final LinkedHashMap<String, DeviceMarker> markers = new LinkedHashMap<String, DeviceMarker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();

	/**
	 * The camera starts at 0,0 at the minimum zoom until moveCamera, setZoom, showPoints or a drag
	 * changes it.
	 */
	private GeoPoint target = new GeoPoint(0, 0);
	private float zoom = MIN_ZOOM;

	/**
	 * The marker whose info text is shown. Null means the info window is hidden.
	 */
	private DeviceMarker infoMarker;
	private GeoPoint myLocation;
	private boolean myLocationEnabled = false;
	/**
	 * True once at least one provider request has succeeded. It makes repeated start and stop
	 * calls no-ops.
	 */
	private boolean locationUpdatesOn = false;
	private Context appContext;

	private FrameLayout rootView;
	private MapView mapView;
	private TextView infoView;

	private MapListener.OnStatusChangedListener statusChangedListener;
	private MapListener.OnMyLocationListener myLocationListener;
	private MapListener.OnGeocodeListener geocodeListener;
	private MapListener.OnPopClickListener popClickListener;
	private MapListener.OnMapLoadedListener mapLoadedListener;

	// ---------------------------------------------------------------- lifecycle

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The application context is kept so that geocoding, location and display metrics still
		// work while no view exists, without holding the activity.
		appContext = context.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = getActivity();
		rootView = new FrameLayout(ctx);
		// The colour comes from the static layer at the time the view is built.
		rootView.setBackgroundColor(layerColor());

		mapView = new MapView(ctx);
		rootView.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		infoView = new TextView(ctx);
		infoView.setBackgroundColor(Color.WHITE);
		infoView.setTextColor(Color.BLACK);
		infoView.setTextSize(13);
		int pad = dp(8);
		infoView.setPadding(pad, pad, pad, pad);
		infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The marker is captured first because hideInfoWindow sets infoMarker to null, and
				// the listener must receive the marker that was shown.
				DeviceMarker marker = infoMarker;
				hideInfoWindow();
				if (popClickListener != null) {
					popClickListener.onPopClick(marker);
				}
			}
		});
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		lp.topMargin = dp(8);
		lp.leftMargin = dp(8);
		lp.rightMargin = dp(8);
		rootView.addView(infoView, lp);
		// Applies the current infoMarker to the new view, so an info window opened before the view
		// was rebuilt shows again.
		updateInfoWindow();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Posted so it runs after onViewCreated returns. The listener field is read when the
		// runnable runs, so a listener set right after this call still gets the callback.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mapLoadedListener != null) {
					mapLoadedListener.onMapLoaded();
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the views are released. Markers, lines, camera and listeners stay for the next
		// onCreateView.
		rootView = null;
		mapView = null;
		infoView = null;
	}

	// The activities also call onResume / onPause themselves: both are safe to run twice.
	@Override
	public void onResume() {
		super.onResume();
		// startLocationUpdates returns early when own location is off or updates are already
		// running, so a second call changes nothing.
		startLocationUpdates();
	}

	@Override
	public void onPause() {
		// stopLocationUpdates returns early unless updates are on, so calling it twice is
		// harmless.
		stopLocationUpdates();
		super.onPause();
	}

	// ---------------------------------------------------------------- listeners

	public void setOnFMapStatusChangedListener(MapListener.OnStatusChangedListener listener) {
		statusChangedListener = listener;
	}

	public void setOnFMyLocationListener(MapListener.OnMyLocationListener listener) {
		myLocationListener = listener;
	}

	public void setOnGeocodeListener(MapListener.OnGeocodeListener listener) {
		geocodeListener = listener;
	}

	public void setOnPopClickListener(MapListener.OnPopClickListener listener) {
		popClickListener = listener;
	}

	public void setOnFMapLoadedListener(MapListener.OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}

	// ---------------------------------------------------------------- map source and layer

	public void setMapLayer(int source, int layer) {
		// Updates the static source and layer first, then recolours the background only if a view
		// exists.
		setMapType(source, layer);
		if (rootView != null) {
			rootView.setBackgroundColor(layerColor());
		}
		redraw();
	}

	public int getMapSource() {
		return mapType;
	}

	private static int layerColor() {
		return mapLayer == 2 ? Color.rgb(0x3b, 0x4a, 0x3a) : Color.rgb(0xed, 0xe8, 0xdc);
	}

	// ---------------------------------------------------------------- camera

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/** Moves to the update's target and zoom; either one left unset keeps the current value. */
	public void moveCamera(CameraUpdate update) {
		// A null target keeps the current target. A NaN zoom, which is the CameraUpdate default,
		// keeps the current zoom, and any other zoom is clamped to 3–20.
		if (update.getTarget() != null) {
			target = update.getTarget();
		}
		if (update.hasZoom()) {
			zoom = clampZoom(update.getZoom());
		}
		cameraChanged();
	}

	public void setZoom(float level) {
		zoom = clampZoom(level);
		cameraChanged();
	}

	/** The current camera: zoom, target and the visible bounds. */
	public CameraUpdate getCameraStatus() {
		CameraUpdate status = new CameraUpdate();
		status.setTarget(target);
		status.setZoom(zoom);
		// Works in world pixels. For example, at zoom 3 and density 1 the world is 2048 px wide,
		// and target 0,0 lies at cx = cy = 1024. A 1024 px wide view then spans x 512–1536, which
		// is 0.25–0.75 of the world, or longitude -90 to 90.
		double world = worldSize(zoom);
		double cx = projectX(target.getLongitude()) * world;
		double cy = projectY(target.getLatitude()) * world;
		double halfW = viewWidth() / 2.0;
		double halfH = viewHeight() / 2.0;
		// Screen y grows southward, so cy + halfH is the south edge. Combined with the west edge,
		// that makes min the south-west corner and max the north-east corner.
		GeoPoint min = new GeoPoint(unprojectY((cy + halfH) / world), unprojectX((cx - halfW) / world));
		GeoPoint max = new GeoPoint(unprojectY((cy - halfH) / world), unprojectX((cx + halfW) / world));
		status.setBounds(min, max);
		return status;
	}

	/**
	 * Centres the camera on the points and takes the largest zoom whose viewport (less a margin)
	 * holds them all.
	 */
	public void showPoints(List<GeoPoint> points) {
		// A null or empty list leaves the camera unchanged.
		if (points == null || points.isEmpty()) {
			return;
		}
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GeoPoint p : points) {
			double x = projectX(p.getLongitude());
			double y = projectY(p.getLatitude());
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		// The centre is the midpoint in projected space, so its latitude is not the plain mean of
		// the two latitudes in degrees.
		target = new GeoPoint(unprojectY((minY + maxY) / 2), unprojectX((minX + maxX) / 2));
		int margin = dp(40);
		// A 40 dp margin is taken from each side, but at least half the view always stays usable.
		// At density 1 a 1080 px view leaves 1000 px, and a 100 px view leaves 50 px, not 20 px.
		double w = Math.max(viewWidth() - 2 * margin, viewWidth() / 2.0);
		double h = Math.max(viewHeight() - 2 * margin, viewHeight() / 2.0);
		// Tries whole zoom levels from 20 downward. With an x span of 0.01 and a usable width of
		// 1000 px at density 1, zoom 9 gives 1310 px, which is too wide, and zoom 8 gives 655 px,
		// which fits. A single point has zero span and stays at 20. The search stops at 3 even
		// when the points still do not fit.
		float z = MAX_ZOOM;
		while (z > MIN_ZOOM && ((maxX - minX) * worldSize(z) > w || (maxY - minY) * worldSize(z) > h)) {
			z -= 1;
		}
		zoom = z;
		cameraChanged();
	}

	private float clampZoom(float z) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
	}

	private void cameraChanged() {
		redraw();
		// Removing before posting merges several camera changes in one main-loop pass into a
		// single status report, which carries the final camera.
		mainHandler.removeCallbacks(notifyStatus);
		mainHandler.post(notifyStatus);
	}

	private final Runnable notifyStatus = new Runnable() {
		@Override
		public void run() {
			if (statusChangedListener != null) {
				statusChangedListener.onStatusChanged(getCameraStatus());
			}
		}
	};

	// Web Mercator: x and y from 0 to 1 across the world, the world being 256dp * 2^zoom wide.
	private static double projectX(double lng) {
		return (lng + 180.0) / 360.0;
	}

	private static double projectY(double lat) {
		double l = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
		double s = Math.sin(Math.toRadians(l));
		// Latitude 0 gives sine 0 and log 1 = 0, so y = 0.5. Northern latitudes give smaller y.
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private static double unprojectX(double x) {
		return x * 360.0 - 180.0;
	}

	private static double unprojectY(double y) {
		// This is the inverse of projectY, so y = 0.5 returns latitude 0.
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	private double worldSize(float z) {
		// At density 2 and zoom 3 the world is 256 × 2 × 8 = 4096 px wide.
		return 256.0 * metrics().density * Math.pow(2, z);
	}

	private DisplayMetrics metrics() {
		if (appContext != null) {
			return appContext.getResources().getDisplayMetrics();
		}
		// Before onAttach there is no app context, so the system display metrics are used.
		return android.content.res.Resources.getSystem().getDisplayMetrics();
	}

	private int viewWidth() {
		if (mapView != null && mapView.getWidth() > 0) {
			return mapView.getWidth();
		}
		// Before layout the view width is 0, so the display size is used, and showPoints or
		// getCameraStatus called early computes against the whole screen.
		return metrics().widthPixels;
	}

	private int viewHeight() {
		if (mapView != null && mapView.getHeight() > 0) {
			return mapView.getHeight();
		}
		return metrics().heightPixels;
	}

	private int dp(float value) {
		return Math.round(value * metrics().density);
	}

	// ---------------------------------------------------------------- markers, info window, lines

	/** Adds the marker, or replaces the marker with the same id. */
	public void addMarker(DeviceMarker marker) {
		// A marker with a null id is also kept, under the null key. A second marker with the same
		// id replaces the first.
		markers.put(marker.getId(), marker);
		// If the replaced marker is the one in the info window, the window switches to the new
		// object and shows its text.
		if (infoMarker != null && sameId(infoMarker, marker)) {
			infoMarker = marker;
			updateInfoWindow();
		}
		redraw();
	}

	public void removeMarker(DeviceMarker marker) {
		markers.remove(marker.getId());
		if (infoMarker != null && sameId(infoMarker, marker)) {
			hideInfoWindow();
		}
		redraw();
	}

	public void clearMarkers() {
		markers.clear();
		hideInfoWindow();
		redraw();
	}

	/** Shows the marker's info text over the map; clicking it calls the OnPopClickListener. */
	public void showInfoWindow(DeviceMarker marker) {
		infoMarker = marker;
		updateInfoWindow();
	}

	public void hideInfoWindow() {
		infoMarker = null;
		updateInfoWindow();
	}

	private void updateInfoWindow() {
		if (infoView == null) {
			return;
		}
		if (infoMarker == null) {
			infoView.setVisibility(View.GONE);
		} else {
			// A null info string shows as empty text, not as "null".
			infoView.setText(infoMarker.getInfo() != null ? infoMarker.getInfo() : "");
			infoView.setVisibility(View.VISIBLE);
		}
	}

	private static boolean sameId(DeviceMarker a, DeviceMarker b) {
		// Two null ids count as the same id.
		return a.getId() == null ? b.getId() == null : a.getId().equals(b.getId());
	}

	/** Adds the line; adding it again (e.g. after setPoints) just redraws it. */
	public void addPolyline(Polyline polyline) {
		// contains() relies on Polyline's equals, so adding the same line again after its points
		// change only redraws it.
		if (!polylines.contains(polyline)) {
			polylines.add(polyline);
		}
		redraw();
	}

	private void redraw() {
		// invalidate() schedules onDraw. Without a view nothing is drawn until the next one is
		// created.
		if (mapView != null) {
			mapView.invalidate();
		}
	}

	// ---------------------------------------------------------------- reverse geocoding

	/** Looks up the address of the point off the main thread; the OnGeocodeListener gets it. */
	public void reverseGeocode(final GeoPoint point) {
		// The context is captured at call time. When it is null the thread skips the lookup and
		// still reports an empty string.
		final Context ctx = appContext;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String text = "";
				try {
					if (ctx != null) {
						Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
						// Uses the raw coordinates and asks for at most one address.
						List<Address> list = geocoder.getFromLocation(point.getRawLatitude(), point.getRawLongitude(), 1);
						if (list != null && !list.isEmpty()) {
							Address address = list.get(0);
							StringBuilder sb = new StringBuilder();
							// getMaxAddressLineIndex() is -1 when there are no lines, so the loop
							// does not run and the text stays empty.
							for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
								if (sb.length() > 0) {
									sb.append(' ');
								}
								sb.append(address.getAddressLine(i));
							}
							text = sb.toString();
						}
					}
				} catch (Exception e) {
					// Any failure, such as no geocoder service or no network, leaves the text
					// empty.
					e.printStackTrace();
				}
				final String result = text;
				// Exactly one result, possibly empty, reaches the listener on the main thread. The
				// listener is read at delivery time.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (geocodeListener != null) {
							geocodeListener.onGeocodeResult(result);
						}
					}
				});
			}
		}).start();
	}

	// ---------------------------------------------------------------- my location

	/**
	 * Shows the own location and reports each fix to the OnMyLocationListener while the fragment
	 * is resumed (last known location first, then GPS and network updates).
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			// When not resumed, nothing starts now. onResume starts the updates later because
			// myLocationEnabled is already true.
			if (isResumed()) {
				startLocationUpdates();
			}
		} else {
			stopLocationUpdates();
			// Clearing the fix removes the blue dot on the next draw.
			myLocation = null;
			redraw();
		}
	}

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliverLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private void startLocationUpdates() {
		if (!myLocationEnabled || locationUpdatesOn || appContext == null) {
			return;
		}
		LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		Location last = null;
		List<String> providers = lm.getAllProviders();
		// Only GPS and network are used, in that order, and only those providers the manager
		// lists.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!providers.contains(provider)) {
				continue;
			}
			try {
				// Asks for a fix at most every 2000 ms with no minimum distance, delivered on the
				// main looper.
				lm.requestLocationUpdates(provider, 2000, 0, locationListener, Looper.getMainLooper());
				// Set only after a request succeeds. Without location permission both requests
				// throw, the flag stays false, and the next onResume tries again.
				locationUpdatesOn = true;
				Location l = lm.getLastKnownLocation(provider);
				// Keeps the newer of the two last-known fixes, judged by fix time.
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			} catch (SecurityException e) {
				// no location permission
				e.printStackTrace();
			}
		}
		if (last != null) {
			final Location fix = last;
			// The last-known fix is posted so the listener runs after this method returns, not in
			// the middle of onResume.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					deliverLocation(fix);
				}
			});
		}
	}

	private void stopLocationUpdates() {
		if (!locationUpdatesOn || appContext == null) {
			return;
		}
		LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			lm.removeUpdates(locationListener);
		}
		locationUpdatesOn = false;
	}

	private void deliverLocation(Location location) {
		// Fixes that arrive after own location was turned off are dropped, including an already
		// posted last-known fix.
		if (!myLocationEnabled || location == null) {
			return;
		}
		myLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
		redraw();
		if (myLocationListener != null) {
			myLocationListener.onMyLocationChanged(myLocation);
		}
	}

	// ---------------------------------------------------------------- stand-in view

	/** Draws lines, markers and the own location projected with the camera; taps and drags. */
	private class MapView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Caches drawables by resource id, including null results for ids that failed.
		 */
		private final SparseArray<Drawable> icons = new SparseArray<Drawable>();
		private final int touchSlop;
		private float downX, downY, lastX, lastY;
		private boolean dragging;

		MapView(Context context) {
			super(context);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		private float screenX(GeoPoint p) {
			double world = worldSize(zoom);
			// A point equal to the target lands at the view's centre. A point 0.001 further east
			// in projected x, on a 4096 px world, lands about 4 px to the right.
			return (float) ((projectX(p.getLongitude()) - projectX(target.getLongitude())) * world + getWidth() / 2.0);
		}

		private float screenY(GeoPoint p) {
			double world = worldSize(zoom);
			return (float) ((projectY(p.getLatitude()) - projectY(target.getLatitude())) * world + getHeight() / 2.0);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The new size changes the visible bounds, so listeners get a fresh status report.
			cameraChanged();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// Lines are drawn first, then the own location, then the markers, so markers stay on
			// top. A line with fewer than two points draws nothing.
			for (Polyline line : polylines) {
				List<GeoPoint> pts = line.getPoints();
				paint.setColor(line.getColor());
				paint.setStrokeWidth(line.getWidth());
				for (int i = 1; i < pts.size(); i++) {
					canvas.drawLine(screenX(pts.get(i - 1)), screenY(pts.get(i - 1)), screenX(pts.get(i)), screenY(pts.get(i)), paint);
				}
			}

			paint.setStyle(Paint.Style.FILL);
			if (myLocation != null) {
				float x = screenX(myLocation), y = screenY(myLocation);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(x, y, dp(8), paint);
				paint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
				canvas.drawCircle(x, y, dp(6), paint);
			}

			paint.setTextSize(dp(12));
			paint.setTextAlign(Paint.Align.CENTER);
			for (DeviceMarker marker : markers.values()) {
				if (marker.getPosition() == null) {
					continue;
				}
				float x = screenX(marker.getPosition()), y = screenY(marker.getPosition());
				// Half the marker height, used to place the title. It is 12 dp for a dot and half
				// the icon's height once an icon is drawn.
				int half = dp(12);
				Drawable icon = icon(marker.getIconResource());
				if (icon != null) {
					// An icon without an intrinsic size is drawn as a 24 dp square.
					int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 2 * half;
					int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 2 * half;
					half = h / 2;
					icon.setBounds(Math.round(x - w / 2f), Math.round(y - h / 2f), Math.round(x + w / 2f), Math.round(y + h / 2f));
					icon.draw(canvas);
				} else {
					paint.setColor(Color.WHITE);
					canvas.drawCircle(x, y, dp(9), paint);
					paint.setColor(typeColor(marker.getMarkerType()));
					canvas.drawCircle(x, y, dp(7), paint);
				}
				if (marker.getTitle() != null && marker.getTitle().length() > 0) {
					paint.setColor(Color.BLACK);
					// The title is centred horizontally, with its baseline 14 dp below the bottom
					// edge of the marker.
					canvas.drawText(marker.getTitle(), x, y + half + dp(14), paint);
				}
			}
		}

		private int typeColor(int type) {
			switch (type) {
			case MarkerIcons.DEVICE:
				return Color.rgb(0x15, 0x65, 0xc0);
			case MarkerIcons.WAYPOINT:
				return Color.rgb(0xef, 0x6c, 0x00);
			case MarkerIcons.CURRENT:
				return Color.rgb(0xc6, 0x28, 0x28);
			default:
				return Color.rgb(0x6a, 0x1b, 0x9a);
			}
		}

		/** The icon drawable, or null when the id is no drawable resource. */
		private Drawable icon(int resId) {
			// Ids whose top byte is zero, including the default 0, are skipped without a resource
			// lookup, and the marker is drawn as a coloured dot.
			if ((resId >>> 24) == 0) {
				return null;
			}
			int cached = icons.indexOfKey(resId);
			if (cached >= 0) {
				return icons.valueAt(cached);
			}
			Drawable d = null;
			try {
				d = getContext().getDrawable(resId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed lookup is cached as null, so it is not retried on every draw.
			icons.put(resId, d);
			return d;
		}

		private DeviceMarker markerAt(float x, float y) {
			DeviceMarker hit = null;
			// A tap counts as hitting a marker within 20 dp of its centre.
			float radius = dp(20);
			for (DeviceMarker marker : markers.values()) {
				if (marker.getPosition() == null) {
					continue;
				}
				float dx = screenX(marker.getPosition()) - x, dy = screenY(marker.getPosition()) - y;
				if (dx * dx + dy * dy <= radius * radius) {
					hit = marker; // the last one drawn is on top
				}
			}
			return hit;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				dragging = false;
				// Returning true on ACTION_DOWN is what makes the view receive the following move
				// and up events.
				return true;
			case MotionEvent.ACTION_MOVE:
				// Movement within the touch slop still counts as a tap. Once the slop is exceeded,
				// the gesture stays a drag until it ends.
				if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					double world = worldSize(zoom);
					// The finger's pixel movement since the last event is subtracted from the
					// centre, so the map follows the finger.
					double cx = projectX(target.getLongitude()) - (event.getX() - lastX) / world;
					double cy = projectY(target.getLatitude()) - (event.getY() - lastY) / world;
					target = new GeoPoint(unprojectY(cy), unprojectX(cx));
					cameraChanged();
					lastX = event.getX();
					lastY = event.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				// Only a gesture that never became a drag counts as a tap. It performs the view's
				// click, then notifies the topmost marker within reach, if that marker has a
				// listener.
				if (!dragging) {
					performClick();
					DeviceMarker hit = markerAt(event.getX(), event.getY());
					if (hit != null && hit.getOnMarkerClickListener() != null) {
						hit.getOnMarkerClickListener().onMarkerClick(hit);
					}
				}
				return true;
			default:
				return super.onTouchEvent(event);
			}
		}

		@Override
		public boolean performClick() {
			return super.performClick();
		}
	}
}
