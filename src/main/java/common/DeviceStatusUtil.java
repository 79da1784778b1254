package common;

import cn.veldarel.dyugps2.R;

/**
 * Marker icons and direction texts of a device. Status: 0 online, 1 moving, 2 stopped,
 * 3 offline, 4 engine off. Course in degrees, 0 = north, clockwise.
 */
public class DeviceStatusUtil {

	private static final int[] MOVING_ICONS = { R.drawable.status_moving, R.drawable.status_moving_ne,
			R.drawable.status_moving_e, R.drawable.status_moving_se, R.drawable.status_moving_s,
			R.drawable.status_moving_sw, R.drawable.status_moving_w, R.drawable.status_moving_nw };

	private static final int[] DIRECTION_TEXTS = { R.string.dir_north, R.string.dir_northeast,
			R.string.dir_east, R.string.dir_southeast, R.string.dir_south, R.string.dir_southwest,
			R.string.dir_west, R.string.dir_northwest };

	/** Drawable id of the marker: a dot per status, an arrow along the course while moving. */
	public static int getMarkerIcon(int course, int status) {
		switch (status) {
		case 0:
			return R.drawable.status_online;
		case 1:
			return MOVING_ICONS[sector(course)];
		case 2:
			return R.drawable.status_stopped;
		case 4:
			return R.drawable.status_engine_off;
		default:
			return R.drawable.status_offline;
		}
	}

	/** String id of the compass direction of the course (eight directions). */
	public static int getDirectionText(int course) {
		return DIRECTION_TEXTS[sector(course)];
	}

	/** 0 north, 1 north-east ... 7 north-west; each sector is 45 degrees centred on its direction. */
	private static int sector(int course) {
		int c = ((course % 360) + 360) % 360;
		return ((c * 2 + 45) / 90) % 8;
	}
}
