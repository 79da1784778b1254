package map;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through points. Add it with MapFragment.addPolyline; after setPoints, adding it again
 * redraws it.
 */
public class Polyline {
	private int color;
	private float width;
	private boolean geodesic;
	private List<GeoPoint> points = new ArrayList<GeoPoint>();

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** Width in screen pixels. */
	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	/** Kept for the renderer; the stand-in view draws straight segments. */
	public boolean isGeodesic() {
		return geodesic;
	}

	public void setGeodesic(boolean geodesic) {
		this.geodesic = geodesic;
	}

	public List<GeoPoint> getPoints() {
		return points;
	}

	public void setPoints(List<GeoPoint> points) {
		this.points = new ArrayList<GeoPoint>(points);
	}
}
