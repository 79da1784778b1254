/*
 * Replays one device's recorded track on a map. Once the map fragment reports it has loaded,
 * loadDevices parses the JSON held in Application.pendingDeviceJson into deviceRecords, draws the
 * route and the stop, start and end markers, and sizes the progress bar to span the points. Every
 * progress change calls showPosition, which moves the current-position marker and, when needed,
 * the camera. While the play box is checked, a background thread sends ticks to playbackHandler on
 * the main thread, and each tick either advances segmentProgress between two points or steps the
 * progress bar. currentIndex, segmentProgress and seekRequested are the state these paths share.
 */
package cn.veldarel.dyugps2.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import cn.veldarel.dyugps2.R;
import cn.veldarel.util.Application;

import map.CameraUpdate;
import map.DeviceMarker;
import map.GeoPoint;
import map.MapFragment;
import map.MapListener;
import map.Polyline;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import model.DeviceRecord;

import common.DeviceStatusUtil;
import common.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to clicks on every marker it adds, so clicking a stop, start or end marker seeks
 * playback to that point.
 */
public class DeviceHistoryView2 extends BActivity  implements DeviceMarker.OnMarkerClickListener{

    private ImageButton backButton;
    /**
     * Track points in server order; index i is both progress value i on progressSeekBar and the
     * index string stored in that point's marker.
     */
    private List<DeviceRecord> deviceRecords;
    private CheckBox playCheckBox;
    private SeekBar progressSeekBar;
    /**
     * Holds values 0 to 5 once onCreate sets its max; 0 to 3 move part of a segment per tick,
     * while 4 and 5 jump whole points.
     */
    private SeekBar speedSeekBar;

    Polyline routePolyline;
    DeviceMarker startMarker;
    DeviceMarker endMarker;
    private int currentIndex;//快照游标
    /**
     * showPosition sets it to 0 on every progress change, and the handler adds steps to it until
     * it reaches 1.0.
     */
    private double segmentProgress;//段进度
    private MapFragment mapFragment = null;



    /**
     * When true, the next showPosition centers on the point at zoom 14 and opens its info window;
     * showPosition clears it each time it runs.
     */
    boolean seekRequested=false;

    /**
     * Ticker thread for playback; null whenever playback is stopped.
     */
    private Thread playbackThread=null;
    /**
     * Created in a field initializer during activity construction, so it is bound to the main
     * thread's looper and may touch views; each empty message from the playback thread is one
     * tick.
     */
    private Handler playbackHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try{
                if(playCheckBox.isChecked()){
                    if(progressSeekBar.getProgress()<progressSeekBar.getMax()){
                        if(speedSeekBar.getProgress()<=3) {
                            // Speeds 0 to 3 give steps of 1/8, 1/4, 1/2 and 1 of a segment, so at
                            // speed 1 four ticks cross one segment.
                            double step=Math.pow(2, speedSeekBar.getProgress())/8;
                            segmentProgress+=step;
                            // At a full segment, stepping the bar fires onProgressChanged, whose
                            // showPosition(progress, 0) lands on the next point and resets
                            // segmentProgress.
                            if(segmentProgress>=1.0){
                                progressSeekBar.setProgress(progressSeekBar.getProgress() + 1);
                            }else{
                                showPosition(currentIndex,segmentProgress);
                            }
                        }else{
                            // Speeds 4 and 5 skip interpolation and move one point per tick; only
                            // the tick interval differs between them.
                            progressSeekBar.setProgress(progressSeekBar.getProgress() + 1);
                        }

                    }else{
                        // At the last point, unchecking fires the play box listener, which stops
                        // the thread and re-enables the bar.
                        playCheckBox.setChecked(false);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Expects an object with an integer state and, when state is 0, a devices array whose entries
     * hold numbers as strings except stop and g; any other state leaves the list empty.
     */
    private void loadDevices(String response){
        try{
            JSONObject result=new JSONObject(response);
            deviceRecords.clear();
            if(result.getInt("state")==0){
                JSONArray jArray=result.getJSONArray("devices");
                for(int i=0,icount=jArray.length();i<icount;i++){
                    JSONObject jObject=jArray.getJSONObject(i);
                    DeviceRecord deviceRecord=new DeviceRecord();
                    // Id and name come from the session, not the entry, so every record is
                    // labelled as the currently selected device.
                    deviceRecord.id= UserSession.getInstance(this).getDeviceId();
                    deviceRecord.name=UserSession.getInstance(this).getDeviceName();
                    deviceRecord.pointTime=jObject.getString("pt");
                    deviceRecord.longitude=Double.parseDouble(jObject.getString("lng"));
                    deviceRecord.latitude=Double.parseDouble(jObject.getString("lat"));
                    deviceRecord.course=jObject.getString("c");
                    deviceRecord.speed=Double.parseDouble(jObject.getString("s"));
                    deviceRecord.stopped=jObject.getInt("stop")==1;
                    deviceRecord.locationType=jObject.getInt("g");
                    deviceRecord.stopMinutes=jObject.getString("stm");
                    // Stopped points get status 2 and moving ones 1.
                    // DeviceStatusUtil.getMarkerIcon uses it to pick the icon.
                    if(deviceRecord.stopped){
                        deviceRecord.status=2;
                    }else{
                        deviceRecord.status=1;
                    }

                    deviceRecords.add(deviceRecord);
                }
            }

            // No points, whether from an empty array or a non-zero state, closes the screen after
            // the toast.
            if(deviceRecords.size()==0){
                Toast.makeText(this,R.string.msg_no_tracks,Toast.LENGTH_LONG).show();
                finish();
            }else{
                drawRoute();
                drawMarkers();
                // Max is size minus 1, so each progress value maps to exactly one record index.
                seekRequested=true;
                progressSeekBar.setProgress(0);
                progressSeekBar.setMax(deviceRecords.size()-1);
            }
        }catch(JSONException e){
            e.printStackTrace();
            Toast.makeText(this,R.string.err_data,Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Fewer than two points draws nothing; each stopped point gets a parking marker whose index is
     * its list position.
     */
    private void drawMarkers(){
        if(deviceRecords.size()<2){
            return;
        }
        for (int i=0;i<deviceRecords.size();i++){
            if (deviceRecords.get(i).stopped) {
                DeviceMarker stopMarker = new DeviceMarker();
                stopMarker.setId("parking_" + i);
                stopMarker.setIndex(String.valueOf(i));
                stopMarker.setOnMarkerClickListener(this);
                stopMarker.setPosition(MapFragment.toGeoPoint(deviceRecords.get(i).latitude,deviceRecords.get(i).longitude));
                stopMarker.setIconResource(R.drawable.waypoint_stop);
                mapFragment.addMarker(stopMarker);
            }else{
                // A first or last point that is itself a stop gets only its parking marker, so no
                // start or end marker is placed for it; an earlier start or end marker is removed
                // before its replacement is added.
                if(i==0){
                    if(startMarker!=null){
                        mapFragment.removeMarker(startMarker);
                    }
                    startMarker = new DeviceMarker();
                    startMarker.setId("start");
                    startMarker.setIndex(String.valueOf(i));
                    startMarker.setOnMarkerClickListener(this);
                    startMarker.setPosition(MapFragment.toGeoPoint(deviceRecords.get(i).latitude,deviceRecords.get(i).longitude));
                    startMarker.setIconResource(R.drawable.waypoint_start);
                    mapFragment.addMarker(startMarker);
                }else if(i==deviceRecords.size()-1){
                    if (endMarker!=null){
                        mapFragment.removeMarker(endMarker);
                    }
                    endMarker = new DeviceMarker();
                    endMarker.setId("end");
                    endMarker.setIndex(String.valueOf(i));
                    endMarker.setOnMarkerClickListener(this);
                    endMarker.setPosition(MapFragment.toGeoPoint(deviceRecords.get(i).latitude,deviceRecords.get(i).longitude));
                    endMarker.setIconResource(R.drawable.waypoint_end);
                    mapFragment.addMarker(endMarker);
                }

            }
        }
    }

    /**
     * Stores index and segProgress as the playback state before anything else, so an out-of-range
     * index, including any index on an empty list, changes only that state.
     */
    private void showPosition(int index,double segProgress){
        currentIndex=index;
        segmentProgress=segProgress;

        if(deviceRecords.size()>0&&index>=0&&index<deviceRecords.size()){
            GeoPoint geoPoint;
            // The plain point is used at 0, at exactly 1, and at the last index, which has no next
            // point to blend toward.
            if(segProgress==0||segProgress==1.0||index>=deviceRecords.size()-1){
                geoPoint=MapFragment.toGeoPoint(deviceRecords.get(index).latitude,deviceRecords.get(index).longitude);
            }else{
                double lat=deviceRecords.get(index).latitude;
                double lng=deviceRecords.get(index).longitude;
                // Linear blend toward the next point; a latitude going from 10.0 to 10.4 at
                // segProgress 0.25 gives 10.1.
                lat+=(deviceRecords.get(index + 1).latitude - lat)*segProgress;
                lng+=(deviceRecords.get(index + 1).longitude - lng)*segProgress;
                geoPoint=MapFragment.toGeoPoint(lat,lng);
            }

            // The marker is built once and reused; its index string keeps the first index, but
            // clicks on id "marker" only open the info window.
            if(currentMarker==null){
                currentMarker = new DeviceMarker();
                currentMarker.setId("marker");
                currentMarker.setIndex(String.valueOf(index));
                currentMarker.setOnMarkerClickListener(this);
            }
            currentMarker.setPosition(geoPoint);
            // course must be an integer string here, since it is parsed for both the icon and the
            // direction text.
            currentMarker.setIconResource(DeviceStatusUtil.getMarkerIcon(Integer.parseInt(deviceRecords.get(index).course),deviceRecords.get(index).status));

            String locationType="";
            // Codes 0, 1, 2, 4 and 5 get a label; any other code leaves it blank.
            switch (deviceRecords.get(index).locationType){
                case 1:
                    locationType=getResources().getString(R.string.loc_type_gps);
                    break;
                case 0:
                    locationType="LBS";
                    break;
                case 4:
                    locationType="北斗";
                    break;
                case 5:
                    locationType="GLONASS";
                    break;
                case 2:
                    locationType="WIFI";
                    break;
            }
            String markerInfo=deviceRecords.get(index).name + " " + locationType+ "\n" + deviceRecords.get(index).pointTime;
            if(deviceRecords.get(index).stopped){
                // stopMinutes 1565 gives 1 day (1565/1440), 2 hours (125/60) and 5 minutes; days
                // show only when non-zero, hours when either is non-zero, minutes always.
                int days=Integer.parseInt(deviceRecords.get(index).stopMinutes)/(24*60);
                int hours=(Integer.parseInt(deviceRecords.get(index).stopMinutes)-days*24*60)/60;
                int minutes=Integer.parseInt(deviceRecords.get(index).stopMinutes)-days*24*60-hours*60;
                markerInfo= markerInfo
                        + "\n" + getResources().getString(R.string.stay_time) + ":"
                        +(days > 0 ? days + getResources().getString(R.string.app_day) : "")
                        +(hours > 0 || days > 0 ? hours + getResources().getString(R.string.app_hour) : "")
                        + minutes + getResources().getString(R.string.app_minute);
            }else{
                markerInfo= markerInfo
                        + "\n" + getResources().getString(R.string.map_marker_info_2)+":"
                        + deviceRecords.get(index).speed+"Km/h  "
                        +getResources().getString(R.string.status_label)+":"+getResources().getString(DeviceStatusUtil.getDirectionText(Integer.parseInt(deviceRecords.get(index).course)));
            }
            currentMarker.setInfo(markerInfo);


            // After a seek, centers on the point and sets zoom 14.
            if(seekRequested){
                CameraUpdate cameraUpdate = new CameraUpdate();
                cameraUpdate.setTarget(geoPoint);
                cameraUpdate.setZoom(14f);
                mapFragment.moveCamera(cameraUpdate);
            }else if(mapFragment.getCameraStatus().getZoom()>5){
                GeoPoint swB=mapFragment.getCameraStatus().getBoundsMin();
                GeoPoint neB=mapFragment.getCameraStatus().getBoundsMax();
                double latB=(geoPoint.getLatitude()-swB.getLatitude())/(neB.getLatitude()-swB.getLatitude());
                double lngB=(geoPoint.getLongitude()-swB.getLongitude())/(neB.getLongitude()-swB.getLongitude());
                if(latB<0.2||latB>0.8||lngB<0.2||lngB>0.8){
                    CameraUpdate cameraUpdate = new CameraUpdate();
                    cameraUpdate.setTarget(geoPoint);
                    mapFragment.moveCamera(cameraUpdate);
                }
            }

            mapFragment.addMarker(currentMarker);
            if (seekRequested) {
                mapFragment.showInfoWindow(currentMarker);
            }
            // Only the first position shown after a seek zooms and opens the info window.
            seekRequested=false;

        }


    }

    /**
     * Each loop pass picks a sleep, sends one tick, then sleeps; the loop ends only when an
     * interrupt breaks the sleep.
     */
    private void startPlayback(){
        playbackThread=new Thread(new Runnable() {
            public void run(){
                try{
                    long sleepMillis=0;
                    while(true){
                        sleepMillis = 0;
                        // Holds 1500 ms when playback sits exactly on a point and the next point
                        // is a stop.
                        if(deviceRecords.size() > progressSeekBar.getProgress() + 1 &&
                                deviceRecords.get(progressSeekBar.getProgress() + 1).stopped &&
                                segmentProgress==0){
                            sleepMillis = 1500;
                        }else if(speedSeekBar.getProgress()<=3) {
                            sleepMillis = 120;
                        }else if(speedSeekBar.getProgress()==4){
                            sleepMillis = 100;
                        }else if(speedSeekBar.getProgress()==5){
                            sleepMillis = 90;
                        }
                        playbackHandler.sendEmptyMessage(0);
                        Thread.sleep(sleepMillis);
                    }
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        });
        playbackThread.start();
    }

    /**
     * The interrupt wakes the sleep, whose InterruptedException ends run; dropping the reference
     * lets the next play start a fresh thread.
     */
    private void stopPlayback(){
        if(playbackThread!=null){
            playbackThread.interrupt();
        }
        playbackThread=null;
    }
    @Override

    public void onMarkerClick(DeviceMarker deviceMarker) {
        // The moving marker only shows its info; any other marker carries a record index and seeks
        // there.
        if(deviceMarker.getId().equals("marker")){
            mapFragment.showInfoWindow(deviceMarker);
        }else {
            seekRequested = true;
            int index = Integer.parseInt(deviceMarker.getIndex());
            // Setting the current progress again fires no change event, so that position is shown here.
            if(index == progressSeekBar.getProgress()){
                showPosition(index,0);
            }else{
                progressSeekBar.setProgress(index);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list is created before the map is set up, since onMapLoaded fills it through
        // loadDevices.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        deviceRecords = new LinkedList<DeviceRecord>();

        setContentView(R.layout.deviceview_history);
        backButton=(ImageButton)findViewById(R.id.main_device_history_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        mapFragment= MapFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.map_fragment_history, mapFragment);
        transaction.commit();

        // Loading waits for the map so the route and markers are drawn on a ready map; the pending
        // JSON is cleared after one use.
        mapFragment.setOnFMapLoadedListener(new MapListener.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                loadDevices(Application.pendingDeviceJson);
                Application.pendingDeviceJson=null;
            }
        });




        playCheckBox=(CheckBox)findViewById(R.id.main_device_history_playchk);
        playCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Starting at the end rewinds to the first point; the bar is disabled while
                // playing, so only the ticks move it.
                if(playCheckBox.isChecked()){
                    if(progressSeekBar.getProgress()>=progressSeekBar.getMax()){
                        progressSeekBar.setProgress(0);
                    }
                    progressSeekBar.setEnabled(false);
                    startPlayback();
                }else{
                    progressSeekBar.setEnabled(true);
                    stopPlayback();
                }
            }
        });

        progressSeekBar =(SeekBar)findViewById(R.id.main_device_history_progresssb);
        speedSeekBar=(SeekBar)findViewById(R.id.main_device_history_speedsb);
        // Max 5 gives six speeds, matching the branches in the handler and in the playback loop.
        speedSeekBar.setMax(5);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Every progress change, whether from a drag, a tick or code, shows that point
                // from its start and so resets segmentProgress.
                showPosition(progress,0);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        findViewById(R.id.surface_zoom_in).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each press changes zoom by one level, disables this button at the map's limit
                // and re-enables the other.
                mapFragment.setZoom(mapFragment.getCameraStatus().getZoom() + 1f);
                if (mapFragment.getCameraStatus().getZoom() >= mapFragment.getMaxZoomLevel()) {
                    findViewById(R.id.surface_zoom_in).setEnabled(false);
                }
                findViewById(R.id.surface_zoom_out).setEnabled(true);
            }
        });
        findViewById(R.id.surface_zoom_out).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapFragment.setZoom(mapFragment.getCameraStatus().getZoom() - 1f);
                if (mapFragment.getCameraStatus().getZoom()  <= mapFragment.getMinZoomLevel()) {
                    findViewById(R.id.surface_zoom_out).setEnabled(false);
                }
                findViewById(R.id.surface_zoom_in).setEnabled(true);
            }
        });

        ((CheckBox)findViewById(R.id.surface_satellite)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Checked passes layer 2 and unchecked passes layer 1, keeping the current map
                    // source.
                    mapFragment.setMapLayer(mapFragment.getMapSource(), 2);
                } else {
                    mapFragment.setMapLayer(mapFragment.getMapSource(), 1);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Unchecking fires the play listener, which stops playback; any thread still referenced is
        // then interrupted too.
        playCheckBox.setChecked(false);
        if(playbackThread!=null){
            playbackThread.interrupt();
        }
        // Pause and resume reach the map fragment only by being forwarded from here.
        mapFragment.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapFragment.onResume();
        super.onResume();
    }

    /**
     * Current-position marker, built lazily by showPosition on its first valid call.
     */
    DeviceMarker currentMarker;
    /**
     * Needs at least two points; the polyline is styled once and reused on later calls.
     */
    public void drawRoute() {
        if (deviceRecords.size() < 2) return;
        //Add route
        if (routePolyline == null) {
            routePolyline = new Polyline();
            routePolyline.setColor(Color.rgb(0x00, 0xff, 0x33));
            routePolyline.setWidth(5);
            routePolyline.setGeodesic(true);
        }

        List<GeoPoint> points = new ArrayList<GeoPoint>();
        for (int i = 0; i < deviceRecords.size(); i++) {
            GeoPoint point = MapFragment.toGeoPoint(deviceRecords.get(i).latitude, deviceRecords.get(i).longitude);
            // Consecutive identical points are kept once, so A, A, B becomes A, B.
            if (points.size() <= 0 ||
                    (points.get(points.size() - 1).getLatitude() != point.getLatitude() ||
                            points.get(points.size() - 1).getLongitude() != point.getLongitude())) {
                points.add(point);
            }

        }
        // A track that never moves collapses to one point and draws no line.
        if (points.size() < 2) return;
        routePolyline.setPoints(points);
        mapFragment.addPolyline(routePolyline);
    }


}
