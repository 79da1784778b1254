package model;

/**
 * One user in the user tree.
 */
public class UserNode {
	public int userId;
	public String userName;
	public String loginName;
	public int parentId;
	/** Depth in the tree: 0 for the logged-in user. */
	public int level;
	/** 1 expanded, 0 collapsed. */
	public int expanded;
}
