package map;

/**
 * A camera position: target and zoom. Passed to MapFragment.moveCamera, where an unset target or
 * zoom keeps the current one. The camera status returned by the map also carries the visible
 * bounds (south-west corner as boundsMin, north-east corner as boundsMax).
 */
public class CameraUpdate {
	private float zoom = Float.NaN;
	private GeoPoint target;
	private GeoPoint boundsMin;
	private GeoPoint boundsMax;

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	boolean hasZoom() {
		return !Float.isNaN(zoom);
	}

	public GeoPoint getTarget() {
		return target;
	}

	public void setTarget(GeoPoint target) {
		this.target = target;
	}

	public GeoPoint getBoundsMin() {
		return boundsMin;
	}

	public GeoPoint getBoundsMax() {
		return boundsMax;
	}

	void setBounds(GeoPoint boundsMin, GeoPoint boundsMax) {
		this.boundsMin = boundsMin;
		this.boundsMax = boundsMax;
	}
}
