package map;

/**
 * A position on the map. It has three coordinate pairs: raw (as the device and the server give
 * them), map (as the map draws them) and converted (as handed to other apps, e.g. navigation).
 * The map is a plain stand-in view with no datum shift, so the three pairs are equal and one pair
 * is stored.
 */
public class GeoPoint {
	private final double latitude;
	private final double longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	// map coordinates
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	// raw coordinates
	public double getRawLatitude() {
		return latitude;
	}

	public double getRawLongitude() {
		return longitude;
	}

	// converted coordinates
	public double getConvertedLatitude() {
		return latitude;
	}

	public double getConvertedLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
