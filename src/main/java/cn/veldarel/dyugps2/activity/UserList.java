/*
 * Shows the logged-in user's account tree as an indented list that can be expanded and collapsed.
 * The tree is held in the static Application.userList, in display order with each node followed by
 * its descendants, and in Application.userMap by user id. Both outlive this activity, so it
 * requests the root only when they are empty. Tapping a collapsed node fetches its sub-users and
 * splices them in after it. Tapping an expanded node removes its descendants. A long press loads
 * that user's devices into Application and makes that user the session's current one.
 */
package cn.veldarel.dyugps2.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.Application;
import cn.veldarel.util.ServerRequest;
import model.UserNode;
import common.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserList extends BActivity implements ServerRequest.ResponseListener, View.OnClickListener {

	private ListView listView;

	private UserAdapter adapter;
	/**
	 * Value of UserNode.expanded that marks an open node; 0 means closed.
	 */
	private final int expandedState = 1;

	private void requestUserDevices(int id) {
		ServerRequest request = new ServerRequest(this, 0, getString(R.string.my_device_list_loading), "GetUserDevices");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", id);
		request.setListener(this);
		request.send(params);
	}

	// 去除子节点
	private void collapseChildren(int index) {
		// i is not incremented because each remove shifts the next entry into i. With [A0, B1, C2,
		// D1], collapsing index 1 removes C (level 2 > 1), then stops at D (level 1), leaving [A0,
		// B1, D1].
		for (int i = index + 1; i < Application.userList.size();) {
			if (Application.userList.get(i).level > Application.userList.get(index).level) {
				Application.userList.remove(i);
			} else {
				break;
			}
		}
	}

	public void onResponse(String method, int requestId, String results) {
		try {
			JSONObject json = new JSONObject(results);
			// Only replies to request 0 whose state and userState are both 0 are used; anything
			// else is silently ignored.
			if (requestId == 0 && json.getInt("state") == 0 && json.getInt("userState") == 0) {
				List<UserNode> tmp = new ArrayList<UserNode>();

				JSONArray arr = json.getJSONArray("userList");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject item = arr.getJSONObject(i);
					UserNode node = new UserNode();
					// The first entry is the tapped node itself, so it is marked open; the rest
					// arrive closed.
					if (i == 0) {
						node.expanded = expandedState;
					} else {
						node.expanded = 0;
					}
					node.userId = item.getInt("userID");
					node.userName = item.getString("userName");
					node.parentId = item.getInt("parentID");
					node.loginName = item.getString("loginName");

					// The logged-in user is level 0. A node whose parent is not yet in userMap is
					// level 1. Otherwise it is one below its parent, so a child of a level-1 node
					// becomes 2.
					if (item.getInt("userID") == UserSession.getInstance(this).getLoginUserId()) {
						node.level = 0;
					} else {
						if (!Application.userMap.containsKey(node.parentId)) {
							node.level = 1;
						} else {
							node.level = Application.userMap.get(node.parentId).level + 1;
						}
					}

					tmp.add(node);
					// Nodes are added to the map in order, so a later node in the same reply can
					// find a parent that appeared earlier in it.
					Application.userMap.put(node.userId, node);
				}

				// suppose the first one is the parent
				if (Application.userList.size() != 0) {
					for (int i = 0; i < Application.userList.size(); i++) {
						// The matching node is removed and the fetched list, which starts with
						// that node, is inserted at the same index, so its children follow it
						// directly. If no node matches, the list is unchanged though userMap was
						// still updated.
						if (Application.userList.get(i).userId == tmp.get(0).userId) {
							if (i != Application.userList.size() - 1) {
								Application.userList.remove(i);
								Application.userList.addAll(i, tmp);
							} else {
								Application.userList.remove(i);
								Application.userList.addAll(tmp);
							}
							break;
						}
					}
				} else {
					Application.userList.addAll(tmp);
				}
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.user_list_back:
			finish();
			break;
		case R.id.show_map:
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_list);

		this.findViewById(R.id.user_list_back).setOnClickListener(this);
		this.findViewById(R.id.show_map).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listView);
		adapter = new UserAdapter(this);
		listView.setAdapter(adapter);
		// The expanded flag is reset both in the list and on the map node so both structures
		// agree.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (Application.userList.get(position).expanded == expandedState) {
					Application.userList.get(position).expanded = 0;
					Application.userMap.get(Application.userList.get(position).userId).expanded = 0;
					collapseChildren(position);
					adapter.notifyDataSetChanged();
				} else {
					// Expanding goes through the server; the node is marked open only when the
					// reply arrives.
					requestUserDevices(Application.userList.get(position).userId);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// PageCount 999999 on page 1 asks for all of the user's devices in a single page.
				ServerRequest request = new ServerRequest(UserList.this, 1, false, "GetDeviceList", true);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("ID", Application.userList.get(position).userId);
				params.put("PageNo", 1);
				params.put("PageCount", 999999);
				params.put("TypeID", 0);
				params.put("IsAll", true);
				params.put("Language", Locale.getDefault().toString());

				request.setListener(new ServerRequest.ResponseListener() {
					public void onResponse(String method, int requestId, String results) {
						try {
							JSONObject json = new JSONObject(results);
							if (json.getInt("state") == 0) {
								((Application) getApplication()).setDeviceArray(json.getJSONArray("arr"), results);
								// Changing the session's user id is what moves the admin icon in
								// getView to this row once the list is redrawn.
								UserSession.getInstance(UserList.this).setUserId(Application.userList.get(position).userId);
								// The redraw is posted through the handler rather than done inside
								// this callback.
								handler.sendEmptyMessage(0);
							} else {
								Toast.makeText(UserList.this, R.string.load_user_devices_failed, 3000).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				request.send(params);

				return true;
			}
		});

		if (Application.userMap == null || Application.userMap.size() == 0 || Application.userList == null || Application.userList.size() == 0) {
			// The login user id is used as the root; setting it as the current user too makes the
			// root row show the admin icon.
			requestUserDevices(UserSession.getInstance(this).getLoginUserId());
			UserSession.getInstance(this).setUserId(UserSession.getInstance(this).getLoginUserId());
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private class UserAdapter extends BaseAdapter {
		private Context context;

		public UserAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return Application.userList.size();
		}

		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder;
			View view;
			if (null == arg1) {
				holder = new ViewHolder();

				view = LayoutInflater.from(context).inflate(R.layout.child_item, arg2, false);
				holder.arrowView = (ImageView) view.findViewById(R.id.arrowView);
				holder.avatarView = (ImageView) view.findViewById(R.id.avatarView);
				holder.nameView = (TextView) view.findViewById(R.id.nameView);

				view.setTag(holder);
			} else {
				view = arg1;

				holder = (ViewHolder) view.getTag();
			}

			// Indents by level: the left padding is level × 50 pixels, so a level-2 node gets 100.
			holder.arrowView.setPadding(Application.userList.get(arg0).level * 50, holder.arrowView.getPaddingTop(), holder.arrowView.getPaddingEnd(), holder.arrowView.getPaddingBottom());

			if (Application.userList.get(arg0).expanded == expandedState) {
				holder.arrowView.setImageResource(R.drawable.list_group_expand);
			} else {
				holder.arrowView.setImageResource(R.drawable.list_group_collaps);
			}

			// The admin icon marks the row of the session's current user, not an account role.
			if (Application.userList.get(arg0).userId == UserSession.getInstance(UserList.this).getUserId())
				holder.avatarView.setImageResource(R.drawable.admin);
			else
				holder.avatarView.setImageResource(R.drawable.normaluser);

			holder.nameView.setText(Application.userList.get(arg0).userName);

			return view;
		}
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView arrowView;
		ImageView avatarView;
		TextView nameView;
	}
}
