package map;

/**
 * A marker on the map. Markers are kept by id: adding a marker whose id is already on the map
 * replaces the one shown.
 */
public class DeviceMarker {

	public interface OnMarkerClickListener {
		void onMarkerClick(DeviceMarker marker);
	}

	private String id;
	private String index;
	private String title;
	private String info;
	private GeoPoint position;
	private int iconResource;
	private int markerType;
	private OnMarkerClickListener onMarkerClickListener;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** Text shown in the info window. */
	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public GeoPoint getPosition() {
		return position;
	}

	public void setPosition(GeoPoint position) {
		this.position = position;
	}

	public int getIconResource() {
		return iconResource;
	}

	/** Drawable resource id of the marker's icon. */
	public void setIconResource(int iconResource) {
		this.iconResource = iconResource;
	}

	public int getMarkerType() {
		return markerType;
	}

	/** One of MarkerIcons. */
	public void setMarkerType(int markerType) {
		this.markerType = markerType;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
		this.onMarkerClickListener = onMarkerClickListener;
	}
}
