package map;

/**
 * Callbacks of MapFragment. All of them run on the main thread.
 */
public interface MapListener {

	/** The camera moved (by code or by dragging the map). */
	interface OnStatusChangedListener {
		void onStatusChanged(CameraUpdate status);
	}

	/** A new fix of the user's own location, while my location is enabled. */
	interface OnMyLocationListener {
		void onMyLocationChanged(GeoPoint location);
	}

	/** Result of MapFragment.reverseGeocode: the address text, or "" when none was found. */
	interface OnGeocodeListener {
		void onGeocodeResult(String address);
	}

	/** The info window of a marker was clicked (the window closes). */
	interface OnPopClickListener {
		void onPopClick(DeviceMarker marker);
	}

	/** The map view is ready. */
	interface OnMapLoadedListener {
		void onMapLoaded();
	}
}
