package map;

/**
 * Marker types (DeviceMarker.setMarkerType). A marker whose icon resource cannot
 * be drawn is shown as a dot in its type's colour.
 */
public final class MarkerIcons {
	public static final int DEVICE = 1;
	public static final int WAYPOINT = 2;
	public static final int CURRENT = 3;

	private MarkerIcons() {
	}
}
