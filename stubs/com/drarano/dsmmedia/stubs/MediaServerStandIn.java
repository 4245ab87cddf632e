/*
 * Stand-in for a UPnP MediaServer on the home network (not a rebuild of any product): an
 * org.cybergarage.upnp.Device of the served upnp-stack library on loopback (HTTP port 18083 unless
 * told otherwise) that serves the small media files of a folder (stubs/media/, listed with their
 * metadata in stubs/media/index.txt) over HTTP under /media/, with GET, HEAD and byte ranges.
 * ContentDirectory: Browse (BrowseDirectChildren and BrowseMetadata, with StartingIndex and
 * RequestedCount), Search (the ContentDirectory criteria: =, !=, <, <=, >, >=, contains,
 * doesNotContain, startsWith, derivedfrom, exists, and/or, parentheses), GetSearchCapabilities,
 * GetSortCapabilities, GetSystemUpdateID; ConnectionManager: GetProtocolInfo. Results are DIDL-Lite
 * (dc:title, upnp:class, dc:creator, upnp:artist with its role, upnp:album, res with protocolInfo,
 * size, duration and resolution). Like many servers it may return fewer entries than asked for
 * (setPageSize).
 */
package com.drarano.dsmmedia.stubs;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaServerStandIn extends UpnpStandIn {

    public static final int HTTP_PORT = 18083;
    static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    static final String CMS = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
            + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";
    private static final String[][] SERVICES = {
        {CDS, "GetSearchCapabilities(*SearchCaps=SearchCapabilities) GetSortCapabilities(*SortCaps=SortCapabilities) "
                + "GetSystemUpdateID(*Id=SystemUpdateID) "
                + "Browse(ObjectID, BrowseFlag, Filter, StartingIndex=A_ARG_TYPE_Index, RequestedCount=A_ARG_TYPE_Count, "
                + "SortCriteria, *Result, *NumberReturned=A_ARG_TYPE_Count, *TotalMatches=A_ARG_TYPE_Count, *UpdateID) "
                + "Search(ContainerID=A_ARG_TYPE_ObjectID, SearchCriteria, Filter, StartingIndex=A_ARG_TYPE_Index, "
                + "RequestedCount=A_ARG_TYPE_Count, SortCriteria, *Result, *NumberReturned=A_ARG_TYPE_Count, "
                + "*TotalMatches=A_ARG_TYPE_Count, *UpdateID)",
            "SearchCapabilities SortCapabilities SystemUpdateID:ui4! A_ARG_TYPE_ObjectID A_ARG_TYPE_Result "
                + "A_ARG_TYPE_SearchCriteria A_ARG_TYPE_BrowseFlag=BrowseMetadata|BrowseDirectChildren A_ARG_TYPE_Filter "
                + "A_ARG_TYPE_SortCriteria A_ARG_TYPE_Index:ui4 A_ARG_TYPE_Count:ui4 A_ARG_TYPE_UpdateID:ui4"},
        {CMS, "GetProtocolInfo(*Source=SourceProtocolInfo, *Sink=SinkProtocolInfo)",
            "SourceProtocolInfo! SinkProtocolInfo! CurrentConnectionIDs!"},
    };
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s()\"]+)");

    /** One object of the tree: the root "0", a folder, or a file. */
    private static final class Entry {
        final String id, parent, title;
        final Map<String, String> props = new LinkedHashMap<>();   // property name (as searched) -> value
        final List<Entry> children;                                 // null for an item
        Entry(String id, String parent, String title, boolean container) {
            this.id = id;
            this.parent = parent;
            this.title = title;
            this.children = container ? new ArrayList<Entry>() : null;
            props.put("@id", id);
            props.put("@parentID", parent);
            props.put("dc:title", title);
            props.put("upnp:class", container ? "object.container.storageFolder" : "object.item");
        }
    }

    private final File dir;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private volatile int pageSize = Integer.MAX_VALUE;

    /** Serves the files that dir/index.txt lists (path|artist|album|duration|resolution, one a line). */
    public MediaServerStandIn(String friendlyName, int httpPort, File dir) throws IOException {
        super("urn:schemas-upnp-org:device:MediaServer:1", friendlyName, httpPort, SERVICES);
        this.dir = dir;
        entries.put("0", new Entry("0", "-1", friendlyName, true));
        for (String line : Files.readAllLines(new File(dir, "index.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = (line + "|||||").split("\\|", -1);
            String path = f[0].trim();
            String parent = "0";
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                String id = String.join("/", java.util.Arrays.copyOf(parts, i + 1));
                if (!entries.containsKey(id)) {
                    add(new Entry(id, parent, parts[i], true));
                }
                parent = id;
            }
            String file = parts[parts.length - 1];
            Entry item = new Entry(path, parent, file.replaceFirst("\\.[^.]*$", ""), false);
            String mime = mime(file);
            item.props.put("upnp:class", mime.startsWith("audio/") ? "object.item.audioItem.musicTrack"
                    : mime.startsWith("video/") ? "object.item.videoItem" : mime.startsWith("image/") ? "object.item.imageItem.photo" : "object.item");
            item.props.put("upnp:artist", f[1].trim());
            item.props.put("dc:creator", f[1].trim());
            item.props.put("upnp:album", f[2].trim());
            item.props.put("res@protocolInfo", "http-get:*:" + mime + ":*");
            item.props.put("res@size", String.valueOf(new File(dir, path).length()));
            item.props.put("res@duration", f[3].trim());
            item.props.put("res@resolution", f[4].trim());
            item.props.put("res", "");          // the URL is made per request (see url)
            add(item);
        }
        set(CDS, "SearchCapabilities", "dc:title,dc:creator,upnp:class,upnp:artist,upnp:album,@id,@parentID,res@protocolInfo");
        set(CDS, "SortCapabilities", "");
        set(CDS, "SystemUpdateID", "1");
        set(CMS, "SourceProtocolInfo", "http-get:*:audio/mpeg:*,http-get:*:video/mp4:*,http-get:*:image/jpeg:*,http-get:*:image/png:*");
        set(CMS, "SinkProtocolInfo", "");
        set(CMS, "CurrentConnectionIDs", "0");
    }

    private void add(Entry e) {
        entries.put(e.id, e);
        entries.get(e.parent).children.add(e);
    }

    /** At most this many entries a Browse or Search answer, whatever RequestedCount asks for. */
    public void setPageSize(int size) {
        pageSize = size;
    }

    static String mime(String file) {
        String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "m4a": return "audio/mp4";
            case "mp4": return "video/mp4";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    private String url(Entry e) {
        StringBuilder u = new StringBuilder("http://").append(HostInterface.getHostAddress(0)).append(':').append(getHTTPPort()).append("/media");
        for (String part : e.id.split("/")) {
            u.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return u.toString();
    }

    /** Serves the media files under /media/; the rest (descriptions, control, events) goes to the library. */
    @Override
    public void httpRequestRecieved(HTTPRequest req) {
        String uri = req.getURI();
        if (!(req.isGetRequest() || req.isHeadRequest()) || !uri.startsWith("/media/")) {
            super.httpRequestRecieved(req);
            return;
        }
        String path = URLDecoder.decode(uri.substring("/media/".length()), StandardCharsets.UTF_8);
        Entry e = entries.get(path);
        if (e == null || e.children != null) {
            log(req.getMethod() + " " + uri + " -> 404");
            req.returnResponse(404);
            return;
        }
        try {
            HTTPResponse res = new HTTPResponse();
            res.setStatusCode(200);
            res.setContentType(mime(path));
            res.setContent(Files.readAllBytes(new File(dir, path).toPath()));
            log(req.getMethod() + " " + uri + " -> " + res.getContentLength() + " bytes");
            req.post(res);
        } catch (IOException x) {
            req.returnResponse(500);
        }
    }

    @Override
    public boolean actionControlReceived(Action action) {
        String act = action.getName();
        switch (act) {
            case "GetSearchCapabilities":
                action.setArgumentValue("SearchCaps", get(CDS, "SearchCapabilities"));
                return true;
            case "GetSortCapabilities":
                action.setArgumentValue("SortCaps", "");
                return true;
            case "GetSystemUpdateID":
                action.setArgumentValue("Id", get(CDS, "SystemUpdateID"));
                return true;
            case "GetProtocolInfo":
                action.setArgumentValue("Source", get(CMS, "SourceProtocolInfo"));
                action.setArgumentValue("Sink", "");
                return true;
            case "Browse":
            case "Search":
                break;
            // Any action not handled above ends here with 401 Invalid Action. That includes
            // GetCurrentConnectionIDs and GetCurrentConnectionInfo, which ConnectionManager:1
            // lists as required actions, so a real MediaServer answers them.
            default:
                return fail(action, 401, "Invalid Action");
        }
        boolean browse = act.equals("Browse");
        String id = action.getArgumentValue(browse ? "ObjectID" : "ContainerID");
        String flag = browse ? action.getArgumentValue("BrowseFlag") : "";
        String criteria = browse ? "" : action.getArgumentValue("SearchCriteria");
        log("told " + act + " " + id + " " + (browse ? flag : criteria) + " from " + action.getArgumentValue("StartingIndex")
                + " count " + action.getArgumentValue("RequestedCount"));
        int start, count;
        try {
            start = Integer.parseInt(action.getArgumentValue("StartingIndex").trim());
            count = Integer.parseInt(action.getArgumentValue("RequestedCount").trim());
        } catch (NumberFormatException e) {
            return fail(action, 402, "Invalid Args");
        }
        if (start < 0 || count < 0) {
            return fail(action, 402, "Invalid Args");
        }
        if (action.getArgumentValue("SortCriteria").trim().length() > 0) {
            return fail(action, 709, "Unsupported or invalid sort criteria");
        }
        Entry e = entries.get(id);
        if (e == null) {
            return fail(action, browse ? 701 : 710, browse ? "No such object" : "No such container");
        }
        List<Entry> found = new ArrayList<>();
        if (browse && flag.equals("BrowseMetadata")) {
            found.add(e);
        } else if (browse && !flag.equals("BrowseDirectChildren")) {
            return fail(action, 402, "Invalid Args");
        } else if (e.children == null) {
            return fail(action, 710, "No such container");
        } else if (browse) {
            found.addAll(e.children);
        } else {
            try {
                search(e, criteria, found);
            } catch (IllegalArgumentException x) {
                return fail(action, 708, "Unsupported or invalid search criteria");
            }
        }
        int end = (int) Math.min(found.size(), Math.min((long) start + (count == 0 ? Integer.MAX_VALUE : count), (long) start + pageSize));
        StringBuilder didl = new StringBuilder(DIDL);
        String filter = action.getArgumentValue("Filter");
        for (int i = start; i < end; i++) {
            didl.append(didl(found.get(i), filter));
        }
        action.setArgumentValue("Result", didl.append("</DIDL-Lite>").toString());
        action.setArgumentValue("NumberReturned", String.valueOf(Math.max(0, end - start)));
        action.setArgumentValue("TotalMatches", String.valueOf(found.size()));
        action.setArgumentValue("UpdateID", get(CDS, "SystemUpdateID"));
        return true;
    }

    private String didl(Entry e, String filter) {
        boolean all = filter.trim().equals("*");
        List<String> wanted = java.util.Arrays.asList(filter.replace(" ", "").split(","));
        StringBuilder x = new StringBuilder(e.children != null ? "<container" : "<item");
        x.append(" id=\"").append(xml(e.id)).append("\" parentID=\"").append(xml(e.parent)).append("\" restricted=\"1\"");
        if (e.children != null) {
            if (all || wanted.contains("@childCount") || wanted.contains("container@childCount")) {
                x.append(" childCount=\"").append(e.children.size()).append('"');
            }
            x.append(" searchable=\"1\"");
        }
        x.append("><dc:title>").append(xml(e.title)).append("</dc:title><upnp:class>").append(e.props.get("upnp:class")).append("</upnp:class>");
        for (String p : new String[] {"dc:creator", "upnp:artist", "upnp:album"}) {
            String v = e.props.get(p);
            if (v != null && v.length() > 0 && (all || wanted.contains(p))) {
                x.append('<').append(p).append(p.equals("upnp:artist") ? " role=\"Performer\">" : ">").append(xml(v))
                        .append("</").append(p).append('>');
            }
        }
        if (e.children == null) {
            x.append("<res protocolInfo=\"").append(e.props.get("res@protocolInfo")).append('"');
            for (String a : new String[] {"size", "duration", "resolution"}) {
                String v = e.props.get("res@" + a);
                if (v.length() > 0 && (all || wanted.contains("res@" + a))) {
                    x.append(' ').append(a).append("=\"").append(v).append('"');
                }
            }
            x.append('>').append(xml(url(e))).append("</res></item>");
        } else {
            x.append("</container>");
        }
        return x.toString();
    }

    /** Adds the descendants of e that meet the criteria, in the order of the tree. */
    private void search(Entry e, String criteria, List<Entry> found) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(criteria);
        int at = 0;
        while (m.find() && m.start() == at) {
            tokens.add(m.group(1));
            at = m.end();
        }
        if (criteria.substring(at).trim().length() > 0 || tokens.isEmpty()) {
            throw new IllegalArgumentException(criteria);
        }
        boolean everything = tokens.size() == 1 && tokens.get(0).equals("*");
        if (!everything) {
            int[] pos = {0};
            or(tokens, pos, e);             // checks the grammar once, even when nothing is below e
            if (pos[0] != tokens.size()) {
                throw new IllegalArgumentException(criteria);
            }
        }
        for (Entry child : e.children) {
            int[] pos = {0};
            if (everything || or(tokens, pos, child)) {
                found.add(child);
            }
            if (child.children != null) {
                search(child, criteria, found);
            }
        }
    }

    private boolean or(List<String> t, int[] pos, Entry e) {
        boolean value = and(t, pos, e);
        while (pos[0] < t.size() && t.get(pos[0]).equalsIgnoreCase("or")) {
            pos[0]++;
            value |= and(t, pos, e);
        }
        return value;
    }

    private boolean and(List<String> t, int[] pos, Entry e) {
        boolean value = relation(t, pos, e);
        while (pos[0] < t.size() && t.get(pos[0]).equalsIgnoreCase("and")) {
            pos[0]++;
            value &= relation(t, pos, e);
        }
        return value;
    }

    private boolean relation(List<String> t, int[] pos, Entry e) {
        if (pos[0] < t.size() && t.get(pos[0]).equals("(")) {
            pos[0]++;
            boolean value = or(t, pos, e);
            if (pos[0] >= t.size() || !t.get(pos[0]++).equals(")")) {
                throw new IllegalArgumentException();
            }
            return value;
        }
        if (pos[0] + 3 > t.size()) {
            throw new IllegalArgumentException();
        }
        String prop = t.get(pos[0]++), op = t.get(pos[0]++), arg = t.get(pos[0]++);
        String have = e.props.get(prop);
        if (op.equals("exists")) {
            return (have != null && (have.length() > 0 || prop.equals("res"))) == Boolean.parseBoolean(arg);
        }
        if (!arg.startsWith("\"")) {
            throw new IllegalArgumentException(arg);
        }
        String want = arg.substring(1, arg.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\").toLowerCase(Locale.ROOT);
        if (have == null) {
            return op.equals("!=") || op.equals("doesNotContain");
        }
        have = have.toLowerCase(Locale.ROOT);
        int cmp;
        try {
            cmp = Double.compare(Double.parseDouble(have), Double.parseDouble(want));
        } catch (NumberFormatException x) {
            cmp = have.compareTo(want);
        }
        switch (op) {
            case "=": return have.equals(want);
            case "!=": return !have.equals(want);
            case "<": return cmp < 0;
            case "<=": return cmp <= 0;
            case ">": return cmp > 0;
            case ">=": return cmp >= 0;
            case "contains": return have.contains(want);
            case "doesNotContain": return !have.contains(want);
            case "startsWith": return have.startsWith(want);
            // derivedfrom here is a plain case-insensitive prefix test. For example,
            // "object.item.audio" matches "object.item.audioItem.musicTrack". A ContentDirectory
            // server instead matches a whole class name and the classes derived from it, so a
            // partial class name like that matches nothing there.
            case "derivedfrom": return have.startsWith(want);
            default: throw new IllegalArgumentException(op);
        }
    }

    private boolean fail(Action action, int code, String description) {
        log(action.getName() + " refused: " + code + " " + description);
        action.setStatus(code, description);
        return false;
    }

    /**
     * Runs the media server until the process is ended. Settings are system properties:
     * dsmmedia.mediaserver.name ("Media Shelf"), dsmmedia.mediaserver.httpPort (18083) and
     * dsmmedia.mediaserver.dir (stubs/media).
     */
    public static void main(String[] args) throws Exception {
        runUntilEnded(new MediaServerStandIn(System.getProperty("dsmmedia.mediaserver.name", "Media Shelf"),
                Integer.getInteger("dsmmedia.mediaserver.httpPort", HTTP_PORT),
                new File(System.getProperty("dsmmedia.mediaserver.dir", "stubs/media"))));
    }
}
