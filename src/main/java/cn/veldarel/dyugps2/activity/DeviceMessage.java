/*
 * Lists one device's warning messages a page at a time and deletes a warning after a long press
 * and confirmation. The device comes from the data URI's objId, else the "DeviceID" extra, else
 * the session's current device. loadWarnings asks for page pageNo of 30 with request id 0, and
 * onResponse appends the items and works out pageCount. Scrolling to the end while idle asks for
 * the next page, and refresh clears the list and starts again at page 1. A delete goes out as
 * request id 2 and is handled in the same onResponse.
 */
package cn.veldarel.dyugps2.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.ServerRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.WarnItem;
import common.UserSession;

public class DeviceMessage extends BActivity implements ServerRequest.ResponseListener {

	/**
	 * pageNo is the last requested 1-based page; pageCount stays 0 until the first reply, so
	 * scrolling cannot page before then.
	 */
	private int pageNo = 1,pageCount;
	private int deviceId;
	
	private ListView listView;
	private List<WarnItem> messages;
	private MessageListAdapter adapter;
	
	/**
	 * Index just past the last visible row, updated by onScroll and compared with the item count
	 * when scrolling stops.
	 */
	private int lastVisible;
	private boolean loading;
	
	private int selectedPosition = -1;
	// The warning whose delete reply is being handled.
	private WarnItem deleted;
	/**
	 * Incremented by each loadWarnings; only the reply carrying the latest number is passed on,
	 * e.g. a refresh while page 2 is pending drops page 2's reply.
	 */
	private int requestNo;
	
	/**
	 * The loading flag is set before sending, so scrolling cannot start a second page request at
	 * the same time. A reply to a request that a refresh has since replaced is dropped.
	 */
	private void loadWarnings(){
		loading =true;
		final int thisRequest = ++requestNo;
		ServerRequest request = new ServerRequest(this, 0, true,"GetWarnList",true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", deviceId);
		params.put("PageNo", pageNo);
		// Page size 30 has to match the 30 used to derive pageCount from resSize.
		params.put("PageCount", 30);
		params.put("TypeID", 1);
		params.put("TimeZones", UserSession.getInstance(this).getTimeZone());
		params.put("Language", Locale.getDefault().toString());
		request.setListener(new ServerRequest.ResponseListener() {
			public void onResponse(String action, int requestId, String content) {
				if (thisRequest == requestNo) {
					DeviceMessage.this.onResponse(action, requestId, content);
				}
			}
		});
		request.send(params);
	}

	@Override
	public void onResponse(String action, int requestId, String content) {
		
		if(requestId == 0){
			// Cleared by every page reply, including refused ones, so paging can be tried again.
			// A delete reply leaves it to the page request that may still be pending.
			loading = false;
			try {
				JSONObject json = new JSONObject(content);
				switch(json.getInt("state")){
				case 0:	
					JSONArray array = json.getJSONArray("arr");
					// Ceiling division by the page size: resSize 61 gives (61+29)/30 = 3 pages,
					// and 0 gives 0.
					pageCount = (json.getInt("resSize")+29)/30;
					
					int length = array.length();
					for(int i=0;i<length;i++){
						JSONObject obj = array.getJSONObject(i);
						WarnItem warn = new WarnItem();
						warn.id = obj.getInt("id");
						warn.createDate = obj.getString("createDate");
						warn.deviceDate = obj.getString("deviceDate");
						warn.name = obj.getString("name");
						warn.warn = obj.getString("warn");
						// Appended in reply order, so pages stack below earlier ones.
						messages.add(warn);
					}
					adapter.notifyDataSetChanged();
					break;
				case 2002:
					pageNo--; // the refused page is asked for again by the next scroll
					Toast.makeText(this, R.string.err_user, 3000).show();
					break;
				default:
					pageNo--;
					Toast.makeText(this, R.string.err_data, 3000).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(requestId == 2){
			// The delete request is built with 2 as its second argument. Its own warning is
			// removed, wherever the list has moved it since, once the platform answers state 0.
			try {
				if(new JSONObject(content).getInt("state") == 0){
					messages.remove(deleted);
					selectedPosition = -1;
					adapter.notifyDataSetChanged();
				}else{
					Toast.makeText(this, R.string.str_service_error, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.devicemessage);
		
		messages = new LinkedList<WarnItem>();
		Uri uri = this.getIntent().getData();
		if(uri != null){
			// A URI without objId fails to parse here.
			deviceId = Integer.parseInt(uri.getQueryParameter("objId"));
		}else{
			deviceId = this.getIntent().getIntExtra("DeviceID", -1);
		}
		
		// -1 is the extra's default when absent, so the session's device is used instead.
		if(deviceId == -1)
			deviceId = UserSession.getInstance(this).getDeviceId();
		
		listView = (ListView) findViewById(R.id.list_messages);
		adapter = new MessageListAdapter(this);

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// e.g. first 22 with 8 visible gives 30, which equals getCount when 30 rows are
				// loaded, so page 2 is asked for if pageCount allows it.
				lastVisible = firstVisibleItem + visibleItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (lastVisible == adapter.getCount()) {
						// The loading check stops a second page request while one is still
						// pending.
						if (pageNo < pageCount && !loading) {
							pageNo++;
							loadWarnings();
						}
					}
				}
			}

		});
		
		findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clears before the new request and resets to page 1; loadWarnings' counter makes
				// any pending page reply be dropped.
				messages.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				loadWarnings();
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Kept so the confirm button knows which row to act on.
				selectedPosition = position;
				
				AlertDialog.Builder b = new AlertDialog.Builder(DeviceMessage.this)
				.setTitle(R.string.dialog_title_confirm)
				.setMessage(R.string.message_dialog_delete)
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						dialog.dismiss();
					}
				});
				
				AlertDialog d = b.create();
				d.setButton(getResources().getString(
						R.string.dialog_ok),
						new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						ServerRequest request = new ServerRequest(DeviceMessage.this, 2, true,"ClearExceptionMessageByID");
						HashMap<String, Object> params = new HashMap<String, Object>();
						// Login type 0 sends the user id, other types the device id; the login
						// type itself goes as TypeID.
						if(UserSession.getInstance(DeviceMessage.this).getLoginType() == 0){
							params.put("ID",UserSession.getInstance(DeviceMessage.this).getUserId());
						}else{
							params.put("ID",deviceId);
						}
						params.put("TypeID",UserSession.getInstance(DeviceMessage.this).getLoginType());
						// Captured when OK is pressed, so the reply removes this warning even if
						// rows have moved since.
						final WarnItem item = messages.get(selectedPosition);
						params.put("ExceptionID",item.id);
						request.setListener(new ServerRequest.ResponseListener() {
							public void onResponse(String action, int requestId, String content) {
								// Set just before handling so onResponse's requestId 2 branch
								// removes this request's own item.
								deleted = item;
								DeviceMessage.this.onResponse(action, requestId, content);
							}
						});
						request.send(params);
						
						dialog.dismiss();
					}
				});
				d.setButton2(getResources().getString(
						R.string.dialog_cancel),
						new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
				d.show();
				// Returning false leaves the long press unconsumed.
				return false;
			}
			
		});

		// First page for the chosen device.
		loadWarnings();
	}
	
	/**
	 * Draws each warning's name, text and creation date, in gray 0x606060 when the item is read
	 * and black otherwise; both colours are set because rows are recycled.
	 */
	private class MessageListAdapter extends BaseAdapter{

		private Context context;
		
		public MessageListAdapter(Context context){
			this.context = context;
		}
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout item = null;
			if (convertView == null)
				item = (RelativeLayout) LayoutInflater.from(this.context)
						.inflate(R.layout.listitem_message, parent, false);
			else
				item = (RelativeLayout) convertView;
			
			TextView title = (TextView) item
					.findViewById(R.id.message_title);
			title.setText(messages.get(position).name);
			if (messages.get(position).read) {
				title.setTextColor(Color.rgb(0x60, 0x60, 0x60));
			} else {
				title.setTextColor(Color.BLACK);
			}
			
			TextView content = (TextView) item
					.findViewById(R.id.message_content);
			content.setText(messages.get(position).warn);
			if (messages.get(position).read) {
				content.setTextColor(Color.rgb(0x60, 0x60, 0x60));	
			} else {
				content.setTextColor(Color.BLACK);
			}
			
			TextView createDate = (TextView) item
					.findViewById(R.id.message_createdate);
			createDate.setText(messages.get(position).createDate);
			if (messages.get(position).read) {
				createDate.setTextColor(Color.rgb(0x60, 0x60, 0x60));
			} else {
				createDate.setTextColor(Color.BLACK);
			}
			
            return item;
		}
		
	}

}
