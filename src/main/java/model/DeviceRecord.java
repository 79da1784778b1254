package model;

/**
 * One device position as the map screens read it (monitoring list, tracking, history points).
 */
public class DeviceRecord {
	public int id;
	public String name;
	public String positionTime;
	public String serverTime;
	public double latitude;
	public double longitude;
	/** Course in degrees, as the server sends it. */
	public String course;
	/** Km/h. */
	public double speed;
	/** 0 online, 1 moving, 2 stopped, 3 offline, 4 engine off. */
	public int status;
	/** Text after the dash of a status such as "3-note". */
	public String statusNote;
	/** 0 LBS, 1 GPS, 2 WIFI, 4 BeiDou, 5 GLONASS. */
	public int locationType;
	public boolean stopped;
	/** Stop time in minutes. */
	public String stopMinutes;
	public int isXm;
	public int voice;
	/** Position time of a history point. */
	public String pointTime;
}
