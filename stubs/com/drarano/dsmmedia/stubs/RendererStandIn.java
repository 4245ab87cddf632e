/*
 * Stand-in for the DLNA side of a DSM media-player box: a plain UPnP MediaRenderer (not a rebuild of
 * the box), an org.cybergarage.upnp.Device of the served upnp-stack library on loopback (HTTP port
 * 18084 unless told otherwise). AVTransport: SetAVTransportURI, Play, Pause, Stop, Seek (REL_TIME,
 * TRACK_NR), GetTransportInfo, GetPositionInfo, GetMediaInfo; RenderingControl: GetVolume and
 * SetVolume on channel Master; ConnectionManager: GetProtocolInfo. It fetches the URI that it is
 * told to play, its position advances with time while it plays and the track stops at its duration
 * (res@duration of the metadata), its state goes out as LastChange events to subscribers (moderated
 * as the AVTransport and RenderingControl specifications ask: changes within 0.2 s go out as one), and it
 * prints and keeps what it is told. Wrong requests get the UPnP error codes (701 transition not
 * available, 710 seek mode not supported, 711 illegal seek target, 718 invalid InstanceID, ...).
 */
package com.drarano.dsmmedia.stubs;

import org.cybergarage.upnp.Action;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RendererStandIn extends UpnpStandIn {

    public static final int HTTP_PORT = 18084;
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";
    static final String CMS = "urn:schemas-upnp-org:service:ConnectionManager:1";
    static final String SINK = "http-get:*:audio/mpeg:*,http-get:*:audio/wav:*,http-get:*:audio/mp4:*,"
            + "http-get:*:video/mp4:*,http-get:*:image/jpeg:*,http-get:*:image/png:*";
    private static final Pattern DURATION = Pattern.compile("duration=\"([^\"]+)\"");

    private static final String[][] SERVICES = {
        {AVT, "SetAVTransportURI(InstanceID, CurrentURI=AVTransportURI, CurrentURIMetaData=AVTransportURIMetaData) "
                + "GetMediaInfo(InstanceID, *NrTracks=NumberOfTracks, *MediaDuration=CurrentMediaDuration, "
                + "*CurrentURI=AVTransportURI, *CurrentURIMetaData=AVTransportURIMetaData, *NextURI=NextAVTransportURI, "
                + "*NextURIMetaData=NextAVTransportURIMetaData, *PlayMedium=PlaybackStorageMedium, "
                + "*RecordMedium=RecordStorageMedium, *WriteStatus=RecordMediumWriteStatus) "
                + "GetTransportInfo(InstanceID, *CurrentTransportState=TransportState, "
                + "*CurrentTransportStatus=TransportStatus, *CurrentSpeed=TransportPlaySpeed) "
                + "GetPositionInfo(InstanceID, *Track=CurrentTrack, *TrackDuration=CurrentTrackDuration, "
                + "*TrackMetaData=CurrentTrackMetaData, *TrackURI=CurrentTrackURI, *RelTime=RelativeTimePosition, "
                + "*AbsTime=AbsoluteTimePosition, *RelCount=RelativeCounterPosition, *AbsCount=AbsoluteCounterPosition) "
                + "Stop(InstanceID) Play(InstanceID, Speed=TransportPlaySpeed) Pause(InstanceID) "
                + "Seek(InstanceID, Unit=A_ARG_TYPE_SeekMode, Target=A_ARG_TYPE_SeekTarget)",
            "TransportState=STOPPED|PLAYING|PAUSED_PLAYBACK|TRANSITIONING|NO_MEDIA_PRESENT "
                + "TransportStatus=OK|ERROR_OCCURRED TransportPlaySpeed=1 NumberOfTracks:ui4 CurrentTrack:ui4 "
                + "CurrentMediaDuration CurrentTrackDuration CurrentTrackMetaData CurrentTrackURI AVTransportURI "
                + "AVTransportURIMetaData NextAVTransportURI NextAVTransportURIMetaData "
                + "PlaybackStorageMedium=NONE|NETWORK RecordStorageMedium=NOT_IMPLEMENTED "
                + "RecordMediumWriteStatus=NOT_IMPLEMENTED RelativeTimePosition AbsoluteTimePosition "
                + "RelativeCounterPosition:i4 AbsoluteCounterPosition:i4 CurrentTransportActions LastChange! "
                + "A_ARG_TYPE_SeekMode=REL_TIME|TRACK_NR A_ARG_TYPE_SeekTarget A_ARG_TYPE_InstanceID:ui4"},
        {RCS, "GetVolume(InstanceID, Channel, *CurrentVolume=Volume) SetVolume(InstanceID, Channel, DesiredVolume=Volume)",
            "Volume:ui2 LastChange! A_ARG_TYPE_Channel=Master A_ARG_TYPE_InstanceID:ui4"},
        {CMS, "GetProtocolInfo(*Source=SourceProtocolInfo, *Sink=SinkProtocolInfo)",
            "SourceProtocolInfo! SinkProtocolInfo! CurrentConnectionIDs!"},
    };

    /** What it was told, in order: "SetAVTransportURI <uri>", "Play", "Pause", "Seek REL_TIME 0:00:03", "SetVolume 40", ... */
    public final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    /** What it fetched: "<uri> <n> bytes", or "<uri> failed: <why>". */
    public final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());

    private String state = "NO_MEDIA_PRESENT";
    private String status = "OK";
    private String uri = "";
    private String metaData = "";
    private long durationMs = -1;          // -1: not known (e.g. a photo), so it never ends
    private long positionMs;               // where the clock stood when it last started or stopped
    private long startedAt;                // System.currentTimeMillis() when PLAYING began
    private int volume = 30;
    private int play;                      // counts Play requests, so a late fetch knows it is stale
    private boolean changed;               // the state changed since the last LastChange went out
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(RendererStandIn::daemon);

    public RendererStandIn(String friendlyName, int httpPort, String... omitActions) {
        super("urn:schemas-upnp-org:device:MediaRenderer:1", friendlyName, httpPort, SERVICES, omitActions);
        set(CMS, "SinkProtocolInfo", SINK);
        set(CMS, "SourceProtocolInfo", "");
        set(CMS, "CurrentConnectionIDs", "0");
        publish();
        tick();
        clock.scheduleAtFixedRate(this::tick, 200, 200, TimeUnit.MILLISECONDS);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "renderer stand-in");
        t.setDaemon(true);
        return t;
    }

    public synchronized String getTransportState() { return state; }
    public synchronized int getVolume() { return volume; }
    public synchronized long getPositionMillis() { return position(); }

    @Override
    public synchronized boolean actionControlReceived(Action action) {
        String act = action.getName();
        String instance = action.getArgumentValue("InstanceID");
        if (instance != null && !instance.equals("0")) {
            return fail(action, 718, "Invalid InstanceID");
        }
        switch (act) {
            case "SetAVTransportURI":
                String newUri = action.getArgumentValue("CurrentURI");
                told(act + " " + newUri);
                if (newUri.length() == 0) {
                    return fail(action, 716, "Resource not found");
                }
                uri = newUri;
                metaData = action.getArgumentValue("CurrentURIMetaData");
                Matcher m = DURATION.matcher(metaData);
                // The track length comes only from the first duration="..." attribute in the
                // metadata, read by millis (e.g. "0:03:25" gives 205000 ms). With none, with zero,
                // or with text that is not a time, durationMs is -1 and the track never ends on
                // its own, whereas a real renderer can also learn the length from the media
                // itself.
                durationMs = m.find() ? millis(m.group(1)) : -1;
                durationMs = durationMs > 0 ? durationMs : -1;
                positionMs = 0;
                play++;
                state = "STOPPED";
                status = "OK";
                break;
            case "Play":
                told(act);
                if (state.equals("NO_MEDIA_PRESENT")) {
                    return fail(action, 701, "Transition not available");
                }
                if (state.equals("PAUSED_PLAYBACK")) {
                    state = "PLAYING";
                    startedAt = System.currentTimeMillis();
                } else if (!state.equals("PLAYING") && !state.equals("TRANSITIONING")) {
                    state = "TRANSITIONING";
                    status = "OK";
                    final int thisPlay = ++play;
                    final String what = uri;
                    new Thread(() -> fetch(what, thisPlay), "renderer stand-in fetch").start();
                }
                break;
            case "Pause":
                told(act);
                if (!state.equals("PLAYING")) {
                    return fail(action, 701, "Transition not available");
                }
                positionMs = position();
                state = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                told(act);
                if (state.equals("NO_MEDIA_PRESENT")) {
                    return fail(action, 701, "Transition not available");
                }
                play++;
                positionMs = 0;
                state = "STOPPED";
                break;
            case "Seek":
                String unit = action.getArgumentValue("Unit");
                String target = action.getArgumentValue("Target");
                told(act + " " + unit + " " + target);
                if (state.equals("NO_MEDIA_PRESENT")) {
                    return fail(action, 701, "Transition not available");
                }
                // Only REL_TIME and a TRACK_NR target of exactly "1" are taken. Any other mode
                // gets 710 here, and so does a TRACK_NR target such as "2", which gives -2 rather
                // than an illegal-target 711.
                long to = unit.equals("REL_TIME") ? millis(target) : unit.equals("TRACK_NR") && target.equals("1") ? 0 : -2;
                if (to == -2) {
                    return fail(action, 710, "Seek mode not supported");
                }
                if (to < 0 || (durationMs > 0 && to > durationMs)) {
                    return fail(action, 711, "Illegal seek target");
                }
                positionMs = to;
                startedAt = System.currentTimeMillis();
                break;
            case "GetTransportInfo":
                action.setArgumentValue("CurrentTransportState", state);
                action.setArgumentValue("CurrentTransportStatus", status);
                action.setArgumentValue("CurrentSpeed", "1");
                return true;
            case "GetPositionInfo":
                String rel = uri.length() > 0 ? time(position()) : "0:00:00";
                action.setArgumentValue("Track", uri.length() > 0 ? "1" : "0");
                action.setArgumentValue("TrackDuration", duration());
                action.setArgumentValue("TrackMetaData", metaData);
                action.setArgumentValue("TrackURI", uri);
                action.setArgumentValue("RelTime", rel);
                action.setArgumentValue("AbsTime", rel);
                action.setArgumentValue("RelCount", "2147483647");
                action.setArgumentValue("AbsCount", "2147483647");
                return true;
            case "GetMediaInfo":
                action.setArgumentValue("NrTracks", uri.length() > 0 ? "1" : "0");
                action.setArgumentValue("MediaDuration", duration());
                action.setArgumentValue("CurrentURI", uri);
                action.setArgumentValue("CurrentURIMetaData", metaData);
                action.setArgumentValue("NextURI", "");
                action.setArgumentValue("NextURIMetaData", "");
                action.setArgumentValue("PlayMedium", uri.length() > 0 ? "NETWORK" : "NONE");
                action.setArgumentValue("RecordMedium", "NOT_IMPLEMENTED");
                action.setArgumentValue("WriteStatus", "NOT_IMPLEMENTED");
                return true;
            case "GetVolume":
                if (!"Master".equals(action.getArgumentValue("Channel"))) {
                    return fail(action, 402, "Invalid Args");
                }
                action.setArgumentValue("CurrentVolume", volume);
                return true;
            case "SetVolume":
                String desired = action.getArgumentValue("DesiredVolume");
                told(act + " " + desired);
                int v;
                try {
                    v = Integer.parseInt(desired.trim());
                } catch (NumberFormatException e) {
                    return fail(action, 402, "Invalid Args");
                }
                if (!"Master".equals(action.getArgumentValue("Channel"))) {
                    return fail(action, 402, "Invalid Args");
                }
                if (v < 0 || v > 100) {
                    return fail(action, 601, "Argument Value Out of Range");
                }
                volume = v;
                break;
            case "GetProtocolInfo":
                action.setArgumentValue("Source", "");
                action.setArgumentValue("Sink", SINK);
                return true;
            default:
                return fail(action, 401, "Invalid Action");
        }
        publish();
        return true;
    }

    /** Fetches what it was told to play; it plays once the data comes. */
    private void fetch(String what, int thisPlay) {
        long bytes = 0;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(what).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            int code = c.getResponseCode();
            if (code / 100 != 2) {
                throw new java.io.IOException("HTTP " + code);
            }
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; bytes += n) {
                    if (bytes == 0) {
                        playing(thisPlay);
                    }
                }
            }
            if (bytes == 0) {
                playing(thisPlay);
            }
            fetched.add(what + " " + bytes + " bytes");
            log("fetched " + bytes + " bytes (" + c.getContentType() + ") of " + what);
        } catch (Exception e) {
            fetched.add(what + " failed: " + e);
            log("could not fetch " + what + ": " + e);
            synchronized (this) {
                if (thisPlay == play) {
                    state = "STOPPED";
                    status = "ERROR_OCCURRED";
                    positionMs = 0;
                    publish();
                }
            }
        }
    }

    private synchronized void playing(int thisPlay) {
        if (thisPlay == play && state.equals("TRANSITIONING")) {
            state = "PLAYING";
            startedAt = System.currentTimeMillis();
            publish();
        }
    }

    /** Every 0.2 s: ends the track when the clock passes its duration, and sends what changed. */
    private void tick() {
        final String[] avt;
        final String vol;
        synchronized (this) {
            if (state.equals("PLAYING") && durationMs > 0 && position() >= durationMs) {
                log("end of track");
                state = "STOPPED";
                positionMs = 0;
                publish();
            }
            if (!changed) {
                return;
            }
            changed = false;
            String actions = state.equals("PLAYING") ? "Pause,Stop,Seek" : state.equals("PAUSED_PLAYBACK") ? "Play,Stop,Seek"
                    : state.equals("STOPPED") ? "Play,Seek" : "";
            avt = new String[] {"TransportState", state, "TransportStatus", status, "TransportPlaySpeed", "1",
                "NumberOfTracks", uri.length() > 0 ? "1" : "0", "CurrentTrack", uri.length() > 0 ? "1" : "0",
                "CurrentTrackDuration", duration(), "CurrentMediaDuration", duration(), "CurrentTrackURI", uri,
                "AVTransportURI", uri, "CurrentTrackMetaData", metaData, "AVTransportURIMetaData", metaData,
                "PlaybackStorageMedium", uri.length() > 0 ? "NETWORK" : "NONE", "CurrentTransportActions", actions};
            vol = String.valueOf(volume);
        }
        StringBuilder e = new StringBuilder("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">");
        try {
            for (int i = 0; i < avt.length; i += 2) {
                set(AVT, avt[i], avt[i + 1]);
                e.append('<').append(avt[i]).append(" val=\"").append(xml(avt[i + 1])).append("\"/>");
            }
            set(AVT, "LastChange", e.append("</InstanceID></Event>").toString());
            set(RCS, "Volume", vol);
            set(RCS, "LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
                    + "<Volume channel=\"Master\" val=\"" + vol + "\"/></InstanceID></Event>");
        } catch (RuntimeException x) {
            log("could not send an event: " + x);      // the clock goes on
        }
    }

    private long position() {
        // The position is positionMs plus the wall-clock time since startedAt, capped at
        // durationMs when that is known. So it keeps advancing while the download stalls, unlike a
        // real renderer, whose position follows the media it has actually played. For example,
        // Seek to 0:00:10 followed by 4 s of PLAYING gives 14000 ms.
        long p = positionMs + (state.equals("PLAYING") ? System.currentTimeMillis() - startedAt : 0);
        return durationMs > 0 ? Math.min(p, durationMs) : p;
    }

    private String duration() {
        return durationMs > 0 ? time(durationMs) : "0:00:00";
    }

    private boolean fail(Action action, int code, String description) {
        log(action.getName() + " refused: " + code + " " + description);
        action.setStatus(code, description);
        return false;
    }

    private void told(String what) {
        told.add(what);
        log("told " + what);
    }

    /** The state changed: the next tick sends it as LastChange of AVTransport and RenderingControl. */
    private void publish() {
        changed = true;
    }

    /** Says byebye and leaves for good (its clock stops). */
    @Override
    public boolean stop() {
        log("leaving");
        clock.shutdown();
        return super.stop();
    }

    /**
     * Runs the renderer until the process is ended. Settings are system properties:
     * dsmmedia.renderer.name ("Living room box") and dsmmedia.renderer.httpPort (18084).
     */
    public static void main(String[] args) throws Exception {
        runUntilEnded(new RendererStandIn(System.getProperty("dsmmedia.renderer.name", "Living room box"),
                Integer.getInteger("dsmmedia.renderer.httpPort", HTTP_PORT)));
    }
}
