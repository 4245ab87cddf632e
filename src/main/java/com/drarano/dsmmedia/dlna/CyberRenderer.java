/*
 * Controls a networked UPnP media renderer on behalf of a CyberService by building AVTransport,
 * RenderingControl and ConnectionManager actions, posting them through the inherited
 * postControlAction and reading back their output arguments. Every action is addressed to the
 * instance ID held in mConnectionID, which starts as "0" and is never changed here. Playback
 * starts with setDataSource, which sets the URI, issues Play and may seek to a saved position.
 * Status polling runs on short-lived threads that share one semaphore permit. Polled and evented
 * values go through changeState, which updates the shared mState map and forwards selected
 * variables to the service's onRendererEvent.
 */
package com.drarano.dsmmedia.dlna;

import android.view.ContextMenu;

import com.drarano.dsmmedia.cybergarage.upnp.Action;
import com.drarano.dsmmedia.cybergarage.upnp.Device;
import com.drarano.dsmmedia.cybergarage.upnp.StateVariable;
import com.drarano.dsmmedia.cybergarage.upnp.UPnPStatus;
import com.drarano.dsmmedia.service.CyberService;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

public class CyberRenderer
    extends CyberDevice
    implements UpnpDeviceIfc, RendererIfc
{
    /**
     * Used as a countdown in setDataSource: the check runs before the decrement, so a value of 4
     * permits up to five SetAVTransportURI attempts.
     */
    private static final int ACTION_RETRIES = 4;
    private boolean mPlayingFlag;
    private boolean mBufferFlag;
    private boolean mNextDataSource;
    /**
     * Single-permit semaphore shared by the polling threads; they use tryAcquire, so a poll that
     * starts while another is in flight is skipped rather than queued.
     */
    private Semaphore mGetCurrentPosition;
    public static final String U_FLAG_1 = "com ";
    private static final String TAG = "CyberRenderer"; 
    private CyberService mApp;
    private String mConnectionID; 
    private String[] mSinkInfo;
    /**
     * Cache for isSeekable: -1 means not yet checked, 0 not seekable, 1 seekable.
     */
    private int mSeekable;
    private MediaObject mCurrentItem;
    private static final boolean INHIBIT_SEEK = false;
    private static final int volumeInc = 5;
    private boolean mFirstVolumeFlag;
    
    /**
     * Service type prefixes handed to pruneServices in the constructor.
     */
    private static final String[] SUPPORTED_SERVICES = new String[] { "urn:schemas-upnp-org:service:ConnectionManager", "urn:schemas-upnp-org:service:RenderingControl", "urn:schemas-upnp-org:service:AVTransport" };
    /**
     * Services subscribed to by subscribe().
     */
    private static final String[] SUBSCRIBER_SERVICES =  new String[] { "urn:schemas-upnp-org:service:AVTransport", "urn:schemas-upnp-org:service:RenderingControl" } ;

    CyberRenderer(CyberService app, Device device)
    {
        super(device, (CyberCtrlPoint)app.getUpnpCtrl());
        this.mPlayingFlag = false;
        this.mConnectionID = "0";
        this.mSinkInfo = null;
        this.mSeekable = -1;
        this.mCurrentItem = null;
        this.mBufferFlag = false;
        this.mNextDataSource = false;
        this.mFirstVolumeFlag = false;

        mApp = app;
        mGetCurrentPosition = new Semaphore(1);
        // Passes the supported service prefixes to the inherited pruneServices before any action
        // lookup.
        pruneServices(SUPPORTED_SERVICES);
        mSeekable = -1;
    }

    public boolean contextItemSelected(int cmd, int id)
    {
        return false;
    }

    public void createContextMenu(int id, ContextMenu menu)
    {
        String url = getPresentationURL();
        if (url.equals(""))
            return;
    }

    public int deviceType()
    {
        return RENDERER;
    }

    public boolean isPlaying()
    {
        return false;
    }

    public void release()
    {
    }

    /**
     * Computes seekability once and caches it in mSeekable. It is seekable only when the device's
     * A_ARG_TYPE_SeekMode state variable exists and allows "REL_TIME", the unit that seekTo sends.
     * A missing variable is cached as 0, so later calls return false without another lookup.
     */
    public boolean isSeekable() {
        boolean flag = false;

        if(mSeekable >= 0){
            flag = mSeekable > 0;
        }else{
            StateVariable seekMode = mDevice.getStateVariable("A_ARG_TYPE_SeekMode");
            if (seekMode == null) {
                mSeekable = 0;
            }else{
                mSeekable = seekMode.getAllowedValueList().isAllowed("REL_TIME") ? 1 : 0;
                flag = mSeekable > 0;
            }
        }
        return flag;
    }

    /**
     * Records a state value and tells the service about it. Equal values return early, so
     * listeners see only real changes. val must not be null, because equals is called on it.
     */
    protected void changeState(String var, String val)
    {
        String old = getStateValue(var);
        if (val.equals(old))
            return;
        
        // mState is inherited and also read through getStateValue, so writes are serialized on the
        // map itself.
        synchronized (mState) {
            mState.put(var, val);
        }

        // An AVTransportURI change is reported only when an earlier value existed, so the very
        // first URI is stored silently. The other listed variables are reported on every change,
        // and variables not listed are stored without notice.
        if ((var.equals("AVTransportURI")) && (old != null)) {
            mApp.onRendererEvent(this, var, val);
        }else if ((var.equals("CurrentTrack")) || (var.equals("CurrentTrackDuration")) || (var.equals("CurrentTrackMetaData")) || (var.equals("RelativeTimePosition")) || (var.equals("Track")) || (var.equals("TransportState")) || (var.equals("TransportStatus")) || (var.equals("PostControlFalse")))
            mApp.onRendererEvent(this, var, val);
    }

    protected void error(UPnPStatus err)
    {
        super.error(err);
    }

    protected void error(UPnPStatus st, UPnPStatus err)
    {
        super.error(st, err);
        err.getDescription();
    }

    /**
     * Fills mSinkInfo with regex-style protocol patterns. Before the query it holds one catch-all
     * http-get pattern, which remains if GetProtocolInfo fails.
     */
    protected void getProtocolInfo()
    {

        mSinkInfo = new String[1];
        mSinkInfo[0] = "http-get:.*:.*";

        Action action = getAction("GetProtocolInfo");
        if (postControlAction(action)) {
            // The Sink reply is comma-separated. Entry 0 is then replaced by a fixed PNG entry,
            // and the loop starts at index 1, so that entry is left unconverted.
            mSinkInfo = getArgumentValue(action, "Sink").split(",");
            mSinkInfo[0] = "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG";
            for (int j = 1; j < mSinkInfo.length; j++) {

                // Example: "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3" is lowercased to
                // "http-get:*:audio/mpeg:dlna.org_pn=mp3". Each "*" becomes ".*", giving
                // "http-get:.*:audio/mpeg:dlna.org_pn=mp3". The text after the last colon is then
                // cut to ".*", giving "http-get:.*:audio/mpeg:.*".
                mSinkInfo[j] = mSinkInfo[j].toLowerCase().replace("*", ".*");
                int k = mSinkInfo[j].lastIndexOf(':');
                if (k >= 0)
                    mSinkInfo[j] = (mSinkInfo[j].substring(0, k) + ":.*");
            }
        }
    }

    /**
     * Loads sink info on first use only. getProtocolInfo always leaves mSinkInfo non-null, so the
     * renderer is never queried again.
     */
    public String[] getSinkInfo()
    {
        if (mSinkInfo == null) {
            getProtocolInfo();
        }
        return mSinkInfo;
    }

    /**
     * Loads an item and starts it playing. An empty resource string does nothing. Otherwise
     * SetAVTransportURI is sent with DIDL metadata built for this device's manufacturer, model
     * name and model number. On success Play is issued, followed by a seek to any saved position.
     */
    public void setDataSource(MediaObject item)
    {
        Set<String> unsupported = new TreeSet<String>();
        System.out.println("--- CyberRenderer setDataSource id:"+item.getId());
        String res = item.getCyberRes();
        System.out.println("---> 222 setDataSource res : "+res);
        if (!res.equals("")) {
            String didl = item.getMetaDataString(mDevice.getManufacture(),mDevice.getModelName(),mDevice.getModelNumber());
            System.out.println("--- didl >>> "+didl);
            //setAVTransportURI
            mCurrentItem = item;
            int i = ACTION_RETRIES;
            // Retry while the renderer answers with a timeout (408)
            while (true) {
                // Only reached again after an HTTP 408 timeout. When the attempts run out the
                // method returns here without setting mBufferFlag.
                if (i-- < 0) {
                    return;
                }
                Action action = getAction("SetAVTransportURI");
                setArgumentValue(action, "InstanceID", mConnectionID);
                setArgumentValue(action, "CurrentURI", res);
                setArgumentValue(action,"CurrentURIMetaData", didl);
                action.print();
                if (postControlAction(action)){
                    playCmd();
                    // Seeks only when a saved position exists and the renderer allows REL_TIME
                    // seeking. A position that converts to 0 ms or less is skipped.
                    if ((item.hasLastPlaybackPosition()) && (isSeekable())) {
                        long l = UpnpUtil.upnp2ms(item.getLastPlaybackPosition());
                        if (l > 0L) {
                            System.out.println("--- CyberRenderer seekTo :"+l);
                            seekTo(l);
                        }
                    }
                    break;
                }
                // Any failure status other than 408 ends the loop after a single attempt.
                if (getStatusCode(action) != 408) {
                    break;
                }
            }
            mBufferFlag = true;
            return;
        }
        if (unsupported.size() != 0) {
            String msg = "";
            for (String format : unsupported) {
                msg = msg + " " + format;
            }
        }
    }

    /**
     * Queues the following item with SetNextAVTransportURI so the renderer can prefetch it.
     * Returns false for a null or non-prefetchable item, when the renderer has no such action, or
     * when no usable URI is found.
     */
    public boolean setNextDataSource(MediaObject item)
    {
        boolean bRet = false;
        Set<String> unsupported = new TreeSet<String>();
        
        if ((item != null) && (item.isPrefetchable())) {
            Action action = getAction("SetNextAVTransportURI");
            if (action != null) {
                item.getTitle();
                String metaData = item.getMetaDataString();
                String uri;
                // Resources under "/sdcard" are matched against the renderer's sink patterns
                // through matchRes, which can return an empty string that skips the call. Other
                // resources are sent unchanged.
                if (item.getRes().indexOf("/sdcard") >= 0) {
                    uri = item.matchRes(getSinkInfo(),  unsupported, true);
                }else{
                    uri = item.getRes();
                }
                if (!uri.equals("")) {
                    setArgumentValue(action, "InstanceID", mConnectionID);
                    setArgumentValue(action, "NextURI", uri);
                    String didl = metaData;
                    if(item != null)
                        didl = item.getMetaDataString(mDevice.getManufacture(),mDevice.getModelName(),mDevice.getModelNumber());
                    setArgumentValue(action, "NextURIMetaData", didl);
                    bRet = postControlAction(action);
                }
            }
        }
        return bRet;
    }

    /**
     * Runs one GetPositionInfo poll on a new thread and updates RelativeTimePosition and Track.
     * Unlike getCurrentPosition(boolean), a failed post raises no PostControlFalse event.
     */
    public void testPostControl(){
        System.out.println("--- CyberRenderer testPostControl ");
        new Thread(new Runnable(){
            public void run(){
                if (mGetCurrentPosition.tryAcquire()) {
                    Action actpi = getAction("GetPositionInfo");
                    setArgumentValue(actpi, "InstanceID", mConnectionID);
                    if(postControlAction(actpi)){
                        System.out.println("--- getCurrentPosition postControlAction is true ");
                        changeState("RelativeTimePosition", getArgumentValue(actpi, "RelTime")); 
                        changeState("Track", getArgumentValue(actpi, "Track")); 
                    }else{
                        System.out.println("--- getCurrentPosition postControlAction is false ");
                    }
                    mGetCurrentPosition.release();
                }
            }
        }).start();
    }

    /**
     * Polls the renderer on a new thread. When full is true, transport state and status are
     * fetched first. A failed GetPositionInfo sets PostControlFalse to "", which is reported only
     * if its stored value differs.
     */
    public void getCurrentPosition(final boolean full){
        System.out.println("--- CyberRenderer getCurrentPosition :"+full);
        new Thread(new Runnable(){
            public void run(){
                if (mGetCurrentPosition.tryAcquire()) {
                    if((full)){
                        Action actcp = getAction("GetTransportInfo");
                        setArgumentValue(actcp, "InstanceID", mConnectionID);
                        if(postControlAction(actcp)){
                            changeState("TransportState", getArgumentValue(actcp, "CurrentTransportState"));
                            changeState("TransportStatus", getArgumentValue(actcp, "CurrentTransportStatus"));
                        }
                    }
                    Action actpi = getAction("GetPositionInfo");
                    setArgumentValue(actpi, "InstanceID", mConnectionID);
                    if(postControlAction(actpi)){
                        System.out.println("--- getCurrentPosition postControlAction is true ");
                        changeState("RelativeTimePosition", getArgumentValue(actpi, "RelTime")); 
                        changeState("Track", getArgumentValue(actpi, "Track")); 
                    }else{
                        System.out.println("--- getCurrentPosition postControlAction is false ");
                        changeState("PostControlFalse", ""); 
                    }
                    mGetCurrentPosition.release();
                }
            }
        }).start();
    }

    /**
     * Posts the same queries as the other overload but applies none of the replies to state. The
     * remoteRenderer argument is not used.
     */
    public void getCurrentPosition(final boolean full, final RendererIfc remoteRenderer){
        new Thread(new Runnable(){
            public void run(){
                if (mGetCurrentPosition.tryAcquire()) {
                    if((full)){
                        Action actcp = getAction("GetTransportInfo");
                        setArgumentValue(actcp, "InstanceID", mConnectionID);
                        postControlAction(actcp);
                    }
                    Action actpi = getAction("GetPositionInfo");
                    setArgumentValue(actpi, "InstanceID", mConnectionID);
                    postControlAction(actpi);
                    mGetCurrentPosition.release();
                }
            }
        }).start();
    }

    public void playCmd() {
        System.out.println("--- cyberRenderer playCmd!!!");
        Action actionPlay = getAction("Play");
        setArgumentValue(actionPlay,"InstanceID", mConnectionID);
        setArgumentValue(actionPlay,"Speed", "1");
        postControlAction(actionPlay);
    }

    /**
     * Blocks the caller for 100 ms after posting Pause. An interrupt ends the wait early and is
     * swallowed.
     */
    public void pauseCmd() {
        System.out.println("--- CyberRenderer pauseCmd");
        Action actionPause = getAction("Pause");
        setArgumentValue(actionPause,"InstanceID", mConnectionID);
        postControlAction(actionPause);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Converts the millisecond position with UpnpUtil.ms2upnp and seeks in REL_TIME units. The
     * result of the two-argument postControlAction is ignored.
     */
    public void seekTo(long pos){
        System.out.println("--- cyberRenderer seekTo pos:"+pos);
        Action actionSeek = getAction("Seek");
        setArgumentValue(actionSeek,"InstanceID", mConnectionID);
        setArgumentValue(actionSeek,"Unit", "REL_TIME");
        setArgumentValue(actionSeek,"Target", UpnpUtil.ms2upnp(pos));
        if(!postControlAction(actionSeek, true)){
        }
    }

    public void stopCmd() {
        Action actionStop = getAction("Stop");
        setArgumentValue(actionStop,"InstanceID", mConnectionID);
        postControlAction(actionStop);
    }

    protected void waitForInitialEvent() {
    }

    /**
     * After subscribing, runs one light position poll so state is filled before the first event
     * arrives.
     */
    public void subscribe(){
        subscribeServices(SUBSCRIBER_SERVICES);
        getCurrentPosition(false);
    }

    /**
     * The renderer has no separate resume command, so Play is re-sent.
     */
    public void unpauseCmd(){
        playCmd();
    }

    /**
     * Chooses a volume from two readings and writes it back with SetVolume on every path. volume
     * comes from the queried Volume state variable and falls back to 100 if the query or parse
     * fails. vol comes from GetVolume, where -1 means failure or an empty reply. The default of 50
     * is used for the first all-zero reading, an unusable vol reading, or vol above 100.
     */
    public int getRemoteVolume() {
        int volume = 100;
        int defVolume = 50;
        try {
            System.out.println("---- getRemoteVolume volume 1 :"+volume);
            volume =Integer.valueOf(queryStateVariable("Volume"));
            System.out.println("---- getRemoteVolume volume 2 :"+volume);
        } catch (Exception e) {
            volume = 100;
        }
        int vol = getCyberRemoteVolume();
        System.out.println("---- getRemoteVolume vol :"+vol);
        // mFirstVolumeFlag makes this branch run once per instance. A later 0/0 reading falls
        // through to the last branch and keeps 0.
        if(volume == 0 && vol == 0 && mFirstVolumeFlag == false){
            mFirstVolumeFlag = true;
            System.out.println("---- getRemoteVolume XX return firstVolume :"+volume);
            volume = defVolume;
            setRemoteVolume(volume);
        }else if(vol == -1){
            if(volume != 0 && volume > vol){
                System.out.println("---- getRemoteVolume return volume :"+volume);
                setRemoteVolume(volume);
            }else{
                volume = defVolume;
                System.out.println("---- getRemoteVolume return firstVolume :"+volume);
                setRemoteVolume(volume);
            }
        }else if( vol > 100 ){
            volume = defVolume;
            System.out.println("---- getRemoteVolume return vol is error:"+vol);
            setRemoteVolume(volume);
        }else{
            volume = vol;
            System.out.println("---- getRemoteVolume return vol :"+volume);
            setRemoteVolume(volume);
        }
        return volume;
    }

    /**
     * Returns the Master channel's CurrentVolume, or -1 when the post fails or the reply is empty.
     */
    public int getCyberRemoteVolume(){
        System.out.println("---- getCyberRemoteVolume .............");
        Action actVol = getAction("GetVolume");
        setArgumentValue(actVol, "InstanceID", mConnectionID);
        setArgumentValue(actVol, "Channel", "Master");
        boolean isSucceed = postControlAction(actVol);
        if(isSucceed){
            String vol = getArgumentValue(actVol, "CurrentVolume");
            System.out.println("---- getCyberRemoteVolume 1 value:"+vol);
            if(vol.equals("")){
                System.out.println("---- getCyberRemoteVolume 2 value");
                return -1;
            }else{
                return Integer.valueOf(vol);
            }
        }else{
            System.out.println("---- getCyberRemoteVolume 2 value");
            return -1;
        }
    }

    /**
     * Returns CurrentTransportState from GetTransportInfo, or "" when the post fails. An extra
     * Channel argument is set on the action.
     */
    public String getCyberRemoteStatus(){
        Action actStatus = getAction("GetTransportInfo");
        setArgumentValue(actStatus, "InstanceID", mConnectionID);
        setArgumentValue(actStatus, "Channel", "Master");
        boolean isSucceed = postControlAction(actStatus);
        if(isSucceed){
            return getArgumentValue(actStatus, "CurrentTransportState");
        }else{
            return "";
        }
    }

    /**
     * Returns the TrackMetaData output of GetPositionInfo, or "" when the post fails.
     */
    public String getCyberCurrnetData(){
        Action actStatus = getAction("GetPositionInfo");
        setArgumentValue(actStatus, "InstanceID", mConnectionID);
        setArgumentValue(actStatus, "Channel", "Master");
        boolean isSucceed = postControlAction(actStatus);
        if(isSucceed){
            return getArgumentValue(actStatus, "TrackMetaData");
        }else{
            return "";
        }
    }

    /**
     * Sends the same GetPositionInfo request and reads the same TrackMetaData argument as
     * getCyberCurrnetData.
     */
    public String getCyberRemotePositions(){
        Action actPosition = getAction("GetPositionInfo");
        setArgumentValue(actPosition, "InstanceID", mConnectionID);
        setArgumentValue(actPosition, "Channel", "Master");
        boolean isSucceed = postControlAction(actPosition);
        if(isSucceed){
            return getArgumentValue(actPosition, "TrackMetaData");
        }else{
            return "";
        }
    }

   private int getSpVolume(int volume){
       int setVolume = volume;
       if(volume > 0 && volume <= 89){
           setVolume = volume + 10;
       }else if(volume >= 90 && volume < 100){
           if(volume%2 == 1){
               setVolume = volume - 1;
           }
       }
       return setVolume;
   } 

    /**
     * Sends the value unchanged as DesiredVolume for the Master channel. The result of the post is
     * ignored.
     */
    public void setRemoteVolume(int volume) {
        System.out.println("--- CyberRenderer setRemoteVolume :"+volume);
        Action actionSetVolume = getAction("SetVolume");
        setArgumentValue(actionSetVolume,"InstanceID", mConnectionID);
        setArgumentValue(actionSetVolume,"Channel", "Master");
        setArgumentValue(actionSetVolume,"DesiredVolume",""+volume);
        postControlAction(actionSetVolume);
    }

    public void setVolume(int volume) {
    }

    /**
     * Stores the playing flag locally only. Nothing is sent to the renderer, and isPlaying does
     * not read this flag.
     */
    public void setPlayingFlag(boolean flag) {
        if (mPlayingFlag != flag) {
            mPlayingFlag = flag;
        }
    }

    public int getVolume() {
        return -1;
    }

    public boolean isPlayingFlag() {
        return this.mPlayingFlag;
    }

    public MediaObject getCurrentItem() {
        return this.mCurrentItem;
    }

    public String getRendererModelName(){
        return mDevice.getModelName();
    }

    public String getRendererModelURL(){
        return mDevice.getModelURL();
    }
}
