/*
 * Keeps one settings helper per device id and turns the session device's model into a list of
 * settings items, icons and per-item dialogs that send device commands to the server. getInstance
 * creates or reuses the helper, rebinds it to the calling Activity and refreshes the cached
 * setting strings through fetchDeviceSettings; the dialogs in onItemClicked and showNetworkDialog
 * use those strings to preset their controls. A confirmed dialog calls sendCommand, and for
 * request id 1 an accepted command starts a sending dialog and a 50-second timeout, while
 * pollCommandResponse asks for the device's reply up to three times through pollHandler.
 * resultHandler then hides the dialog, stops the timeout and, on success, fetches the settings
 * again. The activity field is shared by all of these and is replaced by each entry point, so
 * dialogs and toasts attach to the Activity set last.
 */
package app.devicesettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.dyugps2.activity.DeviceInfo;
import cn.veldarel.dyugps2.activity.Password;
import cn.veldarel.dyugps2.activity.Setting2;
import cn.veldarel.util.Application;
import cn.veldarel.util.ServerRequest;
import common.UserSession;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingsHelper
{
	/**
	 * Static, so one lock serialises helper creation for every device id; getInstance only takes
	 * it when the first unlocked map lookup misses.
	 */
	private static Lock lock = new ReentrantLock();
	//one helper per device
	private static final ConcurrentMap<Integer, DeviceSettingsHelper> instances = new ConcurrentHashMap<Integer, DeviceSettingsHelper>();
	
	/**
	 * Filled lazily by getMenuItemIds on its first call and then returned unchanged, since model
	 * no longer changes once the constructor has run; null means not built yet.
	 */
	List<Integer> menuItemIds;
	/**
	 * Number of GetResponse requests made for the pending command; sendCommand resets it to 1 when
	 * the server accepts a command, and pollCommandResponse stops asking after the third.
	 */
	private int pollAttempts;
	/**
	 * Server id of the command being polled, parsed from the SendCommandByAPP reply and sent back
	 * as CommandID by every GetResponse request; a newer accepted command replaces it.
	 */
	private int commandId;
	/**
	 * Non-null while the sending dialog is meant to be on screen: showProgressHandler sets it,
	 * hideProgressHandler dismisses and clears it, and the timeout task reads it to tell whether a
	 * result has already been handled.
	 */
	private Dialog progressDialog;
	/**
	 * sendCommand cancels the previous timer before it schedules a new one, the result paths
	 * cancel it, and the task sets the field to null when it fires, so only the latest command's
	 * timeout stays live.
	 */
	Timer timeoutTimer;
	/**
	 * String resource ids of the settings items for this model, in display order; populateItemIds
	 * builds them once in the constructor and getItemIds hands them out.
	 */
	private List<Integer> itemIds;
	/**
	 * Maps item string ids to icon resources; getIconResource falls back to the default drawable
	 * for ids with no entry.
	 */
	private Map<Integer, Integer> iconMap;
	/**
	 * Last non-empty S7109 value from the server, kept as received; the sensitivity dialog reads
	 * the number after its first dash to preselect a level.
	 */
	private String s7109Value;
	/**
	 * Scratch value for the default work-mode dialog: the text after the first dash of zoneDelay,
	 * written while that dialog is being prefilled.
	 */
	String zoneDelayValue;
	/**
	 * Cached device settings, one per response key read in fetchDeviceSettings. Each starts empty
	 * and, except n54gScf and n54gMode, is only replaced by a non-empty value, so a key missing
	 * from a later response keeps the previous value. Dialogs read these to preselect their
	 * controls, and zoneDelay, n54gScf and xyrSwMode are also overwritten locally when the user
	 * confirms.
	 */
	String zoneDelay="";
	String zoneAlarm="";
	String zoneTimeout="";
	String remoteAlarm="";
	String zoneLed="";
	String zoneMessageQuery="";
	String zoneUpload="";
	String zoneSpeed="";
	String n1Mode="";
	String n1Zone="";
	String n1Jt="";
	String n1Tamper="";
	String n1Speed="";
	String xyrScj="";
	String kksSensorAlarm="";
	String xyrCsbj="";
	String xyrYcty="";
	String bsjUpload="";
	/**
	 * Not read from the server: the timed-upload OK handler rebuilds it from scratch on each press
	 * and sends it as the BSJUPLOAD parameter.
	 */
	String bsjConfig="";
	String xyrSwMode="";
	/**
	 * Mode code for the model 960 to 962 work-mode dialog, in device numbering rather than spinner
	 * position; it is set from xyrSwMode when the dialog opens, updated by the dialog's spinner
	 * listener and read by its OK button.
	 */
	int swModeType=0;
	String xyrSensor="";
	String xyrAutoAnswer="";
	String xyrRmv="";
	String n54gMode="";
	String n54gScf="";
	/**
	 * Shared by both time-picker listeners to carry the time being edited from the parsed field
	 * text to the formatted pick; only hour and minute are used.
	 */
	private Calendar calendar=Calendar.getInstance();
	/**
	 * Parses the text of time fields and formats picked times, so a pick of hour 7, minute 5 is
	 * written back as "07:05".
	 */
	SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");
	/**
	 * The four handlers are created with the no-argument Handler constructor, so their messages
	 * run on the looper of the thread that built the helper; network callbacks and the timer
	 * thread use them to show and hide the dialog and to drive polling there.
	 */
	private Handler showProgressHandler;
	private Handler hideProgressHandler;
	private Handler pollHandler;
	private Handler resultHandler;
	/**
	 * Current Activity for dialogs, toasts, resources and requests; setActivity, sendCommandFrom,
	 * onItemClicked and getInstance replace it, so late callbacks use whichever Activity was set
	 * last.
	 */
	private Activity activity;
	/**
	 * Device model code fixed by the constructor; the item lists and most dialogs branch on it to
	 * choose what to show and which command to send.
	 */
	public int model;
	
    /**
     * Creates the handlers first so they exist before any request can finish, then stores the
     * Activity, resolves the model and builds the item and icon lists. The calling thread needs a
     * looper, because the Handler constructor requires one.
     */
    public DeviceSettingsHelper(Activity activity,int deviceId)
    {
    	showProgressHandler=new Handler()
    	{
    		@Override
    		public void handleMessage(Message message)
    		{
    			try
    			{
    				super.handleMessage(message);
    				// The dialog is built when the message runs, from the current activity field,
    				// so it belongs to whichever Activity was set last.
    				progressDialog=createLoadingDialog(DeviceSettingsHelper.this.activity,DeviceSettingsHelper.this.activity.getResources().getString(R.string.cmd_sending));
    				progressDialog.show();
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	};
    	
    	hideProgressHandler=new Handler()
    	{
    		@Override
    		public void handleMessage(Message message)
    		{
    			try
    			{
    				super.handleMessage(message);
    				// The null check makes repeated hide messages harmless; the result handler,
    				// the timeout task and both polling failure branches can each send one for the
    				// same command.
    				if(progressDialog!=null)
    				{
    					progressDialog.dismiss();
    					progressDialog=null;
    				}
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	};
    	
    	pollHandler=new Handler()
    	{
    		@Override
    		public void handleMessage(Message message)
    		{
    			try
    			{
    				super.handleMessage(message);
    				// Each message triggers one GetResponse request; pollCommandResponse posts
    				// back here to continue, so polling advances one request per message.
    				pollCommandResponse();
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	};
    	
    	resultHandler=new Handler()
    	{
    		@Override
    		public void handleMessage(Message message)
    		{
    			try
    			{
    				super.handleMessage(message);
    				// Message 1 means the device answered; any other value, as sent with 0 after
    				// the last unanswered poll, means no answer. The progress dialog is hidden in
    				// both cases.
    				hideProgressHandler.sendEmptyMessage(0);
    				
    				if(message.what==1)
    				{
    					Toast.makeText(DeviceSettingsHelper.this.activity, R.string.cmd_success, Toast.LENGTH_LONG).show();
    					
    					// Stopping the 50-second timer keeps its task from toasting a second
    					// no-answer message for this command later.
    					if(timeoutTimer!=null)
    					{
    						timeoutTimer.cancel();
    						timeoutTimer.purge();
    					}
    					
    					// Reloads the cached settings without a progress dialog, so the next
    					// dialog opens with the values the device now reports.
    					fetchDeviceSettings(false);
    				}
    				else
    				{
    					Toast.makeText(DeviceSettingsHelper.this.activity, R.string.cmd_no_answer, Toast.LENGTH_LONG).show();
    					
    					// The no-answer toast has just been shown, so the timer is stopped to
    					// prevent a second one.
    					if(timeoutTimer!=null)
    					{
    						timeoutTimer.cancel();
    						timeoutTimer.purge();
    					}
    				}
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	};
    	
    	this.activity=activity;
    	
		// For session type 0 the model comes from the cached device list entry whose id matches
		// the session's device id; the deviceId argument is not used. If no entry matches,
		// model stays 0, and populateItemIds adds only the two shared items.
		if(UserSession.getInstance(activity).getLoginType()==0)
		{
			// Linear scan of the cached device array; a JSONException on one entry only skips that
			// entry, and the loop goes on to the next.
			for(int i=0;i<Application.getDeviceArray().length();i++)
	    	{
	    		try 
	    		{
					JSONObject device=Application.getDeviceArray().getJSONObject(i);
					
					if(UserSession.getInstance(activity).getDeviceId()==device.getInt("id"))
	    			{
	    				// The first matching entry wins; break ends the scan there.
	    				model=device.getInt("model");
	    				break;
	    			}
				} 
	    		catch (JSONException e) 
	    		{
					e.printStackTrace();
				}
	    	}
		}
		else
		{
			// Other session types take the model straight from the session.
			model=UserSession.getInstance(activity).getModel();	
		}
		
    	// Both list builders run after model is set; populateItemIds branches on it, so calling it
    	// earlier would build the list for model 0.
    	populateItemIds();
    	populateIconMap();
    }
    
    /**
     * Appends the item ids of the model's group in menu order; for example, model 950 yields
     * cmd_timed_upload, text_info, text_resettings. A model matching no branch gets only the two
     * shared items. Called once, from the constructor.
     */
    private void populateItemIds()
    {
    	itemIds = new LinkedList<Integer>();
    	
    	if(model==900||model==901||model==902)
    	{
    		itemIds.add(R.string.cmd_defence);
    		itemIds.add(R.string.cmd_speed_alarm);
    		itemIds.add(R.string.cmd_cancel_speed_alarm);
    		itemIds.add(R.string.cmd_report_interval);
    		itemIds.add(R.string.cmd_sensitivity);
    	}
    	else if(model==920||model==921||model==922||model==923)
    	{
    		itemIds.add(R.string.cmd_work_mode);
    		itemIds.add(R.string.cmd_vibration_alarm);
    		itemIds.add(R.string.cmd_listen);
    		itemIds.add(R.string.cmd_removal_alarm);
    		itemIds.add(R.string.cmd_led);
    		itemIds.add(R.string.cmd_query_reply);
    	}
    	else if(model==905||model==906||model==907||model==908||model==909)
    	{
    		itemIds.add(R.string.cmd_work_mode);
    		itemIds.add(R.string.cmd_defence);
    		itemIds.add(R.string.cmd_tamper_alarm);
    	}
    	else if(model==910)
    	{
    		itemIds.add(R.string.cmd_restore_oil);
    		itemIds.add(R.string.cmd_cut_oil);
    		itemIds.add(R.string.cmd_defence);
    		itemIds.add(R.string.cmd_auto_answer);
    		itemIds.add(R.string.cmd_gps_interval);
    		itemIds.add(R.string.cmd_speed_limit);
    	}
    	else if(model==941)
    	{
    		itemIds.add(R.string.cmd_work_mode);
    		itemIds.add(R.string.cmd_defence);
    		itemIds.add(R.string.cmd_passthrough);
    		itemIds.add(R.string.cmd_query_version);
    		itemIds.add(R.string.cmd_query_params);
    		itemIds.add(R.string.cmd_query_status);
    	}
    	else if(model==930||model==933||model==931)
    	{
    		itemIds.add(R.string.cmd_restore_oil);
    		itemIds.add(R.string.cmd_cut_oil);
    		itemIds.add(R.string.cmd_vibration_alarm);
    		itemIds.add(R.string.cmd_upload_interval);
    		itemIds.add(R.string.cmd_speed_alarm);
    	}
    	else if(model==932)
    	{
    		itemIds.add(R.string.cmd_upload_interval);
    		itemIds.add(R.string.cmd_speed_alarm);
    		itemIds.add(R.string.cmd_listen);
    		itemIds.add(R.string.cmd_vibration_alarm);
    	}
    	else if(model==940)
    	{
    		itemIds.add(R.string.cmd_restore_oil);
    		itemIds.add(R.string.cmd_cut_oil);
    		itemIds.add(R.string.cmd_vibration_alarm);
    		itemIds.add(R.string.cmd_gps_interval);
    		itemIds.add(R.string.cmd_speed_alarm);
    		itemIds.add(R.string.cmd_listen);
    	}
    	else if(model==950)
    	{
    		itemIds.add(R.string.cmd_timed_upload);
    	}
    	else if(model==960||model==961||model==962)
    	{
    		itemIds.add(R.string.cmd_work_mode);
    		itemIds.add(R.string.cmd_arm);
    		itemIds.add(R.string.cmd_disarm);
    		itemIds.add(R.string.cmd_sensitivity);
    		itemIds.add(R.string.cmd_auto_answer);
    		itemIds.add(R.string.cmd_removal_alarm);
    	}
    	
        // Appended for every model, so these two are always the last entries.
        itemIds.add(R.string.text_info);
        itemIds.add(R.string.text_resettings);
    }
    
    /**
     * Posts a SendCommandByAPP request and handles the reply by requestId: 1 starts progress,
     * timeout and polling; 10 only toasts the outcome; any other value ignores the reply. Every
     * call inside this class passes 1, and sendCommandFrom can pass other codes.
     */
    private void sendCommand(final String command,String parameter,final int requestId)
    {
		final ServerRequest request = new ServerRequest(activity, requestId, true, "SendCommandByAPP");
		
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("SN","");
		// The target is the session's device, not the deviceId passed to the constructor.
		parameters.put("DeviceID",UserSession.getInstance(activity).getDeviceId());
		// CommandType carries the device command name chosen by the dialog, and the parameter
		// entry carries the value string exactly as the dialog built it.
		parameters.put("CommandType",command);
		parameters.put("Model",0);
		parameters.put("Paramter",parameter);
		
		request.setListener(new ServerRequest.ResponseListener()
		{
			@Override
			public void onResponse(String action, int requestId, String response)
			{
				// For tracked commands the replies -1 to -5 each map to an error toast and nothing
				// else happens; any other reply is taken as the new command id.
				if(requestId==1)
				{
					if(response.equals("-1"))
					{
			    		Toast.makeText(activity, R.string.cmd_err_no_device, Toast.LENGTH_LONG).show();
					}
					else if(response.equals("-2"))
					{
			    		Toast.makeText(activity, R.string.cmd_err_not_allowed, Toast.LENGTH_LONG).show();
					}
					else if(response.equals("-3"))
					{
				    	Toast.makeText(activity, R.string.cmd_err_unsupported, Toast.LENGTH_LONG).show();
					}
					else if(response.equals("-4"))
					{
			    		Toast.makeText(activity, R.string.cmd_err_expired, Toast.LENGTH_LONG).show();
					} 
					else if(response.equals("-5"))
					{
				    	Toast.makeText(activity, R.string.cmd_err_param, Toast.LENGTH_LONG).show();
					}
			    	else
			    	{
			    		// Progress is shown through its handler, so the dialog is created on that
			    		// handler's thread rather than inside this callback.
			    		showProgressHandler.sendEmptyMessage(0);
			    		
			    		// A still-pending timeout from an earlier command is cancelled, so only
			    		// one timeout is live.
			    		if(timeoutTimer!=null)
			    		{
			    			timeoutTimer.cancel();
			    			timeoutTimer.purge();
			    		}
			    		
			    		timeoutTimer=new Timer();
			    		
						// The timeout fires 50000 ms, that is 50 seconds, after acceptance; if the
						// progress dialog is still up then, no result has come in and the user
						// gets the no-answer toast.
						timeoutTimer.schedule(new TimerTask() {
							@Override
				            public void run() 
				            {
							     // A TimerTask runs on the Timer's own thread, which has no
							     // looper. prepare() gives it one so the Toast can be created
							     // there; loop() handles the messages already queued, then ends.
							     Looper.prepare();
							     
							     // A non-null progressDialog is taken to mean no result has been
							     // handled yet.
							     if(progressDialog!=null)
				    			 {
							    	  Toast.makeText(activity, R.string.cmd_no_answer, Toast.LENGTH_LONG).show();
								      hideProgressHandler.sendEmptyMessage(0);
				    			 }
							     
							     // Clearing the field lets later code see that no timer is
							     // pending.
							     timeoutTimer=null;
							     
							     Looper.myLooper().quitSafely();
							     Looper.loop();
				            }
	        			}, 50000L);
						
			    		// Polling state is set before the first poll: pollAttempts 1 counts the
			    		// request about to go out, and a reply of "1234" becomes commandId 1234,
			    		// which is sent back as CommandID.
			    		pollAttempts=1;
			    		commandId=Integer.parseInt(response);
			    		// The first GetResponse goes out right away; later ones follow from
			    		// pollCommandResponse.
			    		pollHandler.sendEmptyMessage(0);
			    	}
				}
				else if(requestId==10)
				{
					// Requests with id 10 share the error mapping but stop at a sent toast: no
					// progress dialog, no timeout and no polling.
					if(response.equals("-1"))
					{
			    		Toast.makeText(activity, R.string.cmd_err_no_device, Toast.LENGTH_LONG).show();
					}
					else if(response.equals("-2"))
					{
			    		Toast.makeText(activity, R.string.cmd_err_not_allowed, Toast.LENGTH_LONG).show();
					}
					else if(response.equals("-3"))
					{
				    	Toast.makeText(activity, R.string.cmd_err_unsupported, Toast.LENGTH_LONG).show();
					}
					else if(response.equals("-4"))
					{
			    		Toast.makeText(activity, R.string.cmd_err_expired, Toast.LENGTH_LONG).show();
					} 
					else if(response.equals("-5"))
					{
				    	Toast.makeText(activity, R.string.cmd_err_param, Toast.LENGTH_LONG).show();
					}
			    	else
			    	{
			    		Toast.makeText(activity, R.string.cmd_sent, Toast.LENGTH_LONG).show();
			    	}
				}
			}
		});
		
		request.send(parameters);
    }
    
    /**
     * Several items share an icon; cmd_defence, cmd_sensitivity and cmd_vibration_alarm, for
     * example, all use ic_set_sensor. Built once, from the constructor.
     */
    private void populateIconMap()
    {
    	iconMap = new HashMap<Integer, Integer>();
    	
    	iconMap.put(R.string.cmd_defence, R.mipmap.ic_set_sensor);
    	iconMap.put(R.string.cmd_speed_alarm, R.mipmap.ic_set_speed);
    	iconMap.put(R.string.cmd_cancel_speed_alarm, R.mipmap.ic_set_speed_off);
    	iconMap.put(R.string.cmd_report_interval, R.mipmap.ic_set_upload);
    	iconMap.put(R.string.cmd_sensitivity, R.mipmap.ic_set_sensor);
    	iconMap.put(R.string.cmd_work_mode, R.mipmap.ic_set_upload);
    	iconMap.put(R.string.cmd_vibration_alarm, R.mipmap.ic_set_sensor);
    	iconMap.put(R.string.cmd_listen, R.mipmap.ic_set_listen);
    	iconMap.put(R.string.cmd_removal_alarm, R.mipmap.ic_set_remove_alarm);
    	iconMap.put(R.string.cmd_led, R.mipmap.ic_set_led);
    	iconMap.put(R.string.cmd_query_reply, R.mipmap.ic_set_switch);
    	iconMap.put(R.string.cmd_gps_interval, R.mipmap.ic_set_work_mode);
    	iconMap.put(R.string.cmd_tamper_alarm, R.mipmap.ic_set_command);
    	iconMap.put(R.string.cmd_passthrough, R.mipmap.ic_set_command);
    	iconMap.put(R.string.cmd_query_version, R.mipmap.ic_set_command);
    	iconMap.put(R.string.cmd_query_params, R.mipmap.ic_set_command);
    	iconMap.put(R.string.cmd_query_status, R.mipmap.ic_set_command);
    	iconMap.put(R.string.cmd_restore_oil, R.mipmap.ic_set_restore_oil);
    	iconMap.put(R.string.cmd_cut_oil, R.mipmap.ic_set_cut_oil);
    	iconMap.put(R.string.cmd_auto_answer, R.mipmap.ic_set_answer);
    	iconMap.put(R.string.cmd_speed_limit, R.mipmap.ic_set_speed_limit);
    	iconMap.put(R.string.cmd_upload_interval, R.mipmap.ic_set_upload);
    	iconMap.put(R.string.text_info, R.mipmap.ic_set_info);
    	iconMap.put(R.string.text_resettings, R.mipmap.ic_set_password);
    	iconMap.put(R.string.cmd_arm, R.mipmap.ic_set_arm);
    	iconMap.put(R.string.cmd_disarm, R.mipmap.ic_set_disarm);
    	iconMap.put(R.string.cmd_timed_upload, R.mipmap.ic_set_upload);
    }
    
    /**
     * Builds the sending dialog from dialog_loading: starts the loading_rotate animation on the
     * image, sets the message and fills the dialog with the loading layout. It is not cancelable,
     * so the back key does not close it; only hideProgressHandler does.
     */
    private static Dialog createLoadingDialog(Context context,String message)
    {
    	View view=LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
    	LinearLayout layout=(LinearLayout)view.findViewById(R.id.loading_layout);
    	ImageView ivLoading=(ImageView)view.findViewById(R.id.loading_image);
    	TextView tvMessage=(TextView)view.findViewById(R.id.loading_message);
    	
    	ivLoading.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_rotate));
    	tvMessage.setText(message);
    	
    	Dialog dialog=new Dialog(context, R.style.LoadingDialog);
    	dialog.setCancelable(false);
    	dialog.setContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	return dialog;
    }
    
    /**
     * Returns the helper for deviceId and creates it on first use, re-checking under the lock so
     * that concurrent callers build at most one helper per id. On the normal path the helper is
     * rebound to the calling Activity and starts a settings fetch. A null deviceId makes the map
     * lookup throw NullPointerException, because ConcurrentHashMap rejects null keys.
     */
    public static DeviceSettingsHelper getInstance(Activity activity,Integer deviceId)
    {
    	DeviceSettingsHelper helper=instances.get(deviceId);
    	
    	if(helper==null)
    	{
    		lock.lock();
    		try
    		{
    			// Checked again under the lock, because another thread may have added a helper
    			// after the unlocked lookup.
    			DeviceSettingsHelper existing=instances.get(deviceId);
    			if(existing!=null)
    			{
    				return existing;
    			}
    			
    			// The constructor runs while the lock is held; putIfAbsent followed by a fresh get
    			// returns whichever instance is stored.
    			instances.putIfAbsent(deviceId, new DeviceSettingsHelper(activity, deviceId));
    			helper=instances.get(deviceId);
    		}
    		finally
    		{
    			lock.unlock();
    		}
    	}
    	
    	if(helper!=null)
    	{
    		helper.setActivity(activity);
    		// Every such lookup refreshes the cached settings, so dialogs opened after the reply
    		// arrives start from the server's current values.
    		helper.fetchDeviceSettings(false);
    	}
    	
    	return helper;
    }
    
    /**
     * Requests GetDeviceSetInfo for the session's device and copies known keys into the cached
     * fields. Only a reply with state 0 is used; any other state or unparsable JSON leaves all
     * fields as they were. showProgress is passed on to ServerRequest, and both calls in this
     * class pass false.
     */
    private void fetchDeviceSettings(boolean showProgress)
    {
		final ServerRequest request = new ServerRequest(activity, 0, showProgress, "GetDeviceSetInfo");
		
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID",UserSession.getInstance(activity).getDeviceId());
		
		request.setListener(new ServerRequest.ResponseListener()
		{
			@Override
			public void onResponse(String action, int requestId, String response)
			{
				try 
				{
					JSONObject json = new JSONObject(response);
					
					if(json.getInt("state")==0)
					{
						// Each key is copied only when it is present and non-empty, so a reply
						// with "S7109":"" keeps the older value; the keys below follow the same
						// rule unless noted.
						if(json.has("S7109")&&json.getString("S7109").length()>0)
						{
							s7109Value=json.getString("S7109");
						}
						
						if(json.has("WTWDZNDWMS")&&json.getString("WTWDZNDWMS").length()>0)
						{
							zoneDelay=json.getString("WTWDZNDWMS");
						}
						
						if(json.has("WTWDZDBJ")&&json.getString("WTWDZDBJ").length()>0)
						{
							zoneAlarm=json.getString("WTWDZDBJ");
						}
						
						if(json.has("WTWDJTTH")&&json.getString("WTWDJTTH").length()>0)
						{
							zoneTimeout=json.getString("WTWDJTTH");
						}
						
						if(json.has("WTWDREMALM")&&json.getString("WTWDREMALM").length()>0)
						{
							remoteAlarm=json.getString("WTWDREMALM");
						}
						
						if(json.has("WTWDLED")&&json.getString("WTWDLED").length()>0)
						{
							zoneLed=json.getString("WTWDLED");
						}

						if(json.has("WTWDMSQH")&&json.getString("WTWDMSQH").length()>0)
						{
							zoneMessageQuery=json.getString("WTWDMSQH");
						}
						
						if(json.has("WTWDUPLOAD")&&json.getString("WTWDUPLOAD").length()>0)
						{
							zoneUpload=json.getString("WTWDUPLOAD");
						}
						
						if(json.has("WTWDSPEED")&&json.getString("WTWDSPEED").length()>0)
						{
							zoneSpeed=json.getString("WTWDSPEED");
						}
						
						if(json.has("N1MODE")&&json.getString("N1MODE").length()>0)
						{
							n1Mode=json.getString("N1MODE");
						}
						
						if(json.has("N1ZD")&&json.getString("N1ZD").length()>0)
						{
							n1Zone=json.getString("N1ZD");
						}
						
						if(json.has("N1TAMPER")&&json.getString("N1TAMPER").length()>0)
						{
							n1Tamper=json.getString("N1TAMPER");
						}
						
						if(json.has("N1SPEED")&&json.getString("N1SPEED").length()>0)
						{
							n1Speed=json.getString("N1SPEED");
						}
						
						if(json.has("N1JT")&&json.getString("N1JT").length()>0)
						{
							n1Jt=json.getString("N1JT");
						}
						
						if(json.has("XYRSCJG")&&json.getString("XYRSCJG").length()>0)
						{
							xyrScj=json.getString("XYRSCJG");
						}
						
						// N54GSCF and N54GMODE are copied even when empty, so an empty value
						// clears them. The defence dialog then preselects on, and the model 941
						// work-mode dialog opens without a preset.
						if(json.has("N54GSCF"))
						{
							n54gScf=json.getString("N54GSCF");
						}
						
						if(json.has("N54GMODE"))
						{
							n54gMode=json.getString("N54GMODE");
						}
						
						if(json.has("KKSSENALM")&&json.getString("KKSSENALM").length()>0)
						{
							kksSensorAlarm=json.getString("KKSSENALM");
						}
						
						if(json.has("XYRCSBJ")&&json.getString("XYRCSBJ").length()>0)
						{
							xyrCsbj=json.getString("XYRCSBJ");
						}
						
						if(json.has("XYRYCTY")&&json.getString("XYRYCTY").length()>0)
						{
							xyrYcty=json.getString("XYRYCTY");
						}
						
						if(json.has("BSJUPLOAD")&&json.getString("BSJUPLOAD").length()>0)
						{
							bsjUpload=json.getString("BSJUPLOAD");
						}
					
						if(json.has("XYRSWMODE")&&json.getString("XYRSWMODE").length()>0)
						{
							xyrSwMode=json.getString("XYRSWMODE");
						}
						
						if(json.has("XYRSENSOR")&&json.getString("XYRSENSOR").length()>0)
						{
							xyrSensor=json.getString("XYRSENSOR");
						}
						
						if(json.has("XYRAUTOANSWER")&&json.getString("XYRAUTOANSWER").length()>0)
						{
							xyrAutoAnswer=json.getString("XYRAUTOANSWER");
						}
						
						if(json.has("XYRRMV")&&json.getString("XYRRMV").length()>0)
						{
							xyrRmv=json.getString("XYRRMV");
						}
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		});
		
		request.send(parameters);
    }
    
    /**
     * Asks GetResponse about commandId and sends the session time zone. With state 0 it either
     * schedules another poll (no response yet, fewer than three attempts) or reports to
     * resultHandler. State 2002 and any other state end polling at once, each with its own toast.
     */
    private void pollCommandResponse()
    {
		final ServerRequest request = new ServerRequest(activity, 2, false, "GetResponse");
		
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("CommandID",commandId);
		parameters.put("TimeZones",UserSession.getInstance(activity).getTimeZone());
		
		request.setListener(new ServerRequest.ResponseListener()
		{
			@Override
			public void onResponse(String action, int requestId, String response)
			{
				try 
				{
					JSONObject json = new JSONObject(response);
					int state=json.getInt("state");
					
					if(state==0)
					{
						if(json.getInt("isResponse")==0)
						{
							// pollAttempts starts at 1; unanswered replies raise it to 2 and then
							// 3, and the third unanswered reply sends 0 to resultHandler. That
							// makes three requests in all, with two 5-second pauses between them.
							if(pollAttempts<3)
							{
								try 
								{
									// Pauses the thread running this callback for 5 seconds before
									// the next request is queued; an interruption is printed and
									// the retry still goes ahead.
									Thread.sleep(5000L);
								} 
								catch (InterruptedException e) 
								{
									e.printStackTrace();
								}
								
								pollAttempts++;
								pollHandler.sendEmptyMessage(0);
							}
							else
							{
								resultHandler.sendEmptyMessage(0);
							}
						}
						else
						{
							// Any non-zero isResponse counts as an answer.
							resultHandler.sendEmptyMessage(1);
						}
					}
					else if(state==2002)
					{
						// State 2002 shows cmd_record_missing; the timer is stopped and progress
						// hidden, so nothing else reports on this command.
						if(timeoutTimer!=null)
						{
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						
						hideProgressHandler.sendEmptyMessage(0);
						
						Toast.makeText(activity, R.string.cmd_record_missing, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Any other state ends polling the same way, but with cmd_query_failed.
						if(timeoutTimer!=null)
						{
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						
						hideProgressHandler.sendEmptyMessage(0);
						
						Toast.makeText(activity, R.string.cmd_query_failed, Toast.LENGTH_LONG).show();
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		});
		
		request.send(parameters);
    }
  
    /**
     * Looks strings up through the current activity, so they follow that Activity's resources.
     */
    private String getStringById(int stringId)
    {
    	return activity.getResources().getString(stringId);
    }
    
    /**
     * Entry point for other screens: rebinds the helper to the caller and sends command with
     * parameter. requestCode selects the reply handling in sendCommand: 1 for progress and
     * polling, 10 for a toast only.
     */
    public void sendCommandFrom(Activity activity,String command,String parameter,int requestCode)
    {
    	this.activity=activity;
    	
    	sendCommand(command,parameter,requestCode);
    }
    
    /**
     * Only swaps the Activity; dialogs, toasts and handler messages created later use the new one.
     */
    public void setActivity(Activity activity)
    {
    	this.activity=activity;
    }
    
    /**
     * Dispatches a tapped item by its string id. Most branches open a dialog whose controls are
     * preset from the cached settings and whose OK button builds a parameter and calls sendCommand
     * with requestId 1. The command sent usually depends on model. text_info, text_resettings and
     * cmd_defence for most models start another Activity instead. An id that matches no branch
     * does nothing.
     */
    public void onItemClicked(final Activity activity, Integer id)
	{
    	// Rebinding first makes the dialogs below, and the replies to their commands, use the
    	// Activity that was tapped.
    	this.activity=activity;
    	
		if (id == R.string.text_info) 
		{
			Intent i = new Intent();
        	i.setClass(activity, DeviceInfo.class);
	        activity.startActivity(i);
		}
		else if (id == R.string.text_resettings) 
		{
			Intent i = new Intent();
        	i.setClass(activity, Password.class);
	        activity.startActivity(i);
		}
		else if (id == R.string.cmd_passthrough) 
		{
            // Free-text passthrough: whatever is typed, an empty string included, is sent
            // unchanged as the NTOUCHUAN parameter.
            LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
   			layout.setPadding(50, 20, 50, 0);

   			final EditText value=new EditText(activity);
   			value.setHint(R.string.cmd_passthrough);
   			value.setFocusable(true);
   			layout.addView(value);
   			
   			AlertDialog.Builder builder=new AlertDialog.Builder(activity); 
   			builder.setTitle(R.string.cmd_passthrough) 
             .setView(layout)
             .setNegativeButton(getStringById(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
             {
            	 dialog.dismiss();
             } 
   			}) 
   			.setPositiveButton(getStringById(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
   			{
   				String parameter=value.getText().toString();
   				sendCommand("NTOUCHUAN",parameter,1);
			} 
   			}); 
   			builder.create();
   			builder.show(); 	
		}
		else if (id == R.string.cmd_query_version)
		{
	   		// The three query items differ only in title and in the fixed KKSTOUCHUAN parameter,
	   		// "version", "param" or "status", which is sent after a confirmation.
	   		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setMessage(R.string.confirm_send)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	sendCommand("KKSTOUCHUAN","version",1);
	        } 
	        }); 
	       
	        builder.create();
	        builder.show();
		}
        else if (id == R.string.cmd_query_params) 
		{
	   		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setMessage(R.string.confirm_send)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	sendCommand("KKSTOUCHUAN","param",1);
	        } 
	        }); 
	       
	        builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_query_status) 
		{
	   		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setMessage(R.string.confirm_send)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	sendCommand("KKSTOUCHUAN","status",1);
	        } 
	        }); 
	       
	        builder.create();
	        builder.show();
		}
        else if (id == R.string.cmd_defence) 
		{
        	// Model 941 sets defence inline through N54GSCF; every other model opens the Setting2
        	// screen.
        	if(this.model==941)
        	{
        		LinearLayout layout= new LinearLayout(activity);
    			layout.setOrientation(LinearLayout.VERTICAL);
       			layout.setPadding(50, 20, 50, 0);
       			
       			String[] items={getStringById(R.string.switch_off),getStringById(R.string.switch_on)};
       			ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
       			final Spinner spScf=new Spinner(activity);
       			spScf.setAdapter(adapter);
       			
       			// Only a cached "0" preselects off; any other value, empty included, preselects
       			// on.
       			if(n54gScf.equals("0"))
       			{
       				spScf.setSelection(0);
       			}
       			else
       			{
       				spScf.setSelection(1);
       			}
       			
       			layout.addView(spScf);
       			
       			AlertDialog.Builder builder=new AlertDialog.Builder(activity); 
       			builder.setTitle(R.string.cmd_defence) 
                 .setView(layout)
                 .setNegativeButton(getStringById(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
                 {
                	 dialog.dismiss();
                 } 
       			}) 
       			.setPositiveButton(getStringById(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
       			{
       				// The spinner position is the parameter, 0 for off and 1 for on. It is kept in
       				// n54gScf, so reopening the dialog shows the choice before the next fetch.
       				n54gScf=String.valueOf(spScf.getSelectedItemPosition());
       				sendCommand("N54GSCF",n54gScf,1);
    			} 
       			}); 
       			builder.create();
       			builder.show();
        	}
        	else
        	{
        		Intent i = new Intent();
            	i.setClass(activity, Setting2.class);
    	        activity.startActivity(i);
        	}
		}
		else if (id == R.string.cmd_speed_alarm) 
		{
			// Speed alarm: the model picks both the preset and the command. Models 930 to 933 use
			// WTWDSPEED and model 940 uses XYRCSBJ; all other models use S7111 and start with an
			// empty field.
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText tbSpeedLimit=new EditText(activity);
			tbSpeedLimit.setHint(R.string.hint_speed_limit);
			tbSpeedLimit.setInputType(InputType.TYPE_CLASS_NUMBER);
			tbSpeedLimit.setFocusable(true);
			layout.addView(tbSpeedLimit);
			
			if(model==930||model==933||model==931||model==932)
			{
				tbSpeedLimit.setText(zoneSpeed);
			}
			else if(model==940)
			{
				tbSpeedLimit.setText(xyrCsbj);
			}
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int which)
        		{
        			try
        			{
        				//mShowing is set back to true so dismiss() below closes the dialog
	        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
	        			field.setAccessible(true);   
	        			field.set(dialog, true);
        			} 
        			catch (Exception e) 
        			{
        				e.printStackTrace();
        			}
        			
   					dialog.dismiss();
        		} 
	        })
        	.setPositiveButton(activity.getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener()
        	{
	   			public void onClick(DialogInterface dialog, int which)
	   			{
        			try
        			{
	        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
	        			field.setAccessible(true);   
	        			field.set(dialog, true);
	        			
	        			// Only emptiness is checked; any other text goes to the server as typed.
	        			// Setting mShowing to false makes the dismiss that follows this click
	        			// leave the dialog on screen, so the value can be entered.
	        			if(tbSpeedLimit.getText().toString().length()==0)
	        			{
	        				Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
	        				field.set(dialog, false);
	        				return;
	        			}
	        			
	        			if(model==930||model==933||model==931||model==932)
	        			{
	        				sendCommand("WTWDSPEED",tbSpeedLimit.getText().toString(),1);
	        			}
	        			else if(model==940)
	        			{
	        				sendCommand("XYRCSBJ",tbSpeedLimit.getText().toString(),1);
	        			}
	        			else
	        			{
	        				sendCommand("S7111",tbSpeedLimit.getText().toString(),1);
	        			}
        			}
        			catch (Exception e) 
		        	{
						e.printStackTrace();
					}
	   			}
        	});
			
			builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_cancel_speed_alarm)
		{
	   		// Cancelling sends S7111 with "0", the same command the speed alarm dialog uses for
	   		// models outside the 930 to 940 groups.
	   		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setMessage(R.string.confirm_send)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	sendCommand("S7111","0",1);
	        } 
	        }); 
	       
	        builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_timed_upload) 
		{
			// Timed-upload dialog with three switchable sections: up to two time periods, a weekly
			// report (days plus one time) and an interval report. It is prefilled from bsjUpload,
			// and its OK button sends BSJUPLOAD with one dash-separated string built from the
			// three sections.
			LinearLayout layout= new LinearLayout(this.activity);
   			layout.setOrientation(LinearLayout.VERTICAL);
   			layout.setPadding(50, 20, 50, 0);
   			
   			//time range section
        	RelativeLayout spLayout1=new RelativeLayout(this.activity);
        	// Gray section header with the label on the left and the switch on the right; the
        	// weekly and interval sections repeat this header layout.
        	spLayout1.setBackgroundColor(Color.GRAY);
        	ViewGroup.MarginLayoutParams layoutParams1=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
        	layoutParams1.setMargins(0,5,0,0);
        	layout.addView(spLayout1,layoutParams1);
        	
        	// The switch look comes from the bg_switch background; removing the button drawable
        	// hides the normal check box, so only the background shows the state.
        	final CheckBox cbEnabled1=new CheckBox(this.activity);
        	cbEnabled1.setBackgroundResource(R.drawable.bg_switch);
        	cbEnabled1.setButtonDrawable(null);
        	
        	TextView tvLabel1=new TextView(this.activity);
        	tvLabel1.setText(R.string.time_periods);
        	
        	RelativeLayout.LayoutParams layoutParamsLabel=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        	layoutParamsLabel.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        	layoutParamsLabel.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);
        	layoutParamsLabel.setMargins(20,0,0,0);
        	
        	RelativeLayout.LayoutParams layoutParamsCheckbox=new RelativeLayout.LayoutParams(dp(80),dp(30));
    		layoutParamsCheckbox.addRule(RelativeLayout.CENTER_VERTICAL, 1);
    		layoutParamsCheckbox.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
        	layoutParamsCheckbox.setMargins(0,0,20,0);
        	
        	spLayout1.addView(tvLabel1,layoutParamsLabel);
        	spLayout1.addView(cbEnabled1,layoutParamsCheckbox);
        	
        	// Shared by every time field: opens a 24-hour TimePickerDialog seeded from the field's
        	// text, writes the picked time back as HH:mm, and offers a negative button that clears
        	// the field.
        	View.OnClickListener timeClickListener=new View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					final EditText field = (EditText) v;
					try 
					{
						// A field holding "08:30" seeds the picker at 08:30; an empty or malformed
						// field throws ParseException, and the picker starts at 00:00.
						calendar.setTime(timeFormat.parse(field.getText().toString()));
					} 
					catch (ParseException e1) 
					{
						e1.printStackTrace();
						// The fallback takes the current date with the time set to 00:00:00; only
						// hour and minute are read from calendar afterwards.
						Date date=new Date();
						
						date.setHours(0);
						date.setMinutes(0);
						date.setSeconds(0);
						
						calendar.setTime(date);
					}
					
					// The final true argument selects the 24-hour picker, matching the HH pattern
					// of timeFormat.
					TimePickerDialog timePickerDialog = new TimePickerDialog(activity,new TimePickerDialog.OnTimeSetListener() 
					{
						@Override
						public void onTimeSet(TimePicker view,int hourOfDay, int minute)
						{
							calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
							calendar.set(Calendar.MINUTE,minute);
							
							field.setText(timeFormat.format(calendar.getTime()));
						}
					}
					,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE), true);
					
					// Replaces the picker's negative button so it empties the field instead of
					// only cancelling, which lets a period be removed.
					timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getStringById(R.string.time_clear),new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							field.setText("");
						}
					});
					
					timePickerDialog.setTitle(R.string.time_pick_title);
					timePickerDialog.show();
				}
        	};
        	
        	//first time range
        	ViewGroup spTimeLayout1=new LinearLayout(this.activity);
        	ViewGroup.MarginLayoutParams layoutParamsTime1=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
        	layoutParamsTime1.setMargins(0,5,0,0);
        	layout.addView(spTimeLayout1,layoutParamsTime1);
        	
        	TextView tvLabel2=new TextView(this.activity);
        	tvLabel2.setText(R.string.period1_from);
        	
        	TextView tvLabel3=new TextView(this.activity);
        	tvLabel3.setText(R.string.period1_to);
        	
        	// Time fields are not focusable, so no keyboard appears and a tap goes to the click
        	// listener, which opens the picker; text only enters through the picker.
        	final EditText tbTimeStart=new EditText(this.activity);
        	tbTimeStart.setCursorVisible(false);
        	tbTimeStart.setFocusable(false);
        	tbTimeStart.setFocusableInTouchMode(false);
        	tbTimeStart.setOnClickListener(timeClickListener);
    		
        	final EditText tbTimeEnd=new EditText(this.activity);
    		tbTimeEnd.setCursorVisible(false);
    		tbTimeEnd.setFocusable(false);
    		tbTimeEnd.setFocusableInTouchMode(false);
    		tbTimeEnd.setOnClickListener(timeClickListener);
        	
    		ViewGroup.MarginLayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
    		params3.setMargins(20,0,0,0);
    		ViewGroup.MarginLayoutParams params4=new LinearLayout.LayoutParams(dp(80),dp(40),1.0f);
    		params4.setMargins(0,0,0,0);              	
        	
    		spTimeLayout1.addView(tvLabel2,params3);
    		spTimeLayout1.addView(tbTimeStart,params4);
    		spTimeLayout1.addView(tvLabel3,params3);
    		spTimeLayout1.addView(tbTimeEnd,params4);
    		
    		//second time range
    		ViewGroup spTimeLayout2=new LinearLayout(this.activity);
        	ViewGroup.MarginLayoutParams layoutParamsTime2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
        	layoutParamsTime2.setMargins(0,5,0,0);
        	layout.addView(spTimeLayout2,layoutParamsTime2);
        	
        	TextView tvLabel4=new TextView(this.activity);
        	tvLabel4.setText(R.string.period2_from);
        	
        	TextView tvLabel5=new TextView(this.activity);
        	tvLabel5.setText(R.string.period2_to);
        	
        	final EditText tbTimeStart2=new EditText(this.activity);
        	tbTimeStart2.setCursorVisible(false);
        	tbTimeStart2.setFocusable(false);
        	tbTimeStart2.setFocusableInTouchMode(false);
        	tbTimeStart2.setOnClickListener(timeClickListener);
    		
        	final EditText tbTimeEnd2=new EditText(this.activity);
    		tbTimeEnd2.setCursorVisible(false);
    		tbTimeEnd2.setFocusable(false);
    		tbTimeEnd2.setFocusableInTouchMode(false);
    		tbTimeEnd2.setOnClickListener(timeClickListener);
        	
    		ViewGroup.MarginLayoutParams params5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
    		params5.setMargins(20,0,0,0);
    		ViewGroup.MarginLayoutParams params6=new LinearLayout.LayoutParams(dp(80),dp(40),1.0f);
    		params6.setMargins(0,0,0,0);              	
        	
    		spTimeLayout2.addView(tvLabel4,params5);
    		spTimeLayout2.addView(tbTimeStart2,params6);
    		spTimeLayout2.addView(tvLabel5,params5);
    		spTimeLayout2.addView(tbTimeEnd2,params6);
    		
    		//weekly section
        	RelativeLayout spLayout2=new RelativeLayout(this.activity);
        	spLayout2.setBackgroundColor(Color.GRAY);
        	ViewGroup.MarginLayoutParams layoutParams2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
        	layoutParams2.setMargins(0,5,0,0);
        	layout.addView(spLayout2,layoutParams2);
        	
        	final CheckBox cbEnabled2=new CheckBox(this.activity);
        	cbEnabled2.setBackgroundResource(R.drawable.bg_switch);
        	cbEnabled2.setButtonDrawable(null);
        	
        	TextView tvLabel6=new TextView(this.activity);
        	tvLabel6.setText(R.string.weekly_report);
        	
        	RelativeLayout.LayoutParams params7=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    		params7.addRule(RelativeLayout.CENTER_VERTICAL, 1);
    		params7.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);
        	params7.setMargins(20,0,0,0);
        	
        	RelativeLayout.LayoutParams params8=new RelativeLayout.LayoutParams(dp(80),dp(30));
    		params8.addRule(RelativeLayout.CENTER_VERTICAL, 1);
    		params8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
        	params8.setMargins(0,0,20,0);
        	
        	spLayout2.addView(tvLabel6,params7);
        	spLayout2.addView(cbEnabled2,params8);
        	
        	// Row holding a label and the seven day cells; each cell is 30 by 30 dp.
        	LinearLayout spWeekInterval=new LinearLayout(activity);
        	spWeekInterval.setOrientation(LinearLayout.HORIZONTAL);
        	ViewGroup.MarginLayoutParams layoutParams3=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
        	layoutParams3.setMargins(0,5,0,0);
        	layout.addView(spWeekInterval,layoutParams3);
        	
        	ViewGroup.MarginLayoutParams params9 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
    		params9.setMargins(20,0,0,0);
        	
        	TextView tvLabel8=new TextView(activity);
    		tvLabel8.setText(R.string.week_days);
    		spWeekInterval.addView(tvLabel8,params9);
    		
    		ViewGroup.MarginLayoutParams params10=new LinearLayout.LayoutParams(dp(30),dp(30),1.0f);
    		params10.setMargins(20,0,0,0);              	
    		
    		// Weekday cells are plain TextViews made clickable by the listener below; their tag
    		// marks whether they are selected.
    		TextView bMonday=new TextView(activity);
    		bMonday.setText(R.string.day_mon);
    		spWeekInterval.addView(bMonday,params10);
    		
    		TextView bTuesday=new TextView(activity);
    		bTuesday.setText(R.string.day_tue);
    		spWeekInterval.addView(bTuesday,params10);
    		
    		TextView bWednesday=new TextView(activity);
    		bWednesday.setText(R.string.day_wed);
    		spWeekInterval.addView(bWednesday,params10);
    		
    		TextView bThursday=new TextView(activity);
    		bThursday.setText(R.string.day_thu);
    		spWeekInterval.addView(bThursday,params10);
    		
    		TextView bFriday=new TextView(activity);
    		bFriday.setText(R.string.day_fri);
    		spWeekInterval.addView(bFriday,params10);
    		
    		TextView bSaturday=new TextView(activity);
    		bSaturday.setText(R.string.day_sat);
    		spWeekInterval.addView(bSaturday,params10);
    		
    		TextView bSunday=new TextView(activity);
    		bSunday.setText(R.string.day_sun);
    		spWeekInterval.addView(bSunday,params10);
    		
    		//a tagged day is a selected day
    		View.OnClickListener weekOnClickListener=new View.OnClickListener()
    		{
				@Override
				public void onClick(View v) 
				{
					// The tag toggles between null and the view itself; the OK handler reads a
					// non-null tag as selected.
					TextView textView=(TextView)v;
					
					if(textView.getTag()==null)
					{
						textView.setBackgroundResource(R.drawable.bg_day_selected);
						textView.setTag(textView);
					}
					else
					{
						textView.setBackgroundColor(Color.TRANSPARENT);
						textView.setTag(null);
					}
    			}
    		};
    		
    		// Index i stands for day number i+1 in the parameter, so Monday is 1 and Sunday is 7.
    		final TextView[] textViews={bMonday,bTuesday,bWednesday,bThursday,bFriday,bSaturday,bSunday};
    		
    		for(int i=0;i<7;i++)
    		{
    			textViews[i].setOnClickListener(weekOnClickListener);
    			textViews[i].setGravity(Gravity.CENTER);
    		}
    		
    		ViewGroup spRangeLayout=new LinearLayout(this.activity);
    		ViewGroup.MarginLayoutParams layoutParams4=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(40),1.0f);
        	layoutParams4.setMargins(0,5,0,0);
        	layout.addView(spRangeLayout,layoutParams4);
        	
        	TextView tvRangeLabel=new TextView(this.activity);
        	tvRangeLabel.setText(R.string.weekly_time);
        	
        	final EditText tbWeekTime=new EditText(this.activity);
        	tbWeekTime.setCursorVisible(false);
        	tbWeekTime.setFocusable(false);
        	tbWeekTime.setFocusableInTouchMode(false);
        	tbWeekTime.setOnClickListener(timeClickListener);
    		
        	ViewGroup.MarginLayoutParams params11 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
    		params11.setMargins(20,0,0,0);
    		ViewGroup.MarginLayoutParams params12=new LinearLayout.LayoutParams(dp(80),dp(40),1.0f);
    		params12.setMargins(0,0,0,0); 
    		spRangeLayout.addView(tvRangeLabel,params11);
    		spRangeLayout.addView(tbWeekTime,params12);
    		
    		//interval section
    		RelativeLayout spLayout3=new RelativeLayout(this.activity);
    		spLayout3.setBackgroundColor(Color.GRAY);
    		ViewGroup.MarginLayoutParams layoutParams5=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
    		layoutParams5.setMargins(0,5,0,0);
    		layout.addView(spLayout3,layoutParams5);
    		
    		final CheckBox cbIntervalEnabled=new CheckBox(this.activity);
    		cbIntervalEnabled.setBackgroundResource(R.drawable.bg_switch);
    		cbIntervalEnabled.setButtonDrawable(null);
    		
        	TextView tvLabelEnable=new TextView(this.activity);
        	tvLabelEnable.setText(R.string.interval_report);
        	
        	RelativeLayout.LayoutParams layoutEnableParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        	layoutEnableParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        	layoutEnableParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);
        	layoutEnableParams.setMargins(20,0,0,0);
        	
        	RelativeLayout.LayoutParams layoutCheckParams=new RelativeLayout.LayoutParams(dp(80),dp(30));
        	layoutCheckParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        	layoutCheckParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
        	layoutCheckParams.setMargins(0,0,20,0);
        	
        	spLayout3.addView(tvLabelEnable,layoutEnableParams);
        	spLayout3.addView(cbIntervalEnabled,layoutCheckParams);
        	
        	ViewGroup spIntervalLayout=new LinearLayout(this.activity);
        	ViewGroup.MarginLayoutParams layoutParams6=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(40),1.0f);
        	layoutParams6.setMargins(0,5,0,0);
        	layout.addView(spIntervalLayout,layoutParams6);
        	
        	TextView tvIntervalUnit=new TextView(this.activity);
        	tvIntervalUnit.setText(R.string.interval_minutes);
        	
        	// Unlike the time fields, the interval is typed, with the numeric input type.
        	final EditText tbIntervalRange=new EditText(this.activity);
        	tbIntervalRange.setFocusable(true);
        	tbIntervalRange.setInputType(InputType.TYPE_CLASS_NUMBER);
        	
        	ViewGroup.MarginLayoutParams params13=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
        	params13.setMargins(10,0,0,0);
        	ViewGroup.MarginLayoutParams params14=new LinearLayout.LayoutParams(dp(80),dp(40),1.0f);
        	params14.setMargins(20,0,0,0);
        	spIntervalLayout.addView(tbIntervalRange,params14);
        	spIntervalLayout.addView(tvIntervalUnit,params13);
        	
        	//format: times-interval-weekFlag,weekDays,time
        	if(bsjUpload!=null&&bsjUpload.length()>3)
        	{
        		// For a stored "08:00,12:00-30-1,135,0930" the prefill sets periods 08:00 to 12:00
        		// with the first switch on, interval 30 with its switch on, and weekly on for
        		// Monday, Wednesday and Friday at 09:30. split drops trailing empty strings, so
        		// missing trailing sections leave their controls untouched.
        		String[] array=bsjUpload.split("-");
        		
        		if(array.length>0)
        		{
        			// A non-empty period part turns the period switch on, even when only one time
        			// is present.
        			if(array[0].length()>0)
        			{
        				cbEnabled1.setChecked(true);
        			}
        			
        			// Times are placed by position: start, end, second start, second end, up to
        			// four.
        			String[] arrayTimes=array[0].split(",");
        			
        			if(arrayTimes.length>0)
    	        	{
        				tbTimeStart.setText(arrayTimes[0]);
    	        	}
        			
        			if(arrayTimes.length>1)
    	        	{
        				tbTimeEnd.setText(arrayTimes[1]);
    	        	}
        			
        			if(arrayTimes.length>2)
    	        	{
        				tbTimeStart2.setText(arrayTimes[2]);
    	        	}
        			
        			if(arrayTimes.length>3)
    	        	{
        				tbTimeEnd2.setText(arrayTimes[3]);
    	        	}
        		}
        		
        		if(array.length>1)
        		{
        			// The interval switch is turned on whenever the middle part is non-empty; the
        			// text is copied in either case.
        			if(array[1].length()>0)
        			{
        				cbIntervalEnabled.setChecked(true);
        			}
        			
        			tbIntervalRange.setText(array[1]);
        		}
        		
        		if(array.length>2)
        		{
        			String[] arrayWeeks=array[2].split(",");
        			
        			// Only a three-part weekly section is applied. The "0,," written for a
        			// disabled weekly report splits to just ["0"], so it is skipped and the
        			// section stays off.
        			if(arrayWeeks.length==3)
    	        	{
        				if(Integer.parseInt(arrayWeeks[0])==1)
        				{
        					cbEnabled2.setChecked(true);
        				}
        				
        				if(arrayWeeks[1].length()>0)
	        			{
	        				for(int i=0;i<7;i++)
	        				{
	        					String tag=arrayWeeks[1];
	        					// Days match by digit: "135" contains "1", "3" and "5", so Monday,
	        					// Wednesday and Friday are marked and tagged as a tap would.
	        					if(tag.indexOf(String.valueOf(i+1))>-1)
	        					{
	        						textViews[i].setBackgroundResource(R.drawable.bg_day_selected);
	        						TextView textView=textViews[i];
	        						textView.setTag(textView);
	        					}
	        				}
	        			}
        				
        				if(arrayWeeks[2].length()>0)
	        			{
        					// The weekly time is stored as four digits HHmm, so "0930" is shown as
        					// "09:30".
        					tbWeekTime.setText(arrayWeeks[2].subSequence(0, 2)+":"+arrayWeeks[2].subSequence(2,4));
	        			}
    	        	}
        		}
        	}
        	
			AlertDialog.Builder builder=new AlertDialog.Builder(this.activity);
			
			builder.setTitle(id).setView(layout)
			.setNegativeButton(getStringById(R.string.dialog_cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
						field.setAccessible(true);   
						field.set(dialog, true);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
					dialog.dismiss();
				} 
			})
			.setPositiveButton(getStringById(R.string.dialog_ok),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
						field.setAccessible(true);   
						field.set(dialog, true);
						
						// Rebuilt from empty on each press. Any failed check below shows a toast,
						// sets mShowing to false so the dialog stays open, and sends nothing.
						bsjConfig="";
						
						if(cbEnabled1.isChecked())
						{
							// With periods switched on, at least one of the four times must be
							// set.
							if(tbTimeStart.getText().toString().trim().length()==0&&tbTimeEnd.getText().toString().trim().length()==0&&tbTimeStart2.getText().toString().trim().length()==0&&tbTimeEnd2.getText().toString().trim().length()==0)
			        		{
			        			Toast.makeText(activity, R.string.err_no_time, Toast.LENGTH_LONG).show();    
			        			field.set(dialog, false);
								return;
			        		}
							
							// Set times are joined with commas and empty ones are left out, so
							// start "08:00" and end "12:00" with the second period blank give
							// "08:00,12:00".
							if(tbTimeStart.getText().toString().trim().length()>0)
							{
								bsjConfig+=tbTimeStart.getText().toString().trim()+",";
							}
							
							if(tbTimeEnd.getText().toString().trim().length()>0)
							{
								bsjConfig+=tbTimeEnd.getText().toString().trim()+",";
							}
							
							if(tbTimeStart2.getText().toString().trim().length()>0)
							{
								bsjConfig+=tbTimeStart2.getText().toString().trim()+",";
							}
							
							if(tbTimeEnd2.getText().toString().trim().length()>0)
							{
								bsjConfig+=tbTimeEnd2.getText().toString().trim()+",";
							}
			        		
			        		if(bsjConfig.length()>0)
			        		{
			        			// Drops the trailing comma left by the last appended time.
			        			bsjConfig = bsjConfig.substring(0,bsjConfig.length() - 1);
			        		}
						}
		        		
		        		// The dash is added even when a section is off, so the result always has
		        		// three sections; everything off gives "--0,,".
		        		bsjConfig+="-";
		        		
		        		if(cbIntervalEnabled.isChecked())
		        		{
		        			if(tbIntervalRange.getText().toString().trim().length()==0)
		        			{
			        			Toast.makeText(activity, R.string.err_no_interval, Toast.LENGTH_LONG).show();    
			        			field.set(dialog, false);
								return;
		        			}
		        			
		        			// Accepts 0 to 999, that is one to three digits.
		        			if(!tbIntervalRange.getText().toString().trim().matches("[0-9]{1,3}"))
		        			{
		        				Toast.makeText(activity, R.string.err_interval_range, Toast.LENGTH_LONG).show();    
		        				field.set(dialog, false);
								return;
		        			}
		        			
		        			// The trimmed interval digits, for example "30", form the middle
		        			// section; with the switch off the section stays empty.
		        			bsjConfig+=tbIntervalRange.getText().toString().trim();
		        		}
		        		
		        		bsjConfig+="-";
		        		
		        		if(cbEnabled2.isChecked())
		        		{
		        			// Selected days become digits in Monday-to-Sunday order; Monday and
		        			// Friday give "15".
		        			String weeks="";
		        			
		        			for(int i=0;i<textViews.length;i++)
		        			{
		        				if(textViews[i].getTag()!=null)
		        				{
		        					weeks+=String.valueOf(i+1);
		        				}
		        			}
		        			
		        			if(weeks==null||weeks.length()==0)
		        			{
		        				Toast.makeText(activity, R.string.err_no_weekday, Toast.LENGTH_LONG).show();  
		        				field.set(dialog, false);
								return;
		        			}
		        			
		        			if(tbWeekTime.getText().toString().trim().length()==0)
		        			{
		        				Toast.makeText(activity, R.string.err_no_week_time, Toast.LENGTH_LONG).show();  
		        				field.set(dialog, false);
								return;
		        			}
		        			
		        			// The weekly part is flag 1, the days, and the time without its colon.
		        			// Periods 08:00 to 12:00, interval 30, and Monday plus Friday at 09:30
		        			// give "08:00,12:00-30-1,15,0930".
		        			bsjConfig+="1,"+weeks+","+tbWeekTime.getText().toString().trim().replace(":","");
		        		}
		        		else
		        		{
		        			// A disabled weekly report still writes flag 0, with empty day and
		        			// time fields.
		        			bsjConfig+="0,,";
		        		}
		        		
		        		sendCommand("BSJUPLOAD",bsjConfig,1);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			});
			
			builder.create();
    		builder.show();
		}
		else if (id == R.string.cmd_report_interval) 
		{
			// Report interval for S7122: one to four digits, then 5 to 3600. "4" and "3601" are
			// rejected and keep the dialog open; "3600" is sent.
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText tbInterval=new EditText(activity);
			tbInterval.setHint(R.string.hint_seconds_5_3600);
			tbInterval.setInputType(InputType.TYPE_CLASS_NUMBER);
			tbInterval.setFocusable(true);
			layout.addView(tbInterval);
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int which)
        		{
        			try
        			{
	        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
	        			field.setAccessible(true);   
	        			field.set(dialog, true);
        			} 
        			catch (Exception e) 
        			{
        				e.printStackTrace();
        			}
        			
   					dialog.dismiss();
        		} 
	        })
        	.setPositiveButton(activity.getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener()
        	{
	   			public void onClick(DialogInterface dialog, int which)
	   			{
	   				// Read before the try; it is the same text the checks below validate, so the
	   				// value sent is exactly the one that passed.
	   				String parameter=tbInterval.getText().toString();
        			try
        			{
	        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
	        			field.setAccessible(true);   
	        			field.set(dialog, true);
	        			
	        			if(!tbInterval.getText().toString().matches("[0-9]{1,4}"))
	        			{
	        				Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
	        				field.set(dialog, false);
	        				return;
	        			}
	        			
	        			// The digit check allows at most four digits, so parsing cannot overflow,
	        			// and the range check that follows is numeric.
	        			int interval=Integer.valueOf(parameter);
	        			if(interval>3600||interval<5)
	        			{
	        				Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
	        				field.set(dialog, false);
	        				return;
	        			}
	        			
	        			sendCommand("S7122",parameter,1);
        			}
        			catch (Exception e) 
		        	{
						e.printStackTrace();
					}
	   			}
        	});
			
			builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_sensitivity) 
		{
        	// Sensitivity: a spinner of nine levels, or ten for models 960 to 962. Position p is
        	// sent as level p+1 through N1ZD, XYRSENSOR or S7109, depending on model.
        	LinearLayout layout= new LinearLayout(activity);
        	layout.setOrientation(LinearLayout.VERTICAL);
   			layout.setPadding(40, 20, 40, 20);
   			layout.setBackgroundColor(Color.WHITE);
   			
		    final Spinner spSensitivity=new Spinner(activity);
        	
			TextView tvDescription=new TextView(activity);
			tvDescription.setText(R.string.sensitivity_desc);
			layout.addView(tvDescription);
			
	        String[] selections;
	    	
	    	if(model!=960&&model!=961&&model!=962)
	    	{
	    		selections =new String[]{activity.getResources().getString(R.string.level_1),
	    				activity.getResources().getString(R.string.level_2),
	    				activity.getResources().getString(R.string.level_3),
	    				activity.getResources().getString(R.string.level_4),
	    				activity.getResources().getString(R.string.level_5),
	    				activity.getResources().getString(R.string.level_6),
	    				activity.getResources().getString(R.string.level_7),
	    				activity.getResources().getString(R.string.level_8),
	    				activity.getResources().getString(R.string.level_9)};
	    	}
	    	else
	    	{
		    	selections =new String[]{activity.getResources().getString(R.string.level_1),
    					activity.getResources().getString(R.string.level_2),
    					activity.getResources().getString(R.string.level_3),
    					activity.getResources().getString(R.string.level_4),
    					activity.getResources().getString(R.string.level_5),
    					activity.getResources().getString(R.string.level_6),
    					activity.getResources().getString(R.string.level_7),
    					activity.getResources().getString(R.string.level_8),
    					activity.getResources().getString(R.string.level_9),
    					activity.getResources().getString(R.string.level_10)};
	    	}
	    	
	    	spSensitivity.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item, selections));
        	layout.addView(spSensitivity);
        	
        	if(model==905||model==906||model==907||model==908||model==909||model==910)
        	{
        		if(!TextUtils.isEmpty(n1Zone))
        		{
        			// A stored "5" gives index 4, the fifth level. A stored "1" gives index 0,
        			// which the check skips, so the spinner stays on its default first entry, the
        			// same level.
        			int index=Integer.valueOf(n1Zone).intValue()-1;
        			if(index<=9&&index>=1)
        			{
        				spSensitivity.setSelection(index);
        			}
        		}
        	}
        	else if(model==960||model==961||model==962)
    		{
    	        if(!TextUtils.isEmpty(xyrSensor))
    	        {
	        		// Same conversion for models 960 to 962: the stored level minus one is the
	        		// spinner position.
	        		int index = Integer.valueOf(xyrSensor).intValue()-1;
	        		if(index<=10&&index>=1)
	        		{
	        			spSensitivity.setSelection(index);
	        		}
    	        }
    		}
        	else if(!TextUtils.isEmpty(s7109Value)&&s7109Value.contains("-"))
        	{
        		// Other models store "x-level"; the number after the first dash is the level, so
        		// "0-7" selects position 6.
        		String[] values=s7109Value.split("-");
        		if(values.length>=2)
        		{
        			int level=Integer.valueOf(values[1]);
        			if(level>=1&&level<=9)
        			{
        				spSensitivity.setSelection(level-1);
        			}
        		}
        	}
        	
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int which)
        		{
   					dialog.dismiss();
        		} 
	        })
        	.setPositiveButton(activity.getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener()
        	{
	   			public void onClick(DialogInterface dialog, int which)
	   			{
        			try
        			{
        				if(model==905||model==906||model==907||model==908||model==909||model==910)
        				{
        					// Position 2 is sent as "3" for these two groups and as "0-3" through
        					// S7109 for the rest, the same shape the preset code reads.
        					sendCommand("N1ZD",String.valueOf(spSensitivity.getSelectedItemPosition()+1),1);
        				}
        				else if(model==960||model==961||model==962)
        				{
        					sendCommand("XYRSENSOR",String.valueOf(spSensitivity.getSelectedItemPosition()+1),1);
        				}
        				else
        				{
        					sendCommand("S7109","0-"+(spSensitivity.getSelectedItemPosition()+1),1);
        				}
        			}
        			catch (Exception e) 
		        	{
						e.printStackTrace();
					}
	   			}
        	});
	        
	        builder.create();
    		builder.show();
		}
		else if (id == R.string.cmd_work_mode) 
		{
			// Work mode has four variants by model: an N1MODE dialog for 905 to 909, an XYRSWMODE
			// dialog for 960 to 962, showNetworkDialog for 941, and a WTWDZNDWMS dialog for all
			// others.
			if(model==905||model==906||model==907||model==908||model==909)
			{
				LinearLayout layout= new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				
				// Positions map to device codes: 0 sends code 4 with a typed interval, 1 sends
				// code 1 with a typed interval, and 2 sends code 2 with a value from the fixed
				// list.
				String[] modes={getStringById(R.string.mode_continuous),getStringById(R.string.mode_interval),getStringById(R.string.mode_sleep)};
				ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, modes);
				final Spinner spMode=new Spinner(activity);
				spMode.setAdapter(adapter);
				layout.addView(spMode);
				
				final EditText tbInterval=new EditText(activity);
				tbInterval.setHint(R.string.hint_seconds_10_3600);
				tbInterval.setInputType(InputType.TYPE_CLASS_NUMBER);
				tbInterval.setFocusable(true);
				layout.addView(tbInterval);
				
				// The list order matches the switch in the OK handler: indexes 0 to 7 send 10, 20,
				// 30, 60, 180, 360, 720 and 1440.
				String[] intervals={getStringById(R.string.interval_10),getStringById(R.string.interval_20),getStringById(R.string.interval_30),getStringById(R.string.interval_60),getStringById(R.string.interval_180),
						getStringById(R.string.interval_360),getStringById(R.string.interval_720),getStringById(R.string.interval_1440)};
				ArrayAdapter<String> intervalAdapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, intervals);
				final Spinner spInterval=new Spinner(activity);
				spInterval.setAdapter(intervalAdapter);
				spInterval.setVisibility(View.GONE);
				layout.addView(spInterval);
				
				spMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId)
					{
						// The two typed modes show the text field; the list mode swaps in the
						// fixed spinner.
						if(position==0||position==1)
						{
							tbInterval.setVisibility(View.VISIBLE);
							spInterval.setVisibility(View.GONE);
						}
						else if(position==2)
						{
							tbInterval.setVisibility(View.GONE);
							spInterval.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});
				
				if(!TextUtils.isEmpty(n1Mode))
				{
					// Split into at most two parts: "1,60" selects position 1 with "60", "2,360"
					// selects position 2 and list index 5, and "4,30" selects position 0 with
					// "30".
					String[] items=n1Mode.split(",",2);
					
					if(items[0].equals("1"))
					{
						spMode.setSelection(1);
						tbInterval.setText(items[1]);
					}
					else if(items[0].equals("2"))
					{
						spMode.setSelection(2);
						
						// List values match by exact text; a value not listed lands on index 0,
						// the same entry "10" would select.
						if(items[1].equals("20"))
						{
							spInterval.setSelection(1);
						}
						else if(items[1].equals("30"))
						{
							spInterval.setSelection(2);
						}
						else if(items[1].equals("60"))
						{
							spInterval.setSelection(3);
						}
						else if(items[1].equals("180"))
						{
							spInterval.setSelection(4);
						}
						else if(items[1].equals("360"))
						{
							spInterval.setSelection(5);
						}
						else if(items[1].equals("720"))
						{
							spInterval.setSelection(6);
						}
						else if(items[1].equals("1440"))
						{
							spInterval.setSelection(7);
						}
						else
						{
							spInterval.setSelection(0);
						}
					}
					else if(items[0].equals("4"))
					{
						spMode.setSelection(0);
						tbInterval.setText(items[1]);
					}
				}
				
				AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		        
		        builder.setTitle(id).setView(layout)
		        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
		        {
		        	public void onClick(DialogInterface dialog, int which)
	        		{
	        			try
	        			{
		        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
		        			field.setAccessible(true);   
		        			field.set(dialog, true);
	        			} 
	        			catch (Exception e) 
	        			{
	        				e.printStackTrace();
	        			}
	        			
	   					dialog.dismiss();
	        		} 
		        })
	        	.setPositiveButton(activity.getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener()
	        	{
		   			public void onClick(DialogInterface dialog, int which)
		   			{
	        			try
	        			{
		        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
		        			field.setAccessible(true);   
		        			field.set(dialog, true);
		        			
		        			// The typed modes need one to four digits within 10 to 3600. A failed
		        			// check shows a toast, sets mShowing to false so the dialog stays, and
		        			// returns without sending.
		        			int position=spMode.getSelectedItemPosition();
		        			String parameter="";
		        			
		        			if(position==0)
		        			{
		        				if(!tbInterval.getText().toString().matches("[0-9]{1,4}"))
		        				{
		        					Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
		        					field.set(dialog, false);
		        					return;
		        				}
		        				
		        				int interval=Integer.valueOf(tbInterval.getText().toString());
		        				if(interval>3600||interval<10)
		        				{
		        					Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
		        					field.set(dialog, false);
		        					return;
		        				}
		        				
		        				// Position 0 with "60", for example, sends "4,60".
		        				parameter="4,"+tbInterval.getText().toString();
		        			}
		        			else if(position==1)
		        			{
		        				if(!tbInterval.getText().toString().matches("[0-9]{1,4}"))
		        				{
		        					Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
		        					field.set(dialog, false);
		        					return;
		        				}
		        				
		        				int interval=Integer.valueOf(tbInterval.getText().toString());
		        				if(interval>3600||interval<10)
		        				{
		        					Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
		        					field.set(dialog, false);
		        					return;
		        				}
		        				
		        				parameter="1,"+tbInterval.getText().toString();
		        			}
		        			else if(position==2)
		        			{
		        				switch(spInterval.getSelectedItemPosition())
		        				{
		        					case 0:
		        						parameter="10";
		        						break;
		        					case 1:
		        						parameter="20";
		        						break;
		        					case 2:
		        						parameter="30";
		        						break;
		        					case 3:
		        						parameter="60";
		        						break;
		        					case 4:
		        						parameter="180";
		        						break;
		        					case 5:
		        						parameter="360";
		        						break;
		        					case 6:
		        						parameter="720";
		        						break;
		        					case 7:
		        						parameter="1440";
		        						break;
		        					default:
		        						break;
		        				}
		        				
		        				// List index 3, for example, sends "2,60".
		        				parameter="2,"+parameter;
		        			}
		        			
		        			sendCommand("N1MODE",parameter,1);
	        			}
	        			catch (Exception e) 
			        	{
							e.printStackTrace();
						}
		   			}
	        	});
				
				builder.create();
		        builder.show();
			}
			else if(model==960||model==961||model==962)
			{
				// XYRSWMODE dialog: one spinner and one value field, where the value's range
				// follows the selected mode.
				LinearLayout layout= new LinearLayout(activity);
	        	layout.setOrientation(LinearLayout.VERTICAL);
	   			layout.setPadding(40, 20, 40, 20);
	   			layout.setBackgroundColor(Color.WHITE);
	   			
	   			String[] modes={getStringById(R.string.mode_realtime),getStringById(R.string.mode_power_saving),getStringById(R.string.mode_smart),getStringById(R.string.mode_wakeup)};
	   			ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, modes);
	   			Spinner spinner=new Spinner(activity);
	   			spinner.setAdapter(adapter);
	   			layout.addView(spinner);
	   			
	   			final EditText tbValue=new EditText(activity);
	   			tbValue.setHint(R.string.hint_value);
	   			tbValue.setFocusable(true);
	   			// The phone input type applies only to the keyboard; the OK handler still accepts
	   			// nothing but one to four digits.
	   			tbValue.setInputType(InputType.TYPE_CLASS_PHONE);
	   			layout.addView(tbValue);
	   			
	   			//device mode 2 is shown at position 3 and mode 3 at position 2
	   			if(!TextUtils.isEmpty(xyrSwMode)&&xyrSwMode.contains(","))
	   			{
	   				// Needs a comma and at least two parts: the first is the device mode code, the
	   				// second the value.
	   				String[] items=xyrSwMode.split(",");
	   				if(items.length>=2)
	   				{
	   					// swModeType is set before the listener is attached. When the spinner
	   					// first reports its preset position the codes agree and the value is kept:
	   					// "3,120" selects position 2, the listener turns 2 into 3, and "120"
	   					// stays.
	   					int mode=Integer.valueOf(items[0]);
	   					swModeType=mode;
	   					
	   					if(mode>=0&&mode<=3)
	   					{
	   						if(mode==0||mode==1)
	   						{
	   							spinner.setSelection(mode);
	   						}
	   						else if(mode==2)
	   						{
	   							spinner.setSelection(3);
	   						}
	   						else if(mode==3)
	   						{
	   							spinner.setSelection(2);
	   						}
	   					}
	   					
	   					tbValue.setText(items[1]);
	   				}
	   			}
	   			
	   			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	   			{
	   				@Override
	   				public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId)
	   				{
	   					// Each position sets the hint for its range; positions 2 and 3 become
	   					// device codes 3 and 2 before the comparison below.
	   					if(position==0)
	   					{
	   						tbValue.setHint(R.string.hint_seconds_10_300);
	   					}
	   					else if(position==1)
	   					{
	   						tbValue.setHint(R.string.hint_minutes_10_1440);
	   					}
	   					else if(position==2)
	   					{
	   						tbValue.setHint(R.string.hint_seconds_10_300);
	   						position=3;
	   					}
	   					else if(position==3)
	   					{
	   						tbValue.setHint(R.string.hint_hours_1_24);
	   						position=2;
	   					}
	   					
	   					// Switching to a different mode clears the value, since the hints show
	   					// different units and ranges for each mode.
	   					if(swModeType!=position)
	   					{
	   						tbValue.setText("");
	   					}
	   					
	   					swModeType=position;
	   				}
	   				
	   				@Override
	   				public void onNothingSelected(AdapterView<?> parent)
	   				{
	   				}
	   			});
	   			
	   			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		        
		        builder.setTitle(id).setView(layout)
		        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
		        {
		        	public void onClick(DialogInterface dialog, int which)
	        		{
	        			try
	        			{
		        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
		        			field.setAccessible(true);   
		        			field.set(dialog, true);
	        			} 
	        			catch (Exception e) 
	        			{
	        				e.printStackTrace();
	        			}
	        			
	   					dialog.dismiss();
	        		} 
		        })
	        	.setPositiveButton(activity.getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener()
	        	{
		   			public void onClick(DialogInterface dialog, int which)
		   			{
		   				// This dialog does not touch mShowing, so every early return below still
		   				// closes it after the toast. Every range below fits in one to four digits.
		   				if(!tbValue.getText().toString().matches("[0-9]{1,4}"))
		   				{
		   					Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
		   					return;
		   				}
		   				
		   				// Ranges are chosen by the device code in swModeType, not by the spinner
		   				// position.
		   				int mode=swModeType;
		   				
		   				if(mode==1)
		   				{
		   					// Ranges per device mode: 1 allows 10 to 1440, 2 allows 1 to 24, and 0
		   					// and 3 allow 10 to 300.
		   					if(Integer.parseInt(tbValue.getText().toString())<10||Integer.parseInt(tbValue.getText().toString())>1440)
		   					{
		   						Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
		   						return;
		   					}
		   				}
		   				else if(mode==2)
		   				{
		   					if(Integer.parseInt(tbValue.getText().toString())<1||Integer.parseInt(tbValue.getText().toString())>24)
		   					{
		   						Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
		   						return;
		   					}
		   				}
		   				else if(mode==0||mode==3)
		   				{
		   					if(Integer.parseInt(tbValue.getText().toString())<10||Integer.parseInt(tbValue.getText().toString())>300)
		   					{
		   						Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
		   						return;
		   					}
		   				}
		   				
		   				// Code and value are stored and sent together; code 1 with "60" becomes
		   				// "1,60".
		   				xyrSwMode=swModeType+","+tbValue.getText().toString();
		   				sendCommand("XYRSWMODE",xyrSwMode,1);
		   			}
	        	});
		        
		        builder.create();
		        builder.show();
			}
			else if(model==941)
			{
				showNetworkDialog();
			}
			else
			{
				// Default work-mode dialog for WTWDZNDWMS: positions 0 to 3 send codes 1, 2, 5 and
				// 3, each joined to a value by a dash. The stored zoneDelay picks the initial
				// position and value.
				LinearLayout layout= new LinearLayout(activity);
	        	layout.setOrientation(LinearLayout.VERTICAL);
	   			layout.setPadding(40, 20, 40, 20);
	   			layout.setBackgroundColor(Color.WHITE);
	   			
	   			String[] modes={getStringById(R.string.mode_realtime),getStringById(R.string.mode_power_saving),getStringById(R.string.mode_smart),getStringById(R.string.mode_wakeup)};
	   			ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, modes);
	   			final Spinner spMode=new Spinner(activity);
	   			spMode.setAdapter(adapter);
	   			layout.addView(spMode);
	   			
	   			String[] extraItems={getStringById(R.string.gps_keep_on),getStringById(R.string.gps_sleep)};
	   			String[] unitItems={getStringById(R.string.every_1_hour),getStringById(R.string.every_2_hours),getStringById(R.string.every_6_hours),getStringById(R.string.every_12_hours),getStringById(R.string.every_24_hours)};
	   			
	   			ArrayAdapter<String> extraAdapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, extraItems);
	   			final Spinner spExtra=new Spinner(activity);
	   			spExtra.setAdapter(extraAdapter);
	   			layout.addView(spExtra);
	   			
	   			ArrayAdapter<String> unitAdapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, unitItems);
	   			final Spinner spReportUnitInterval=new Spinner(activity);
	   			spReportUnitInterval.setAdapter(unitAdapter);
	   			layout.addView(spReportUnitInterval);
	   			
	   			// Each mode has its own field, so switching modes keeps what was typed for the
	   			// others.
	   			final EditText etMode1Value=new EditText(activity);
	   			etMode1Value.setHint(R.string.hint_value);
	   			etMode1Value.setFocusable(true);
	   			etMode1Value.setInputType(InputType.TYPE_CLASS_PHONE);
	   			layout.addView(etMode1Value);
	   			
	   			final EditText etMode5Value=new EditText(activity);
	   			etMode5Value.setHint(R.string.hint_value);
	   			etMode5Value.setFocusable(true);
	   			etMode5Value.setInputType(InputType.TYPE_CLASS_PHONE);
	   			layout.addView(etMode5Value);
	   			
	   			final EditText etMode2Value=new EditText(activity);
	   			etMode2Value.setHint(R.string.hint_wakeup_seconds);
	   			etMode2Value.setFocusable(true);
	   			etMode2Value.setInputType(InputType.TYPE_CLASS_PHONE);
	   			layout.addView(etMode2Value);
	   			
	   			// Defaults shown when nothing is cached or the cached mode uses another field: 120
	   			// for etMode1Value and etMode5Value, 600 for etMode2Value.
	   			etMode5Value.setText("120");
	   			etMode1Value.setText("120");
	   			etMode2Value.setText("600");
	   			
	   			final TextView tvUnit=new TextView(activity);
	   			tvUnit.setText(R.string.report_every);
	   			layout.addView(tvUnit);
	   			
	   			// Mode codes are found by contains tests in the order "1-", "2-", "3-". Anything
	   			// else, such as "5-300", goes to position 2 with "300" in etMode5Value. The value
	   			// is always the text after the first dash.
	   			if(this.zoneDelay.contains("-"))
	   			{
	   				if(this.zoneDelay.contains("1-"))
	   				{
	   					this.zoneDelayValue=this.zoneDelay.substring(this.zoneDelay.indexOf("-")+1);
	   					spMode.setSelection(0);
	   					etMode1Value.setText(this.zoneDelayValue);
	   				}
	   				else if(this.zoneDelay.contains("2-"))
	   				{
	   					this.zoneDelayValue=this.zoneDelay.substring(this.zoneDelay.indexOf("-")+1);
	   					spMode.setSelection(1);
	   					etMode2Value.setText(this.zoneDelayValue);
	   				}
	   				else if(this.zoneDelay.contains("3-"))
	   				{
	   					this.zoneDelayValue=this.zoneDelay.substring(this.zoneDelay.indexOf("-")+1);
	   					spMode.setSelection(3);
	   					
	   					// Code 3 values map to the unit spinner by exact text: "60", "120", "360"
	   					// and "720" give indexes 0 to 3, and anything else, such as "1440", gives
	   					// index 4.
	   					if(this.zoneDelayValue.equals("60"))
	   					{
	   						spReportUnitInterval.setSelection(0);
	   					}
	   					else if(this.zoneDelayValue.equals("120"))
	   					{
	   						spReportUnitInterval.setSelection(1);
	   					}
	   					else if(this.zoneDelayValue.equals("360"))
	   					{
	   						spReportUnitInterval.setSelection(2);
	   					}
	   					else if(this.zoneDelayValue.equals("720"))
	   					{
	   						spReportUnitInterval.setSelection(3);
	   					}
	   					else
	   					{
	   						spReportUnitInterval.setSelection(4);
	   					}
	   				}
	   				else
	   				{
	   					this.zoneDelayValue=this.zoneDelay.substring(this.zoneDelay.indexOf("-")+1);
	   					spMode.setSelection(2);
	   					etMode5Value.setText(this.zoneDelayValue);
	   				}
	   			}
	   			
	   			// Shows only the input for the selected mode; the unit spinner and its label
	   			// appear only for position 3.
	   			spMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	   			{
	   				@Override
	   				public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId)
	   				{
	   					if(position==0)
	   					{
	   						spExtra.setVisibility(View.GONE);
	   						tvUnit.setVisibility(View.GONE);
	   						spReportUnitInterval.setVisibility(View.GONE);
	   						etMode1Value.setVisibility(View.VISIBLE);
	   						etMode5Value.setVisibility(View.GONE);
	   						etMode2Value.setVisibility(View.GONE);
	   					}
	   					else if(position==1)
	   					{
	   						spExtra.setVisibility(View.GONE);
	   						tvUnit.setVisibility(View.GONE);
	   						spReportUnitInterval.setVisibility(View.GONE);
	   						etMode5Value.setVisibility(View.GONE);
	   						etMode1Value.setVisibility(View.GONE);
	   						etMode2Value.setVisibility(View.VISIBLE);
	   					}
	   					else if(position==2)
	   					{
	   						spExtra.setVisibility(View.GONE);
	   						tvUnit.setVisibility(View.GONE);
	   						spReportUnitInterval.setVisibility(View.GONE);
	   						etMode5Value.setVisibility(View.VISIBLE);
	   						etMode1Value.setVisibility(View.GONE);
	   						etMode2Value.setVisibility(View.GONE);
	   					}
	   					else if(position==3)
	   					{
	   						spExtra.setVisibility(View.GONE);
	   						tvUnit.setVisibility(View.VISIBLE);
	   						spReportUnitInterval.setVisibility(View.VISIBLE);
	   						etMode1Value.setVisibility(View.GONE);
	   						etMode5Value.setVisibility(View.GONE);
	   						etMode2Value.setVisibility(View.GONE);
	   					}
	   				}
	   				
	   				@Override
	   				public void onNothingSelected(AdapterView<?> parent)
	   				{
	   				}
	   			});
	   			
	   			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		        
		        builder.setTitle(id).setView(layout)
		        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
		        {
		        	public void onClick(DialogInterface dialog, int which)
	        		{
	        			try
	        			{
		        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
		        			field.setAccessible(true);   
		        			field.set(dialog, true);
	        			} 
	        			catch (Exception e) 
	        			{
	        				e.printStackTrace();
	        			}
	        			
	   					dialog.dismiss();
	        		} 
		        })
	        	.setPositiveButton(activity.getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener()
	        	{
		   			public void onClick(DialogInterface dialog, int which)
		   			{
		   				// No validation here; typed text is sent as entered. Position 1 with "600"
		   				// gives "2-600", and position 3 with unit index 2 gives "3-360". zoneDelay
		   				// is updated before sending, so reopening the dialog shows the new choice.
		   				int position=spMode.getSelectedItemPosition();
		   				
		   				if(position==0)
		   				{
		   					String value=etMode1Value.getText().toString();
		   					zoneDelay="1-"+value;
		   				}
		   				else if(position==1)
		   				{
		   					String value=etMode2Value.getText().toString();
		   					zoneDelay="2-"+value;
		   				}
		   				else if(position==2)
		   				{
		   					String value=etMode5Value.getText().toString();
		   					zoneDelay="5-"+value;
		   				}
		   				else if(position==3)
		   				{
		   					if(spReportUnitInterval.getSelectedItemPosition()==0)
							{
								zoneDelay="3-60";
							}
							else if(spReportUnitInterval.getSelectedItemPosition()==1)
							{
								zoneDelay="3-120";
							}
							else if(spReportUnitInterval.getSelectedItemPosition()==2)
		        			{
								zoneDelay="3-360";
		        			}
		        			else if(spReportUnitInterval.getSelectedItemPosition()==3)
		        			{
		        				zoneDelay="3-720";
		        			}
		        			else if(spReportUnitInterval.getSelectedItemPosition()==4)
		        			{
		        				zoneDelay="3-1440";
		        			}
		   				}
		   				
		   				sendCommand("WTWDZNDWMS",zoneDelay,1);
		   			}
	        	});
		        
		        builder.create();
		        builder.show();
			}
		}
		else if (id == R.string.cmd_listen) 
		{
			// Listen setting: model 940 reads xyrYcty and sends XYRYCTY, others read zoneTimeout
			// and send WTWDJTTH. A cached "0" shows disabled and any other value enabled; the
			// position is sent as "0" or "1".
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			String[] items={activity.getResources().getString(R.string.option_disable),activity.getResources().getString(R.string.option_enable)};
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
			final Spinner spinner=new Spinner(activity);
			spinner.setAdapter(adapter);
			
			if(this.model==940)
			{
				if(xyrYcty.equals("0"))
				{
					spinner.setSelection(0);
				}
				else
				{
					spinner.setSelection(1);
				}
			}
			else if(this.zoneTimeout.equals("0"))
			{
				spinner.setSelection(0);
			}
			else
			{
				spinner.setSelection(1);
			}
			
			layout.addView(spinner);
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(getStringById(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	if(model==940)
	        	{
	        		sendCommand("XYRYCTY",String.valueOf(spinner.getSelectedItemPosition()),1);
	        	}
	        	else
	        	{
	        		sendCommand("WTWDJTTH",String.valueOf(spinner.getSelectedItemPosition()),1);
	        	}
	        } 
	        }); 
	        
	        builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_vibration_alarm) 
		{
			// Vibration alarm: for model 940 a cached KKSSENALM of "ON,1" or "ON,2" shows on and
			// anything else off; other models read zoneAlarm, where "0" is off.
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			String[] items={activity.getResources().getString(R.string.switch_off),activity.getResources().getString(R.string.switch_on)};
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
			final Spinner spinner=new Spinner(activity);
			spinner.setAdapter(adapter);
			layout.addView(spinner);
			
			String[] levels={getStringById(R.string.level_low),getStringById(R.string.level_high)};
			ArrayAdapter<String> levelAdapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, levels);
			final Spinner spLevel=new Spinner(activity);
			spLevel.setAdapter(levelAdapter);
			spLevel.setSelection(1);
			
			if(this.model==940)
			{
				if(kksSensorAlarm.equals("ON,1"))
				{
					spinner.setSelection(1);
				}
				else if(kksSensorAlarm.equals("ON,2"))
				{
					spinner.setSelection(1);
				}
				else if(kksSensorAlarm.equals("OFF,1"))
				{
					spinner.setSelection(0);
				}
				else
				{
					spinner.setSelection(0);
				}
			}
			else if(this.zoneAlarm.equals("0"))
			{
				spinner.setSelection(0);
			}
			else
			{
				spinner.setSelection(1);
			}
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(getStringById(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	if(model==940)
	        	{
	        		// For model 940 the on/off spinner and the level spinner together choose one
	        		// of four strings: on with level 0 gives "ON,1", on with level 1 "ON,2", off
	        		// with level 0 "OFF,1", and anything else "OFF,2".
	        		String parameter=spinner.getSelectedItemPosition()==1&&spLevel.getSelectedItemPosition()==0?"ON,1"
	        				:spinner.getSelectedItemPosition()==1&&spLevel.getSelectedItemPosition()==1?"ON,2"
	        				:spinner.getSelectedItemPosition()==0&&spLevel.getSelectedItemPosition()==0?"OFF,1"
	        				:"OFF,2";
	        		sendCommand("KKSSENALM",parameter,1);
	        	}
	        	else
	        	{
	        		// Other models send only the on/off position, "0" or "1", through WTWDZDBJ.
	        		sendCommand("WTWDZDBJ",String.valueOf(spinner.getSelectedItemPosition()),1);
	        	}
	        } 
	        }); 
	        
	        builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_removal_alarm) 
		{
			// Removal alarm: for models 960 to 962 a cached "0" shows enabled, and confirming
			// sends "0" for enabled and "4" for disabled. Other models treat "0" as disabled and
			// send the position straight through WTWDREMALM.
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			String[] items={activity.getResources().getString(R.string.option_disable),activity.getResources().getString(R.string.option_enable)};
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
			final Spinner spinner=new Spinner(activity);
			spinner.setAdapter(adapter);
			
			if(model!=960&&model!=961&&model!=962)
			{
				if(this.remoteAlarm.equals("0"))
				{
					spinner.setSelection(0);
				}
				else
				{
					spinner.setSelection(1);
				}
			}
			else if(xyrRmv.equals("0"))
			{
				spinner.setSelection(1);
			}
			else
			{
				spinner.setSelection(0);
			}
			
			layout.addView(spinner);
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(getStringById(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	if(model!=960&&model!=961&&model!=962)
	        	{
	        		sendCommand("WTWDREMALM",String.valueOf(spinner.getSelectedItemPosition()),1);
	        	}
	        	else
	        	{
	        		sendCommand("XYRRMV",spinner.getSelectedItemPosition()==0?"4":"0",1);
	        	}
	        } 
	        }); 
	        
	        builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_led) 
		{
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			String[] items={activity.getResources().getString(R.string.option_disable),activity.getResources().getString(R.string.option_enable)};
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
			final Spinner spinner=new Spinner(activity);
			spinner.setAdapter(adapter);
			
			// LED setting: a cached "0" preselects disabled, anything else enabled; the position
			// is sent as the WTWDLED parameter.
			if(zoneLed.equals("0"))
			{
				spinner.setSelection(0);
			}
			else
			{
				spinner.setSelection(1);
			}
			
			layout.addView(spinner);
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(getStringById(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	sendCommand("WTWDLED",String.valueOf(spinner.getSelectedItemPosition()),1);
	        } 
	        }); 
	        
	        builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_query_reply) 
		{
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			String[] items={activity.getResources().getString(R.string.reply_sms),activity.getResources().getString(R.string.reply_platform)};
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
			final Spinner spinner=new Spinner(activity);
			spinner.setAdapter(adapter);
			
			// Reply channel: position 0 is reply_sms and 1 reply_platform. A cached "0" selects
			// the first, and the position goes out through WTWDMSQH.
			if(zoneMessageQuery.equals("0"))
			{
				spinner.setSelection(0);
			}
			else
			{
				spinner.setSelection(1);
			}
			
			layout.addView(spinner);
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(getStringById(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	sendCommand("WTWDMSQH",String.valueOf(spinner.getSelectedItemPosition()),1);
	        } 
	        }); 
	        
	        builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_arm) 
        {
	   		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setMessage(R.string.confirm_send)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
       	 		dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	// Arm has no parameter; only the command name depends on model: SCF0 for 900 to
	        	// 902 and 905 to 909, XYRSF for 960 to 962, SF otherwise. Disarm below mirrors
	        	// this with SCF1, XYRCF and CF.
	        	if(model==900||model==901||model==902||model==905||model==906||model==907||model==908||model==909)
	        	{
	        		sendCommand("SCF0","",1);
	        	}
	        	else if(model==960||model==961||model==962)
	        	{
	        		sendCommand("XYRSF","",1);
	        	}
	        	else
	        	{
	        		sendCommand("SF","",1);
	        	}
	        } 
	        }); 
	        
	        builder.create();
	        builder.show(); 
    	}
		else if (id == R.string.cmd_disarm) 
        {
	   		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setMessage(R.string.confirm_send)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
       	 		dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	if(model==900||model==901||model==902||model==905||model==906||model==907||model==908||model==909)
	        	{
	        		sendCommand("SCF1","",1);
	        	}
	        	else if(model==960||model==961||model==962)
	        	{
	        		sendCommand("XYRCF","",1);
	        	}
	        	else
	        	{
	        		sendCommand("CF","",1);
	        	}
	        } 
	        }); 
	        
	        builder.create();
	        builder.show(); 
    	}
		else if (id == R.string.cmd_tamper_alarm) 
		{
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			String[] items={activity.getResources().getString(R.string.option_disable),activity.getResources().getString(R.string.option_enable)};
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
			final Spinner spinner=new Spinner(activity);
			spinner.setAdapter(adapter);
			
			// Tamper alarm: a cached n1Tamper of "0" means disabled; the position is sent through
			// N1TAMPER.
			if(n1Tamper.equals("0"))
			{
				spinner.setSelection(0);
			}
			else
			{
				spinner.setSelection(1);
			}
			
			layout.addView(spinner);
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(getStringById(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	sendCommand("N1TAMPER",String.valueOf(spinner.getSelectedItemPosition()),1);
	        } 
	        }); 
	        
	        builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_restore_oil) 
		{
	   		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setMessage(R.string.confirm_send)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int which) 
        		{
	       	 		dialog.dismiss();
        		} 
	        })
	        .setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int which) 
	        	{
	        		// Restore oil has a command only for model 910, the 930, 931 and 933 group,
	        		// and 940; for other models OK closes the dialog without sending. Cut oil
	        		// below uses the same grouping.
	        		if(model==910)
				    {
	 		        	sendCommand("N1HFY","",1);	
				    }
	 	        	else if(model==930||model==933||model==931)
	 	        	{
	 	        		sendCommand("808HFYD","",1);
	 	        	}
	 	        	else if(model==940)
	 	        	{
	 	        		sendCommand("HFYD","",1);
	 	        	}
	        	} 
	        }); 
	        
	        builder.create();
	        builder.show();
		}
        else if (id == R.string.cmd_cut_oil)
        {
	   		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setMessage(R.string.confirm_send)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int which) 
        		{
	       	 		dialog.dismiss();
        		} 
	        }) 
	        .setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int which) 
	        	{
	        		if(model==910)
	        		{
	        			sendCommand("N1DY","",1);
	        		}
	 	        	else if(model==930||model==933||model==931)
	 	        	{
	 	        		sendCommand("808DYD","",1);
	 	        	}
	 	        	else if(model==940)
	 	        	{
	 	        		sendCommand("DYD","",1);
	 	        	}
	        	} 
	        }); 
	        
	        builder.create();
	        builder.show();
        }
		else if (id == R.string.cmd_auto_answer) 
		{
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			String[] items={activity.getResources().getString(R.string.option_disable),activity.getResources().getString(R.string.option_enable)};
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
			final Spinner spinner=new Spinner(activity);
			spinner.setAdapter(adapter);
			
			// Auto answer: models 960 to 962 read xyrAutoAnswer and send XYRAUTOANSWER, others
			// read n1Jt and send N1JT. "0" is disabled, and the position is the parameter.
			if(model!=960&&model!=961&&model!=962)
			{
				if(n1Jt.equals("0"))
				{
					spinner.setSelection(0);
				}
				else
				{
					spinner.setSelection(1);
				}
			}
			else if(xyrAutoAnswer.equals("0"))
			{
				spinner.setSelection(0);
			}
			else
			{
				spinner.setSelection(1);
			}
			
			layout.addView(spinner);
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(getStringById(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	if(model!=960&&model!=961&&model!=962)
	        	{
	        		sendCommand("N1JT",String.valueOf(spinner.getSelectedItemPosition()),1);
	        	}
	        	else
	        	{
	        		sendCommand("XYRAUTOANSWER",String.valueOf(spinner.getSelectedItemPosition()),1);
	        	}
	        } 
	        }); 
	        
	        builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_speed_limit) 
		{
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText tbSpeed=new EditText(activity);
			tbSpeed.setInputType(InputType.TYPE_CLASS_NUMBER);
			tbSpeed.setFocusable(true);
			
			// Prefilled with the cached N1SPEED value when there is one; the OK handler sends the
			// text without checks.
			if(!TextUtils.isEmpty(n1Speed))
			{
				tbSpeed.setText(n1Speed);
			}
			
			layout.addView(tbSpeed);
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	       	 	dialog.dismiss();
	        } 
	        }) 
	        .setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) 
	        {
	        	sendCommand("N1SPEED",tbSpeed.getText().toString(),1);
	        } 
	        }); 
	        
	        builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_upload_interval) 
		{
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText tbUpload=new EditText(activity);
			tbUpload.setHint(R.string.hint_seconds_5_600);
			tbUpload.setInputType(InputType.TYPE_CLASS_NUMBER);
			tbUpload.setFocusable(true);
			// Prefilled with the cached WTWDUPLOAD value, which may be empty.
			tbUpload.setText(zoneUpload);
			layout.addView(tbUpload);
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int which)
        		{
        			try
        			{
	        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
	        			field.setAccessible(true);   
	        			field.set(dialog, true);
        			} 
        			catch (Exception e) 
        			{
        				e.printStackTrace();
        			}
        			
   					dialog.dismiss();
        		} 
	        })
        	.setPositiveButton(activity.getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener()
        	{
	   			public void onClick(DialogInterface dialog, int which)
	   			{
	   				String parameter=tbUpload.getText().toString();
        			try
        			{
	        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
	        			field.setAccessible(true);   
	        			field.set(dialog, true);
	        			
	        			// One to three digits, then 5 to 600: "600" is sent, while "601" and "4"
	        			// keep the dialog open.
	        			if(!tbUpload.getText().toString().matches("[0-9]{1,3}"))
	        			{
	        				Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
	        				field.set(dialog, false);
	        				return;
	        			}
	        			
	        			int interval=Integer.valueOf(parameter);
	        			if(interval>600||interval<5)
	        			{
	        				Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
	        				field.set(dialog, false);
	        				return;
	        			}
	        			
	        			sendCommand("WTWDUPLOAD",parameter,1);
        			}
        			catch (Exception e) 
		        	{
						e.printStackTrace();
					}
	   			}
        	});
			
			builder.create();
	        builder.show();
		}
		else if (id == R.string.cmd_gps_interval) 
		{
			LinearLayout layout= new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText tbInterval=new EditText(activity);
			tbInterval.setHint(R.string.hint_seconds_5_1800);
			tbInterval.setInputType(InputType.TYPE_CLASS_NUMBER);
			tbInterval.setFocusable(true);
			
			// Model 910 edits the interval inside N1MODE: a cached "4,60" is longer than three
			// characters, so substring(2) shows "60"; shorter values leave the field empty. Other
			// models prefill from xyrScj.
			if(this.model==910)
			{
				tbInterval.setHint(R.string.hint_gps_interval);
				
				if(n1Mode!=null&&n1Mode.length()>3)
				{
					tbInterval.setText(n1Mode.substring(2));
				}
			}
			else
			{
				tbInterval.setText(xyrScj);
			}
			
			layout.addView(tbInterval);
			
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
	        
	        builder.setTitle(id).setView(layout)
	        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
	        {
	        	public void onClick(DialogInterface dialog, int which)
        		{
        			try
        			{
	        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
	        			field.setAccessible(true);   
	        			field.set(dialog, true);
        			} 
        			catch (Exception e) 
        			{
        				e.printStackTrace();
        			}
        			
   					dialog.dismiss();
        		} 
	        })
        	.setPositiveButton(activity.getResources().getString(R.string.dialog_ok),new DialogInterface.OnClickListener()
        	{
	   			public void onClick(DialogInterface dialog, int which)
	   			{
	   				String parameter=tbInterval.getText().toString();
        			try
        			{
	        			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
	        			field.setAccessible(true);   
	        			field.set(dialog, true);
	        			
	        			if(!tbInterval.getText().toString().matches("[0-9]{1,4}"))
	        			{
	        				Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
	        				field.set(dialog, false);
	        				return;
	        			}
	        			
	        			int interval=Integer.valueOf(parameter);
	        			
	        			// Model 910 accepts 10 to 3600 and sends N1MODE with code 4, for example
	        			// "4,60"; other models accept 5 to 1800 and send the plain number through
	        			// XYRSCJG.
	        			if(model==910)
	        			{
	        				if(interval>3600||interval<10)
	        				{
	        					Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
	        					field.set(dialog, false);
	        					return;
	        				}
	        				
	        				sendCommand("N1MODE","4,"+parameter,1);
	        			}
	        			else
	        			{
	        				if(interval>1800||interval<5)
	        				{
	        					Toast.makeText(activity, R.string.input_invalid, Toast.LENGTH_LONG).show();
	        					field.set(dialog, false);
	        					return;
	        				}
	        				
	        				sendCommand("XYRSCJG",parameter,1);
	        			}
        			}
        			catch (Exception e) 
		        	{
						e.printStackTrace();
					}
	   			}
        	});
			
			builder.create();
	        builder.show();
		}
    }
    
    /**
     * Work-mode dialog for model 941, sending N54GMODE. Spinner positions map to mode codes: 0 to
     * "2" with two numbers, 1 to "3" with one number, 2 to "23" with two numbers, and 3 to "1"
     * with up to four times. All input rows are built hidden, and the spinner listener shows the
     * group for the chosen position; n54gMode presets both.
     */
    void showNetworkDialog()
    {
    	LinearLayout layout= new LinearLayout(this.activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(50, 20, 50, 0);
		
		String[] modes={getStringById(R.string.mode_tracking),getStringById(R.string.interval_report),getStringById(R.string.mode_tracking_interval),getStringById(R.string.time_periods)};
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_item, modes);
		final Spinner spinner=new Spinner(this.activity);
		spinner.setAdapter(adapter);
		layout.addView(spinner);
		
		//mode "2": two values
		ViewGroup.MarginLayoutParams layoutParams1=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
		layoutParams1.setMargins(30,5,0,0);
		
		final RelativeLayout rlMode2First=new RelativeLayout(this.activity);
		TextView tvMode2First=new TextView(this.activity);
		tvMode2First.setText(R.string.label_upload_every);
		
		RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);
		params1.setMargins(0,0,0,0);
		
		RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);
		// The raw 300-pixel left margin, not converted with dp, puts the field beside the label,
		// because both are aligned to the parent's left edge.
		params2.setMargins(300,0,0,0);
		
		ViewGroup.MarginLayoutParams layoutParams2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
		layoutParams2.setMargins(30,5,0,0);
		
		final RelativeLayout rlMode2Second=new RelativeLayout(this.activity);
		TextView tvMode2Second=new TextView(this.activity);
		tvMode2Second.setText(R.string.label_wake_every);
		
		RelativeLayout.LayoutParams params3=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);
		params3.setMargins(0,0,0,0);
		
		RelativeLayout.LayoutParams params4=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params4.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);
		params4.setMargins(300,0,0,0);
		
		// First value of code 2; the OK handler sends it without a range check.
		final EditText tbMode2First=new EditText(this.activity);
		tbMode2First.setHint(R.string.hint_seconds);
		tbMode2First.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		final EditText tbMode2Second=new EditText(this.activity);
		tbMode2Second.setHint(R.string.hint_minutes_5_1440);
		tbMode2Second.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		rlMode2First.addView(tvMode2First,params1);
		rlMode2First.addView(tbMode2First,params2);
		rlMode2Second.addView(tvMode2Second,params3);
		rlMode2Second.addView(tbMode2Second,params4);
		layout.addView(rlMode2First,layoutParams1);
		layout.addView(rlMode2Second,layoutParams2);
		
		//mode "23": two values
		ViewGroup.MarginLayoutParams layoutParams3=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
		layoutParams3.setMargins(30,5,0,0);
		
		final RelativeLayout rlMode23First=new RelativeLayout(this.activity);
		TextView tvMode23First=new TextView(this.activity);
		tvMode23First.setText(R.string.label_upload_every);
		
		RelativeLayout.LayoutParams params5=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params5.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		params5.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);
		params5.setMargins(0,0,0,0);
		
		RelativeLayout.LayoutParams params6=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params6.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		params6.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);
		params6.setMargins(300,0,0,0);
		
		ViewGroup.MarginLayoutParams layoutParams4=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
		layoutParams4.setMargins(30,5,0,0);
		
		final RelativeLayout rlMode23Second=new RelativeLayout(this.activity);
		TextView tvMode23Second=new TextView(this.activity);
		tvMode23Second.setText(R.string.label_wake_every);
		
		RelativeLayout.LayoutParams params7=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params7.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		params7.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);
		params7.setMargins(0,0,0,0);
		
		RelativeLayout.LayoutParams params8=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params8.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		params8.addRule(RelativeLayout.ALIGN_PARENT_LEFT,1);
		params8.setMargins(300,0,0,0);
		
		// First value of code 23, checked against 10 to 999 when sent.
		final EditText tbMode23First=new EditText(this.activity);
		tbMode23First.setHint(R.string.hint_seconds_10_999);
		tbMode23First.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		final EditText tbMode23Second=new EditText(this.activity);
		tbMode23Second.setHint(R.string.hint_minutes_5_1440);
		tbMode23Second.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		rlMode23First.addView(tvMode23First,params5);
		rlMode23First.addView(tbMode23First,params6);
		rlMode23Second.addView(tvMode23Second,params7);
		rlMode23Second.addView(tbMode23Second,params8);
		layout.addView(rlMode23First,layoutParams3);
		layout.addView(rlMode23Second,layoutParams4);
		
		// Same time-picker behaviour as in the timed-upload dialog: seeded from the field, 00:00
		// when the text cannot be parsed, and a negative button that clears.
		View.OnClickListener timeClickListener=new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				final EditText field = (EditText) v;
				try 
				{
					calendar.setTime(timeFormat.parse(field.getText().toString()));
				} 
				catch (ParseException e1) 
				{
					e1.printStackTrace();
					Date date=new Date();
					
					date.setHours(0);
					date.setMinutes(0);
					date.setSeconds(0);
					
					calendar.setTime(date);
				}
				
				TimePickerDialog timePickerDialog = new TimePickerDialog(activity,new TimePickerDialog.OnTimeSetListener() 
				{
					@Override
					public void onTimeSet(TimePicker view,int hourOfDay, int minute)
					{
						calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
						calendar.set(Calendar.MINUTE,minute);
						
						field.setText(timeFormat.format(calendar.getTime()));
					}
				}
				,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE), true);
				
				timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getStringById(R.string.time_clear),new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						field.setText("");
					}
				});
				
				timePickerDialog.setTitle(R.string.time_pick_title);
				timePickerDialog.show();
			}
    	};
    	
    	//mode "1": two time ranges
    	final LinearLayout spTimeLayout1=new LinearLayout(this.activity);
    	ViewGroup.MarginLayoutParams layoutParamsTime1=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
    	layoutParamsTime1.setMargins(0,5,0,0);
    	layout.addView(spTimeLayout1,layoutParamsTime1);
    	
    	TextView tvLabel2=new TextView(this.activity);
    	tvLabel2.setText(R.string.period1_from);
    	
    	TextView tvLabel3=new TextView(this.activity);
    	tvLabel3.setText(R.string.period1_to);
    	
    	final EditText tbTimeStart=new EditText(this.activity);
    	tbTimeStart.setCursorVisible(false);
    	tbTimeStart.setFocusable(false);
    	tbTimeStart.setFocusableInTouchMode(false);
    	tbTimeStart.setOnClickListener(timeClickListener);
		
    	final EditText tbTimeEnd=new EditText(this.activity);
		tbTimeEnd.setCursorVisible(false);
		tbTimeEnd.setFocusable(false);
		tbTimeEnd.setFocusableInTouchMode(false);
		tbTimeEnd.setOnClickListener(timeClickListener);
    	
		ViewGroup.MarginLayoutParams params9 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
		params9.setMargins(20,0,0,0);
		ViewGroup.MarginLayoutParams params10=new LinearLayout.LayoutParams(dp(80),dp(40),1.0f);
		params10.setMargins(0,0,0,0);              	
    	
		spTimeLayout1.addView(tvLabel2,params9);
		spTimeLayout1.addView(tbTimeStart,params10);
		spTimeLayout1.addView(tvLabel3,params9);
		spTimeLayout1.addView(tbTimeEnd,params10);
		
		final LinearLayout spTimeLayout2=new LinearLayout(this.activity);
    	ViewGroup.MarginLayoutParams layoutParamsTime2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(40),1.0f);
    	layoutParamsTime2.setMargins(0,5,0,0);
    	layout.addView(spTimeLayout2,layoutParamsTime2);
    	
    	TextView tvLabel4=new TextView(this.activity);
    	tvLabel4.setText(R.string.period2_from);
    	
    	TextView tvLabel5=new TextView(this.activity);
    	tvLabel5.setText(R.string.period2_to);
    	
    	final EditText tbTimeStart2=new EditText(this.activity);
    	tbTimeStart2.setCursorVisible(false);
    	tbTimeStart2.setFocusable(false);
    	tbTimeStart2.setFocusableInTouchMode(false);
    	tbTimeStart2.setOnClickListener(timeClickListener);
		
    	final EditText tbTimeEnd2=new EditText(this.activity);
		tbTimeEnd2.setCursorVisible(false);
		tbTimeEnd2.setFocusable(false);
		tbTimeEnd2.setFocusableInTouchMode(false);
		tbTimeEnd2.setOnClickListener(timeClickListener);
    	
		ViewGroup.MarginLayoutParams params11 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
		params11.setMargins(20,0,0,0);
		ViewGroup.MarginLayoutParams params12=new LinearLayout.LayoutParams(dp(80),dp(40),1.0f);
		params12.setMargins(0,0,0,0);              	
    	
		spTimeLayout2.addView(tvLabel4,params11);
		spTimeLayout2.addView(tbTimeStart2,params12);
		spTimeLayout2.addView(tvLabel5,params11);
		spTimeLayout2.addView(tbTimeEnd2,params12);
		
		//mode "3": one value
		final EditText tbMode3Value=new EditText(this.activity);
		// Single value for code 3, limited to 5 to 1440 by the OK handler.
		tbMode3Value.setHint(R.string.hint_minutes_5_1440);
		tbMode3Value.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout.addView(tbMode3Value);
		
		// Everything starts hidden; the spinner listener reveals the right group once the spinner
		// reports its selection, including the preset one.
		tbMode3Value.setVisibility(View.GONE);
		rlMode2First.setVisibility(View.GONE);
		rlMode2Second.setVisibility(View.GONE);
		rlMode23First.setVisibility(View.GONE);
		rlMode23Second.setVisibility(View.GONE);
		spTimeLayout1.setVisibility(View.GONE);
		spTimeLayout2.setVisibility(View.GONE);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long rowId) 
			{
				if(position==0)
	    		{
					rlMode2First.setVisibility(View.VISIBLE);
					rlMode2Second.setVisibility(View.VISIBLE);
					rlMode23First.setVisibility(View.GONE);
					rlMode23Second.setVisibility(View.GONE);
					tbMode3Value.setVisibility(View.GONE);
					spTimeLayout1.setVisibility(View.GONE);
					spTimeLayout2.setVisibility(View.GONE);
	    		}
	    		else if(position==1)
	    		{
	    			rlMode2First.setVisibility(View.GONE);
					rlMode2Second.setVisibility(View.GONE);
					rlMode23First.setVisibility(View.GONE);
					rlMode23Second.setVisibility(View.GONE);
					tbMode3Value.setVisibility(View.VISIBLE);
					spTimeLayout1.setVisibility(View.GONE);
					spTimeLayout2.setVisibility(View.GONE);
	    		}
	    		else if(position==2)
	    		{
	    			rlMode23First.setVisibility(View.VISIBLE);
					rlMode23Second.setVisibility(View.VISIBLE);
	    			rlMode2First.setVisibility(View.GONE);
					rlMode2Second.setVisibility(View.GONE);
					tbMode3Value.setVisibility(View.GONE);
					spTimeLayout1.setVisibility(View.GONE);
					spTimeLayout2.setVisibility(View.GONE);
	    		}
	    		else if(position==3)
	    		{
	    			rlMode2First.setVisibility(View.GONE);
					rlMode2Second.setVisibility(View.GONE);
					rlMode23First.setVisibility(View.GONE);
					rlMode23Second.setVisibility(View.GONE);
					tbMode3Value.setVisibility(View.GONE);
					spTimeLayout1.setVisibility(View.VISIBLE);
					spTimeLayout2.setVisibility(View.VISIBLE);
	    		}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
    	});
		
		if(!TextUtils.isEmpty(n54gMode))
    	{
    		// Limit 0 drops trailing empty strings, so "1,08:00,12:00,," gives
    		// ["1","08:00","12:00"] and the second period stays blank. A code alone, such as "3",
    		// leaves the value field empty.
    		String[] items=n54gMode.split(",",0);
    		
    		// Mode codes go back to spinner positions: "2" to 0, "23" to 2, "1" to 3 and "3" to 1.
    		// Any other code leaves position 0 with nothing filled.
    		if(items[0].equals("2"))
    		{
    			spinner.setSelection(0);
    			
    			if(items.length>1)
    			{
    				tbMode2First.setText(items[1]);
        		}
    			
    			if(items.length>2)
    			{
    				tbMode2Second.setText(items[2]);
        		}
    		}
    		else if(items[0].equals("23"))
    		{
    			spinner.setSelection(2);
    			
    			if(items.length>1)
    			{
    				tbMode23First.setText(items[1]);
        		}
    			
    			if(items.length>2)
    			{
    				tbMode23Second.setText(items[2]);
        		}
    		}
    		else if(items[0].equals("1"))
    		{
    			spinner.setSelection(3);
    			
    			if(items.length>1)
    			{
    				tbTimeStart.setText(items[1]);
        		}
    			
    			if(items.length>2)
    			{
    				tbTimeEnd.setText(items[2]);
        		}
    			
    			if(items.length>3)
    			{
    				tbTimeStart2.setText(items[3]);
        		}
    			
    			if(items.length>4)
    			{
    				tbTimeEnd2.setText(items[4]);
        		}
    		}
    		else if(items[0].equals("3"))
    		{
    			spinner.setSelection(1);
    			
    			if(items.length>1)
    			{
    				tbMode3Value.setText(items[1]);
        		}
    		}
    	}
		
		AlertDialog.Builder builder=new AlertDialog.Builder(this.activity);
		
		builder.setTitle(R.string.cmd_work_mode).setView(layout)
		.setNegativeButton(getStringById(R.string.dialog_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			} 
		})
		.setPositiveButton(getStringById(R.string.dialog_ok),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				int position=spinner.getSelectedItemPosition();
				
				// Code 2 is sent without checks, for example "2,30,60" from 30 and 60; blank
				// fields leave empty slots such as "2,,".
				if(position==0)
				{
					String parameter="2,"+tbMode2First.getText().toString().trim()+","+tbMode2Second.getText().toString().trim();
					sendCommand("N54GMODE",parameter,1);
				}
				else if(position==1)
				{
					// Code 3 needs a non-empty value of one to four digits within 5 to 1440; the
					// digit check runs on the untrimmed text, so surrounding spaces fail it. Each
					// early return here leaves mShowing alone, so the dialog closes after the
					// toast.
					if(tbMode3Value.getText().toString().trim().length()<=0)
					{
						Toast.makeText(activity, R.string.err_mode_value, Toast.LENGTH_LONG).show();
						return;
					}
					
					if(!tbMode3Value.getText().toString().matches("[0-9]{1,4}")||Integer.valueOf(tbMode3Value.getText().toString()).intValue()<5||Integer.valueOf(tbMode3Value.getText().toString()).intValue()>1440)
					{
						Toast.makeText(activity, R.string.err_mode_value, Toast.LENGTH_LONG).show();
						return;
					}
					
					String parameter="3,"+tbMode3Value.getText().toString().trim();
					sendCommand("N54GMODE",parameter,1);
				}
				else if(position==2)
				{
					String first=tbMode23First.getText().toString().trim();
					String second=tbMode23Second.getText().toString().trim();
					
					// Code 23 requires both values, each at most five characters, then 10 to 999
					// for the first and 5 to 1440 for the second; 30 and 60 give "23,30,60".
					if(TextUtils.isEmpty(first)||TextUtils.isEmpty(second)||first.length()>5||second.length()>5)
					{
						Toast.makeText(activity, R.string.err_mode_value, Toast.LENGTH_LONG).show();
						return;
					}
					
					int firstValue=Integer.valueOf(first);
					int secondValue=Integer.valueOf(second);
					
					if(firstValue<10||firstValue>999)
					{
						Toast.makeText(activity, R.string.err_mode_value, Toast.LENGTH_LONG).show();
						return;
					}
					
					if(secondValue<5||secondValue>1440)
					{
						Toast.makeText(activity, R.string.err_mode_value, Toast.LENGTH_LONG).show();
						return;
					}
					
					String parameter="23,"+first+","+second;
					sendCommand("N54GMODE",parameter,1);
				}
				else if(position==3)
				{
					// Code 1 needs at least one time. Unlike in the timed-upload dialog, blank
					// fields keep their slot: only "08:00" gives "1,08:00,,,", while all four set
					// give "1,08:00,12:00,14:00,18:00".
					if(tbTimeStart.getText().toString().trim().length()==0&&tbTimeEnd.getText().toString().trim().length()==0&&tbTimeStart2.getText().toString().trim().length()==0&&tbTimeEnd2.getText().toString().trim().length()==0)
	        		{
	        			Toast.makeText(activity, R.string.err_no_time, Toast.LENGTH_LONG).show();    
						return;
	        		}
					
					String timerConfig;
					if(tbTimeStart.getText().toString().trim().length()>0)
					{
						timerConfig=tbTimeStart.getText().toString().trim()+",";
					}
					else
					{
						timerConfig=",";
					}
					
					if(tbTimeEnd.getText().toString().trim().length()>0)
					{
						timerConfig=timerConfig+tbTimeEnd.getText().toString().trim()+",";
					}
					else
					{
						timerConfig=timerConfig+",";
					}
					
					if(tbTimeStart2.getText().toString().trim().length()>0)
					{
						timerConfig=timerConfig+tbTimeStart2.getText().toString().trim()+",";
					}
					else
					{
						timerConfig=timerConfig+",";
					}
					
					String parameter="1,"+(tbTimeEnd2.getText().toString().trim().length()>0?timerConfig+tbTimeEnd2.getText().toString().trim():timerConfig);
					sendCommand("N54GMODE",parameter,1);
				}
			}
		});
		
		builder.create();
		builder.show();
    }
    
    /**
     * Converts dp to pixels with the current activity's density, adding 0.5 before the int cast
     * truncates: 40 at density 2.0 gives 80, and at 1.5 gives 60.5, cast to 60.
     */
    public int dp(float value)
    {
    	return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
    
    /**
     * Lazily builds the quick-menu ids once: arm and disarm for models 900 to 902, plus
     * sensitivity for 905 to 910. Other models get an empty list, and later calls return the same
     * list.
     */
    public List<Integer> getMenuItemIds()
    {
    	if(menuItemIds==null)
    	{
    		menuItemIds = new LinkedList<Integer>();
    		
    		if(model==900||model==901||model==902)
    		{
    			menuItemIds.add(R.string.cmd_arm);
    			menuItemIds.add(R.string.cmd_disarm);
    		}
    		else if(model==905||model==906||model==907||model==908||model==909)
    		{
    			menuItemIds.add(R.string.cmd_arm);
    			menuItemIds.add(R.string.cmd_disarm);
    			menuItemIds.add(R.string.cmd_sensitivity);
    		}
    		else if(model==910)
    		{
    			menuItemIds.add(R.string.cmd_arm);
    			menuItemIds.add(R.string.cmd_disarm);
    			menuItemIds.add(R.string.cmd_sensitivity);
    		}
    	}
    	
        return menuItemIds;
    }

	/**
	 * Falls back to ic_set_default for ids with no icon entry, so an item added without one still
	 * gets an icon.
	 */
	public int getIconResource(int id)
	{
		if (iconMap.containsKey(id))
	    {
	        return iconMap.get(id);
	    }
	    
	    return R.drawable.ic_set_default;
	}
	
	/**
	 * Returns the internal list itself, so changes by the caller alter this helper's items.
	 */
	public List<Integer> getItemIds() 
	{
		return itemIds;
	}
}
