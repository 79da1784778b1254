package model;

/**
 * One warning message of a device.
 */
public class WarnItem {
	public int id;
	/** Device name. */
	public String name;
	/** Warning text. */
	public String warn;
	public String createDate;
	public String deviceDate;
	public boolean read;
}
