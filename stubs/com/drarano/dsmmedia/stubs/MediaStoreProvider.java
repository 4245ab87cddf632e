/*
 * Stand-in for the phone's media store (Android's MediaStore content provider, authority "media") in
 * Robolectric runs and tests, which have none: a plain ContentProvider over a fixed list of the small
 * media files in stubs/media/ (three tracks, three pictures, one video; another folder with the
 * same files can be named with the system property dsmmedia.mediastore.dir). It answers the
 * "external" tables the app reads: audio media, artists, albums, genres and their members, an
 * artist's albums, playlists and their members, images, image thumbnails (none) and video. A
 * query gets the asked columns of the rows that its selection picks, in its sort order. Selections:
 * column = value, column LIKE / NOT LIKE pattern (% and _, ASCII case ignored), joined by AND, with
 * ? taking selectionArgs; sort orders: columns, with ASC or DESC. _data is the absolute path of the
 * file. Register it as the media authority: Robolectric.setupContentProvider(MediaStoreProvider.class,
 * MediaStore.AUTHORITY).
 */
package com.drarano.dsmmedia.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers media-store queries from in-memory tables that onCreate fills. Each query turns its uri
 * into a table, building the member lists of a genre, artist or playlist on each call. It then
 * keeps the rows that a small parser of AND-joined =, LIKE and NOT LIKE terms accepts, sorts them
 * and copies the asked columns into a MatrixCursor. Unlike the platform media store, which runs
 * selections and sort orders as SQL, any other selection form throws IllegalArgumentException
 * here. Words after a sort column other than DESC are ignored.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1, ARTISTS = 2, ALBUMS = 3, GENRES = 4, GENRE_MEMBERS = 5, ARTIST_ALBUMS = 6,
            PLAYLISTS = 7, PLAYLIST_MEMBERS = 8, IMAGES = 9, THUMBNAILS = 10, VIDEO = 11;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI("media", "external/audio/media", AUDIO);
        URIS.addURI("media", "external/audio/artists", ARTISTS);
        URIS.addURI("media", "external/audio/albums", ALBUMS);
        URIS.addURI("media", "external/audio/genres", GENRES);
        URIS.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        URIS.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
        URIS.addURI("media", "external/audio/playlists", PLAYLISTS);
        URIS.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        URIS.addURI("media", "external/images/media", IMAGES);
        URIS.addURI("media", "external/images/thumbnails", THUMBNAILS);
        URIS.addURI("media", "external/video/media", VIDEO);
    }
    // a selection term: column, operator, value (?, a number, or a quoted string)
    private static final Pattern TERM = Pattern.compile(
            "\\s*\"?(\\w+)\"?\\s*(=|NOT\\s+LIKE|LIKE)\\s*(\\?|-?\\d+|\"[^\"]*\"|'[^']*')\\s*", Pattern.CASE_INSENSITIVE);

    private final List<Map<String, Object>> mAudio = new ArrayList<>();
    private final List<Map<String, Object>> mArtists = new ArrayList<>();
    private final List<Map<String, Object>> mAlbums = new ArrayList<>();
    private final List<Map<String, Object>> mGenres = new ArrayList<>();
    private final List<Map<String, Object>> mPlaylists = new ArrayList<>();
    private final List<Map<String, Object>> mImages = new ArrayList<>();
    private final List<Map<String, Object>> mVideo = new ArrayList<>();
    private final List<Map<String, Object>> mNone = new ArrayList<>();
    private final Map<Long, List<Long>> mPlaylistMembers = new HashMap<>();
    private File mDir;

    @Override
    public boolean onCreate() {
        mDir = new File(System.getProperty("dsmmedia.mediastore.dir", "stubs/media")).getAbsoluteFile();
        artist(1, "Stand-in Band");
        artist(2, "Stand-in Duo");
        album(1, "Tones", 1);
        album(2, "Night", 2);
        genre(1, "Ambient");
        genre(2, "Chill");
        track(1, "Music/Morning Tone.mp3", "Morning Tone", 1, 1, 1, 1, 6192);
        track(2, "Music/Evening Tone.mp3", "Evening Tone", 1, 1, 2, 2, 6192);
        track(3, "Music/Night Tone.mp3", "Night Tone", 2, 2, 1, 1, 2160);
        mPlaylists.add(row("_id", 1L, "name", "Stand-in Mix"));
        mPlaylistMembers.put(1L, Arrays.asList(3L, 1L));
        image(1, "Pictures/Red Square.png", "Red Square", "image/png");
        image(2, "Pictures/Green Square.png", "Green Square", "image/png");
        image(3, "Pictures/Blue Square.jpg", "Blue Square", "image/jpeg");
        mVideo.add(row("_id", 1L, "title", "Test Card", "mime_type", "video/mp4", "_data", path("Video/Test Card.mp4"),
                "album", null, "artist", null, "duration", 2000L, "resolution", "32x24", "description", null,
                "category", null));
        return true;
    }

    private String path(String file) {
        return new File(mDir, file).getPath();
    }

    private static Map<String, Object> row(Object... pairs) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            row.put((String) pairs[i], pairs[i + 1]);
        return row;
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, long id) {
        for (Map<String, Object> row : rows)
            if (row.get("_id").equals(id))
                return row;
        throw new IllegalStateException("no row " + id);
    }

    private void artist(long id, String name) {
        mArtists.add(row("_id", id, "artist", name));
    }

    private void album(long id, String name, long artistId) {
        mAlbums.add(row("_id", id, "album", name, "artist_id", artistId,
                "artist", find(mArtists, artistId).get("artist"), "album_art", null));
    }

    private void genre(long id, String name) {
        mGenres.add(row("_id", id, "name", name));
    }

    private void track(long id, String file, String title, long artistId, long albumId, int track, long genreId,
            long ms) {
        mAudio.add(row("_id", id, "title", title, "mime_type", "audio/mpeg", "_data", path(file),
                "album", find(mAlbums, albumId).get("album"), "album_id", albumId,
                "artist", find(mArtists, artistId).get("artist"), "artist_id", artistId, "track", track,
                "duration", ms, "genre_id", genreId));
    }

    private void image(long id, String file, String title, String mime) {
        mImages.add(row("_id", id, "title", title, "mime_type", mime, "_data", path(file), "bucket_id", 1L,
                "bucket_display_name", "Pictures", "description", null));
    }

    /** The rows of the table that uri names, or null for a uri it does not know. */
    private List<Map<String, Object>> table(Uri uri) {
        int match = URIS.match(uri);
        long id = match == GENRE_MEMBERS || match == ARTIST_ALBUMS || match == PLAYLIST_MEMBERS
                ? Long.parseLong(uri.getPathSegments().get(3)) : -1;
        List<Map<String, Object>> rows = new ArrayList<>();
        switch (match) {
        case AUDIO: return mAudio;
        case ARTISTS: return mArtists;
        case ALBUMS: return mAlbums;
        case GENRES: return mGenres;
        case PLAYLISTS: return mPlaylists;
        case IMAGES: return mImages;
        case THUMBNAILS: return mNone;
        case VIDEO: return mVideo;
        case GENRE_MEMBERS:
            for (Map<String, Object> track : mAudio)
                if (track.get("genre_id").equals(id))
                    rows.add(track);
            return rows;
        case ARTIST_ALBUMS:
            for (Map<String, Object> album : mAlbums)
                if (album.get("artist_id").equals(id))
                    rows.add(album);
            return rows;
        case PLAYLIST_MEMBERS:
            List<Long> members = mPlaylistMembers.get(id);
            for (int i = 0; members != null && i < members.size(); i++) {
                Map<String, Object> member = new LinkedHashMap<>(find(mAudio, members.get(i)));
                member.put("audio_id", member.get("_id"));
                member.put("play_order", i + 1);
                rows.add(member);
            }
            return rows;
        default:
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> table = table(uri);
        if (table == null)
            throw new IllegalArgumentException("Unknown URI " + uri);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table)
            if (matches(row, selection, selectionArgs))
                rows.add(row);
        sort(rows, sortOrder);
        String[] columns = projection != null ? projection : table.isEmpty()
                ? new String[] { "_id" } : table.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (!row.containsKey(columns[i]))
                    throw new IllegalArgumentException("no such column: " + columns[i]);
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Whether the row satisfies every AND-joined term of the selection; an empty one picks all. */
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty())
            return true;
        int arg = 0;
        boolean all = true;
        for (String term : selection.split("(?i)\\s+AND\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches())
                throw new IllegalArgumentException("unsupported selection: " + selection);
            if (!row.containsKey(m.group(1)))
                throw new IllegalArgumentException("no such column: " + m.group(1));
            String value = m.group(3);
            value = value.equals("?") ? args[arg++] : value.matches("[\"'].*") ? value.substring(1, value.length() - 1) : value;
            Object column = row.get(m.group(1));
            String op = m.group(2).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
            if (column == null) {
                all = false; // NULL compares as neither true nor false
            } else if (op.equals("=")) {
                all &= String.valueOf(column).equals(value);
            } else {
                boolean like = like(String.valueOf(column), value);
                all &= op.equals("LIKE") == like;
            }
        }
        return all;
    }

    /** SQL LIKE: % any run, _ any one character, ASCII letters in either case. */
    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    /** Sorts by the comma-separated columns of sortOrder (NULL first, numbers by value); ties keep table order. */
    private static void sort(List<Map<String, Object>> rows, String sortOrder) {
        if (sortOrder == null || sortOrder.trim().isEmpty())
            return;
        Comparator<Map<String, Object>> order = null;
        for (String key : sortOrder.split(",")) {
            String[] words = key.trim().replace("\"", "").split("\\s+");
            final String column = words[0];
            Comparator<Map<String, Object>> by = (a, b) -> compare(a.get(column), b.get(column));
            if (words.length > 1 && words[1].equalsIgnoreCase("DESC"))
                by = by.reversed();
            order = order == null ? by : order.thenComparing(by);
        }
        Collections.sort(rows, order);
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every uri, where the platform media store gives a MIME type for the
        // uris it knows.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing and returns null, while the platform media store adds the row and returns
        // its uri.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and reports zero rows, whereas the platform media store deletes the
        // matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports zero rows, whereas the platform media store updates the
        // matching rows.
        return 0;
    }
}
