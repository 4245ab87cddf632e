package com.drarano.dsmmedia.dlna;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.cybergarage.http.HTTPRequest;
import com.drarano.dsmmedia.cybergarage.http.HTTPRequestListener;
import com.drarano.dsmmedia.cybergarage.http.HTTPResponse;
import com.drarano.dsmmedia.cybergarage.http.HTTPServer;
import com.drarano.dsmmedia.cybergarage.http.HTTPServerList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Acts both as the browsable server seen by callers and as the request listener registered with
 * its own HTTP servers in setupHttp.
 */
public class LocalMediaServer
	implements ServerIfc, HTTPRequestListener
{
	private static final String TAG = "LocalMediaServer";

	//-------------------------------------------------------------------------
	// Defines
	//-------------------------------------------------------------------------

	public static final String OBJECT_CONTAINER_AUDIO = "object.container.audio";
	public static final String OBJECT_CONTAINER_IMAGE = "object.container.image";
	public static final String OBJECT_CONTAINER_VIDEO = "object.container.video";

	public static final String OBJECT_CONTAINER_AUDIO_MEDIA = "object.container.audio.media"; 
	public static final String OBJECT_CONTAINER_AUDIO_ALBUM = "object.container.audio.album";
	public static final String OBJECT_CONTAINER_AUDIO_PERSON = "object.container.audio.person";
	public static final String OBJECT_CONTAINER_AUDIO_GENRE = "object.container.audio.genre";
	public static final String OBJECT_CONTAINER_AUDIO_PLAYLIST = "object.container.audio.playlist";

	public static final String OBJECT_CONTAINER_IMAGE_ALBUM = "object.container.image.album";
	public static final String OBJECT_CONTAINER_IMAGE_IMAGES = "object.container.image.images";

	public static final String BUNDLE_MEDIA_TYPE = "BrowserMediaType";
	public static final String ENABLED = "local_server_enabled";
	/**
	 * Same text as the UDN that mediaObject assigns to the server, which getUDN returns.
	 */
	public static final String UDN = "UDN_LOCAL_MEDIA_SERVER";

	/**
	 * Private metadata keys, not UPnP ones: ALBUM_ID carries the album_id column of an audio row
	 * so requestQueue can look up its art, and SEARCH is where browse reads a search string from.
	 */
	private static final String ALBUM_ID = "sil:albumId";
	private static final String SEARCH = "sil:search";

	/**
	 * Port passed to HTTPServerList.open; the port actually bound is read back from each server
	 * into mBindPort.
	 */
	private static final int SERVER_PORT = 8080;

	// album art heuristic extension and base filename lists
	private static final String[] COVER_EXT = {
			"gif", "png", "bmp"
	};
	/**
	 * CoverFilenameFilter accepts a name only when its lowercased base before the first dot equals
	 * one of these and its extension equals one of COVER_EXT, e.g. Folder.PNG matches.
	 */
	private static final String[] COVER_BASE = {
			"folder", "cover", "album art"
	};

	//-------------------------------------------------------------------------
	// Data
	//-------------------------------------------------------------------------

	private Context mApp;
	private String mName;
	private String mUDN;
	private ContentResolver mCR;
	private CoverFilenameFilter mCoverFilter;

	//-------------------------------------------------------------------------
	// level structure definition
	//-------------------------------------------------------------------------

	// // level by level uri's

	private static class UriT
	{
		/**
		 * One browse entry: a string resource id used as the title, and the object id that
		 * browsing the entry leads to.
		 */
		UriT(int t, String p)
		{
			title   = t; 
			pattern = p;
		}
		int title;
		String pattern;
	}

	/**
	 * Root level that browse returns for the empty id. The audio and image ids expand through the
	 * two tables below, while the video id is queried directly.
	 */
	private static final UriT[] topLevelUri = {
		new UriT( R.string.audio, OBJECT_CONTAINER_AUDIO ),
		new UriT( R.string.image, OBJECT_CONTAINER_IMAGE ),
		new UriT( R.string.video, OBJECT_CONTAINER_VIDEO ),
	};

	/**
	 * Entries under the audio container. Each id is matched by its own browse branch, which
	 * queries the matching MediaStore table.
	 */
	private static final UriT[] audioLevelUri = {
		new UriT( R.string.albums , OBJECT_CONTAINER_AUDIO_ALBUM ),
		new UriT( R.string.artists, OBJECT_CONTAINER_AUDIO_PERSON),
		new UriT( R.string.genres , OBJECT_CONTAINER_AUDIO_GENRE ),
	};

	private static final UriT[] imageLevelUri = {
		new UriT( R.string.all_images, OBJECT_CONTAINER_IMAGE_IMAGES ),
		new UriT( R.string.image_cover, OBJECT_CONTAINER_IMAGE_ALBUM ),
	};

	// header composition
	// android name, upnp name

	static final String[] audioAlbumTable = {
			"album", "dc:title",
			"_id", "item@id",
			"artist", "upnp:artist",
			"album_art", "upnp:albumArtURI",
 	};
	/**
	 * Artist rows give their _id as item@id, which browse later parses with Util.toLong to reach
	 * that artist's albums.
	 */
	static final String[] audioArtistTable = {
			"artist", "dc:title",
			"_id", "item@id",
 	};
	static final String[] audioGenreTable = {
			"name", "dc:title",
			"_id", "item@id",
 	};
	static final String[] playlistTable = {
			"name", "dc:title",
			"_id", "item@id",
 	};
	/**
	 * The album_id pair stores the album id under ALBUM_ID, and requestQueue passes it to
	 * getAlbumArt for every track.
	 */
	static final String[] audioTable = {
			"title", "dc:title",
			"mime_type", "res@protocolInfo",
			"_id", "item@id",
			"_data", "res",
			"album", "upnp:album",
			"artist", "upnp:artist",
			"duration", "res@duration",
			"album_id", ALBUM_ID,
	};
	/**
	 * The query behind this table returns one row per image, not per bucket; browse sorts and
	 * marks it distinct so that each bucket id survives once.
	 */
	static final String[] imageAlbumTable = {
			"bucket_display_name", "dc:title",
			"bucket_id", "item@id",
 	};
	/**
	 * Column order matters beyond requestQueue: getAllImagePath reads cursor column 3, which is
	 * _data because it is the fourth pair here.
	 */
	static final String[] imageTable = {
			"title", "dc:title",
			"mime_type", "res@protocolInfo",
			"_id", "item@id",
			"_data", "res",
			"bucket_display_name", "upnp:album",
			"description", "dc:description",
	};
	static final String[] videoTable = {
			"title", "dc:title",
			"mime_type", "res@protocolInfo",
			"_id", "item@id",
			"_data", "res",
			"album", "upnp:album",
			"artist", "upnp:artist",
			"duration", "res@duration",
			"resolution", "res@resolution",
			"description", "dc:description",
			"category", "upnp:genre",
 	};

	/**
	 * Single-column projections, so getAlbumArt and getImageThumbnail read column 0.
	 */
	static final String[] albumArtProj = {
		MediaStore.Audio.AlbumColumns.ALBUM_ART,
	};
	static final String[] thumbnailProj = {
		MediaStore.Images.Thumbnails.DATA
	};
	static final String[] videoThumbnailProj =	{
		MediaStore.Images.Thumbnails.DATA
	};

	//-------------------------------------------------------------------------
	// get albumArt from album id
	//-------------------------------------------------------------------------

	private Map<String, String> mAlbumArtCache = new HashMap<String, String>();

	//-------------------------------------------------------------------------
	// httpServer
	//-------------------------------------------------------------------------

	private String mBindAddr = null;
	/**
	 * Address and port of the last non-link-local server found by setupHttp. mBindAddr stays null
	 * when none qualified, and both setupHttp and release test for that.
	 */
	private int mBindPort = 0;
	private HTTPServerList mHttpServerList;
	/**
	 * Set before the open is attempted, so setupHttp tries to open only once until release clears
	 * the flag; a failed open is not retried.
	 */
	private boolean mHttpInitialized;

	/**
	 * Parameters for one media store query, plus the shaping requestQueue applies to the rows.
	 * newClass becomes each object's UPnP class, distinct together with prevId drops a row whose
	 * id equals the previous row's, sorted asks for MediaQueue.sort, and a non-empty queuePrefix
	 * is placed ahead of the results.
	 */
	class QueryArg
	{
		Uri uri;
		String[] table;
		String[] proj;
		String selection = "";
		String[] selectionArgs;
		String newClass = "";
		String sort = "";
		/**
		 * Starts empty, so the first row counts as a duplicate only when its own id is empty.
		 */
		String prevId = "";
		boolean distinct = false;
		boolean sorted = false;
		String search = "";
		MediaQueue queuePrefix = new MediaQueue();
		ArrayList<String> queuePath = new ArrayList<String>();
	}

	//-------------------------------------------------------------------------
	// Static helper method
	//-------------------------------------------------------------------------

	public static MediaObject create( Context app )
	{
		return mediaObject( app );
	}

	/**
	 * Builds the root entry for this server: a device object whose empty id makes browse return
	 * the top level. The name and UDN are set here rather than in the constructor, so a server
	 * built directly returns null from getFriendlyName and getUDN.
	 */
	public static MediaObject mediaObject( Context app )
	{
		MediaObject mo = new MediaObject();

		LocalMediaServer server = new LocalMediaServer( app );
		mo.setDevice( server );

		String title = "Local Media Server";
		mo.setTitle( title );
		mo.setId( "" );
		mo.setAlbumArt( "@" + R.drawable.photos );

		mo.setUpnpClass( "object.device.mediaServer" );

		server.mUDN = "UDN_LOCAL_MEDIA_SERVER";
		server.mName = title;
		return mo;
	}

	//-------------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------------

	public LocalMediaServer( Context app )
	{
		mApp = app;

		mCR = mApp.getContentResolver();
		mCoverFilter = new CoverFilenameFilter();

		mAlbumArtCache = new HashMap<String, String>();
		// The HTTP server is not opened here; setupHttp does that on the first getRemoteUri for a
		// file URI.
		mHttpServerList = null;
		mHttpInitialized = false;
		mBindAddr = null;
	}

	//--------------------------------------------------------------------------
	// Server
	//--------------------------------------------------------------------------

	public void subscribe()
	{
	}

	/**
	 * Event subscription has no meaning for the local store, so this call does nothing, and
	 * neither does subscribe.
	 */
	public void unsubscribe()
	{
	}

	/**
	 * Only album and artist search are reported. browse applies the SEARCH text on the artist,
	 * all-tracks and album containers.
	 */
	public boolean getCapability( int capability )
	{
		boolean state = false;
		switch ( capability ) {
		case ALBUM_SEARCH:
		case ARTIST_SEARCH:
			state = true;
			break;
		}
		return state;
	}

	public MediaObject getBrowserObj()
	{
		return null;
	}

	public MediaQueue getBrowserQueue()
	{
		return null;
	}

	public boolean getBrowserLevel()
	{
		return false;
	}

	public void eventReceived( String var, String value )
	{
	}

	public void createContextMenu( int menu, ContextMenu cmenu )
	{
	}

	public boolean contextItemSelected( int id, int idx )
	{
		return false;
	}

	public int deviceType()
	{
		return SERVER;
	}

	//--------------------------------------------------------------------------
	// Server - httpServer
	//--------------------------------------------------------------------------

	boolean setupHttp()
	{
		// Returns whether a usable bind address exists. On the first call it opens servers on
		// SERVER_PORT, registers this object for requests and starts them; later calls only
		// recheck mBindAddr.
		boolean success = true;

		if ( mHttpInitialized == false ) {

			mHttpInitialized = true;
			mHttpServerList = new HTTPServerList();

			if ( mHttpServerList.open( SERVER_PORT ) ) {
				mHttpServerList.addRequestListener( this );

				System.out.println("--- setupHttp 3 :" + mHttpServerList.size() );
				// When several addresses qualify, the last one in list order is kept.
				for ( int i = 0; i < mHttpServerList.size(); i++ ) {
					HTTPServer httpServer = mHttpServerList.getHTTPServer( i );
					// Skip link-local ("fe80") addresses, a control point
					// may not be able to connect to them.

					if ( httpServer.getBindAddress().toString().indexOf( "fe80" ) < 0 ) {
						mBindAddr = httpServer.getBindAddress();
						mBindPort = httpServer.getBindPort();
					}
				}
				// The servers start even when every address was link-local, and in that case the
				// method still reports failure.
				mHttpServerList.start();
			}
		}

		if ( mBindAddr == null )
			success = false;

		return success;
	}

	//--------------------------------------------------------------------------
	// Server - topLevelBrowse
	//--------------------------------------------------------------------------

	public MediaQueue topLevelBrowse( UriT[] table )
	{
		// Each table entry becomes a plain container whose id is the entry's pattern, so browsing
		// it again lands on the matching branch in browse.
		MediaQueue queue = new MediaQueue();
		for ( UriT entry : table ) {
			MediaObject it = new MediaObject();
			it.setTitle( mApp.getString( entry.title ) );
			it.setId( entry.pattern );
			it.setUpnpClass( "object.container" );
			it.setDevice( this );
			queue.add( it );
		}
		return queue;
	}

	//-------------------------------------------------------------------------
	// Browser
	//-------------------------------------------------------------------------

	// put all music item
	public MediaQueue getMusicItem()
	{
		// Queries every external audio track with no sort order. The projection is rebuilt from
		// the even entries of audioTable, in the same way browse does it.
		MediaQueue queue = new MediaQueue();
		LocalMediaServer.QueryArg query = new LocalMediaServer.QueryArg();
		// queuePrefix is an empty queue, so requestQueue returns its own queue rather than
		// appending to this one.
		query.queuePrefix = queue;
		query.uri = MediaStore.Audio.Media.getContentUri( "external" );
		query.table = LocalMediaServer.audioTable;
		query.newClass = "object.item.audioItem.musicTrack";
		query.proj = new String[ query.table.length / 2];
		for ( int i = 0; i < query.proj.length; i++ ) {
			query.proj[i] = query.table[ i * 2];
		}
		return requestQueue( query );
	}

	// return all image path
	public String[] getAllImagePath()
	{
		String[] paths = null;
		LocalMediaServer.QueryArg query = new LocalMediaServer.QueryArg();
		Vector<String> vector = new Vector<String>();
		query.uri = MediaStore.Images.Media.getContentUri( "external" );
		query.table = LocalMediaServer.imageTable;
		query.newClass = "object.item.imageItem.photo";
		query.sort = query.table[0]; // TITLE
		query.proj = new String[ query.table.length / 2];
		for ( int i = 0; i < query.proj.length; i++ ) {
			query.proj[i] = query.table[ i * 2];
		}
		Cursor cursor = mCR.query( query.uri, query.proj, query.selection, query.selectionArgs, query.sort );
		if ( cursor == null ) {
			return paths;
		}

		if ( !cursor.moveToFirst() ) {
			cursor.close();
			return paths;
		}

		do {
			vector.add( "file://" + cursor.getString( 3 ) );
		} while ( cursor.moveToNext() );

		cursor.close();
		paths = vector.toArray( new String[0] );
		return paths;
	}

	// put all image item
	public MediaQueue getAllImageItem()
	{
		// Same image query as the all-images container in browse, run directly without a
		// MediaObject.
		MediaQueue queue = new MediaQueue();
		LocalMediaServer.QueryArg query = new LocalMediaServer.QueryArg();
		query.queuePrefix = queue;
		query.uri = MediaStore.Images.Media.getContentUri( "external" );
		query.table = LocalMediaServer.imageTable;
		query.newClass = "object.item.imageItem.photo";
		query.sort = query.table[0]; // TITLE
		query.proj = new String[ query.table.length / 2];
		for ( int i = 0; i < query.proj.length; i++ ) {
			query.proj[i] = query.table[ i * 2];
		}
		return requestQueue( query );
	}

	//--------------------------------------------------------------------------
	// Server - browse
	//--------------------------------------------------------------------------

	public MediaQueue browse( MediaObject it, boolean browserLevel )
	{
		// Fixed ids are matched first, by object id. Only after that does the UPnP class of an
		// object returned by an earlier browse choose the child query. Anything else yields an
		// empty queue with no query run.
		MediaQueue queue = new MediaQueue();
		String objId = it.getId();
		String upnpClass = it.getUpnpClass();
		MediaQueue queuePrefix = new MediaQueue();

		// // special case

		if ( objId.equals( "" ) ) {
			// The empty id is the root object built by mediaObject.
			queue = topLevelBrowse( topLevelUri );
			return queue;
		}
		else if ( objId.equals( "object.container.audio" ) ) {
			queue = topLevelBrowse( audioLevelUri );
			return queue;
		}
		else if ( objId.equals( "object.container.image" ) ) {
			queue = topLevelBrowse( imageLevelUri );
			return queue;
		}

		// // searching is not handled here
		if ( objId.endsWith( "Search" ) ) {
			return queue;
		}

		LocalMediaServer.QueryArg query = new LocalMediaServer.QueryArg();
		// queuePrefix is filled only in the artist branch, where an All Tracks entry goes ahead of
		// the albums.
		query.queuePrefix = queuePrefix;

		if ( objId.equals( OBJECT_CONTAINER_AUDIO_PERSON ) ) {
			query.uri = MediaStore.Audio.Artists.getContentUri( "external" );
			query.table = LocalMediaServer.audioArtistTable;
			query.newClass = "object.container.person.musicArtist";
			query.sort = query.table[0];
			// The result is compared with equals, so getMetaData must give an empty string, not
			// null, when no search text was set.
			String search = it.getMetaData( SEARCH );
			if ( !search.equals( "" ) ) {
				query.selection = MediaStore.Audio.ArtistColumns.ARTIST + " LIKE ?";
				// The search text is wrapped in %, so LIKE matches it anywhere: 'bea' matches 'The
				// Beatles'. A % or _ typed in the text acts as a wildcard too.
				query.selectionArgs = new String[] { "%" + search + "%" };
			}
		}
		else if ( objId.equals( OBJECT_CONTAINER_AUDIO_GENRE ) ) {
			query.uri = MediaStore.Audio.Genres.getContentUri( "external" );
			query.table = LocalMediaServer.audioGenreTable;
			query.newClass = "object.container.genre.musicGenre";
			query.sort = query.table[0];
		}
		else if ( objId.equals( OBJECT_CONTAINER_AUDIO_MEDIA ) ) {
			query.uri = MediaStore.Audio.Media.getContentUri( "external" );
			query.table = LocalMediaServer.audioTable;
			query.newClass = "object.item.audioItem.musicTrack";
			String search = it.getMetaData( SEARCH );
			query.sort = query.table[0];
			if ( !search.equals( "" ) ) {
				query.selection = "title LIKE ?";
				query.selectionArgs = new String[] { "%" + search + "%" };
			}
		}
		else if ( objId.equals( OBJECT_CONTAINER_AUDIO_ALBUM ) ) {
			query.uri = MediaStore.Audio.Albums.getContentUri( "external" );
			query.table = LocalMediaServer.audioAlbumTable;
			query.newClass = "object.container.album.musicAlbum";
			String search = it.getMetaData( SEARCH );
			query.sort = query.table[0];
			if ( !search.equals( "" ) ) {
				query.selection = "album LIKE ?";
				query.selectionArgs = new String[] { "%" + search + "%" };
			}
		}
		else if ( objId.equals( OBJECT_CONTAINER_AUDIO_PLAYLIST ) ) {
			query.uri = MediaStore.Audio.Playlists.getContentUri( "external" );
			query.table = LocalMediaServer.playlistTable;
			query.newClass = "object.container.playlistContainer";
			query.sort = query.table[0];
		}
		else if ( objId.equals( OBJECT_CONTAINER_VIDEO ) ) {
			query.uri = MediaStore.Video.Media.getContentUri( "external" );
			query.table = LocalMediaServer.videoTable;
			query.newClass = "object.item.videoItem.movie";
			query.sort = query.table[0];
		}
		else if ( objId.equals( OBJECT_CONTAINER_IMAGE_ALBUM ) ) {
			query.uri = MediaStore.Images.Media.getContentUri( "external" );
			query.table = LocalMediaServer.imageAlbumTable;
			// Images whose path contains /music/ or /audio/ are left out of the photo albums.
			query.selection = "_data NOT LIKE \"%/music/%\" AND _data NOT LIKE \"%/audio/%\"";
			query.newClass = "object.container.album.photoAlbum";
			// Sorting by bucket name and then by bucket id keeps all rows of one bucket next to
			// each other. The distinct pass in requestQueue needs this because it compares each
			// row only with the one before it: ids 5, 5, 7 become 5, 7.
			query.sort = query.table[0] + ",\"" + query.table[2] + "\"";
			query.distinct = true;
		}
		else if ( objId.equals( OBJECT_CONTAINER_IMAGE_IMAGES ) ) {
			query.uri = MediaStore.Images.Media.getContentUri( "external" );
			query.table = LocalMediaServer.imageTable;
			query.newClass = "object.item.imageItem.photo";
			query.sort = query.table[0]; // TITLE
		}

		// // 2nd level depends on class

		else if ( upnpClass.equals( "object.container.album.musicAlbum" ) ) {
			// find tracks of this album
			query.uri = MediaStore.Audio.Media.getContentUri( "external" );
			query.table = LocalMediaServer.audioTable;
			query.newClass = "object.item.audioItem.musicTrack";
			query.selection = "album_id=?";
			query.selectionArgs = new String[1];
			// objId is the album's _id, taken from the item@id of an album row.
			query.selectionArgs[0] = objId;
			// The media store orders by track number; sorted stays false so that requestQueue does
			// not reorder the rows afterwards.
			query.sort = "track";
			query.sorted = false; // keep track order

		}
		else if ( upnpClass.equals( "object.container.playlistContainer" ) ) {
			// Util.toLong turns the playlist's _id, carried as the object id, into the numeric id
			// the Members URI needs.
			long id = Util.toLong( objId );
			query.uri = MediaStore.Audio.Playlists.Members.getContentUri( "external", id );
			query.table = LocalMediaServer.audioTable;
			query.newClass = "object.item.audioItem.musicTrack";
			query.sorted = false; // playlist order should be preserved
		}
		else if ( upnpClass.equals( "object.container.person.musicArtist" ) ) {

			// // insert flat entries per artist that uses objectId=artist

			it = new MediaObject();
			// This entry reuses the artist id with the artistAlbum class, so browsing it reaches
			// the artist_id branch below and lists every track of the artist.
			it.setTitle( "All Tracks" );
			it.setId( objId );
			it.setUpnpClass( "object.container.album.artistAlbum" );
			it.setDevice( this );
			queuePrefix.add( it );

			// find albums for this artist

			long id = Util.toLong( objId );
			// Album rows for this artist use the album table and the musicAlbum class, so their
			// ids browse into the album-tracks branch above.
			query.uri = MediaStore.Audio.Artists.Albums.getContentUri( "external", id );
			query.table = LocalMediaServer.audioAlbumTable;
			query.newClass = "object.container.album.musicAlbum";
		}
		else if ( upnpClass.equals( "object.container.album.artistAlbum" ) ) {
			// all tracks of the artist
			query.uri = MediaStore.Audio.Media.getContentUri( "external" );
			query.table = LocalMediaServer.audioTable;
			query.newClass = "object.item.audioItem.musicTrack";
			query.selection = "artist_id=?";
			query.selectionArgs = new String[1];
			query.selectionArgs[0] = objId;
		}
		else if ( upnpClass.equals( "object.container.genre.musicGenre" ) ) {
			long id = Util.toLong( objId );
			query.uri = MediaStore.Audio.Genres.Members.getContentUri( "external", id );
			query.table = LocalMediaServer.audioTable;
			query.newClass = "object.item.audioItem.musicTrack";
		}
		else if ( upnpClass.equals( "object.container.album.photoAlbum" ) ) {
			query.uri = MediaStore.Images.Media.getContentUri( "external" );
			query.table = LocalMediaServer.imageTable;
			query.newClass = "object.item.imageItem.photo";

			// find photos for this album
			query.selection = "bucket_id=?";
			query.selectionArgs = new String[1];
			// objId is the bucket_id from an imageAlbumTable row, so this lists the photos in one
			// bucket.
			query.selectionArgs[0] = objId;
			query.sorted = false; // preserve sort
		}
		else {
			// An unknown id and class give an empty queue without querying.
			return queue;
		}

		// The projection takes the even entries, the MediaStore columns. For audioArtistTable it
		// is artist, _id, and requestQueue later pairs cursor column i/2 with the UPnP key at
		// table entry i+1.
		query.proj = new String[ query.table.length / 2];
		for ( int i = 0; i < query.proj.length; i++ ) {
			query.proj[i] = query.table[ i * 2];
		}

		queue = requestQueue( query );

		return queue;
	}

	//-------------------------------------------------------------------------
	// Helpers
	//-------------------------------------------------------------------------

	// get albumArt for album id
	String testGetAlbumArt( String aId, String fn )
	{
		// Same lookup and cache as getAlbumArt, sharing mAlbumArtCache with it.
		String albumArt;

		if ( mAlbumArtCache.containsKey( aId ) ) {
			albumArt = mAlbumArtCache.get( aId );
		} else {
			Uri uri = MediaStore.Audio.Albums.getContentUri( "external" );
			String sel = MediaStore.Audio.Albums._ID + "=" + aId;
			Cursor cursor = mCR.query( uri, LocalMediaServer.albumArtProj, sel, null, null );
			albumArt = null; // indicate not found
			if ( cursor.moveToFirst() ) {
				albumArt = cursor.getString( 0 );
				if ( albumArt != null ) {
					albumArt = "file://" + albumArt;
				}
			}
			cursor.close();
			mAlbumArtCache.put( aId, albumArt ); // cache the entry
		}

		return albumArt;
	}

	// get albumArt for album id
	String getAlbumArt( String aId, String fn )
	{
		String albumArt;
		if ( mAlbumArtCache.containsKey( aId ) ) {
			albumArt = mAlbumArtCache.get( aId );
		} else {
			Uri uri = MediaStore.Audio.Albums.getContentUri( "external" );
			String sel = MediaStore.Audio.Albums._ID + "=" + aId;
			Cursor cursor = mCR.query( uri, LocalMediaServer.albumArtProj, sel, null, null );
			albumArt = null; // indicate not found
			if ( cursor.moveToFirst() ) {
				albumArt = cursor.getString( 0 );
				if ( albumArt != null ) {
					albumArt = "file://" + albumArt;
				}
			}
			cursor.close();
			mAlbumArtCache.put( aId, albumArt ); // cache the entry
		}

		return albumArt;
	}

	// get image thumbnail for image id
	String getImageThumbnail( String aId )
	{
		// Picks the MICRO_KIND thumbnail row for the image id and returns null when there is none.
		// Unlike getAlbumArt it keeps no cache, so requestQueue runs one such query for each image
		// row.
		Uri uri = MediaStore.Images.Thumbnails.getContentUri( "external" );
		String sel =  MediaStore.Images.Thumbnails.IMAGE_ID + "="
		              + aId + " AND " + MediaStore.Images.Thumbnails.KIND + "=" + MediaStore.Images.Thumbnails.MICRO_KIND;
		Cursor cursor = mCR.query( uri, thumbnailProj, sel, null, null );
		String thumbnail = null;
		if ( cursor.moveToFirst() ) {
			thumbnail = cursor.getString( 0 );
			if ( thumbnail != null ) {
				thumbnail = "file://" + thumbnail;
			}
		}
		cursor.close();
		return thumbnail;
	}

	// no thumbnail is provided for videos
	String getVideoThumbnail( String aId )
	{
		// Returns an empty string. requestQueue tests only for null, so it still stores this as
		// the video's album art.
		return "";
	}

	//-------------------------------------------------------------------------
	// album art heuristic filename filter
	//-------------------------------------------------------------------------

	class CoverFilenameFilter
		implements FilenameFilter
	{
		@Override
		public boolean accept( File dir, String fn )
		{
			// The name is split at the first dot: 'cover.png' passes, but 'cover.old.png' has base
			// 'cover' and extension 'old.png' and is rejected.
			boolean ok = false;
			int dot = fn.indexOf( '.' );

			// names without an extension are rejected
			if ( dot < 0 ) {
				return ok;
			}
			String ext = fn.substring( dot + 1 ).toLowerCase();
			boolean image = false;

			for ( String okExt : LocalMediaServer.COVER_EXT ) {
				if ( okExt.equals( ext ) ) {
					image = true;
					break; // ok
				}
			}
			String base = fn.substring( 0, dot ).toLowerCase();

			for ( String okBase : LocalMediaServer.COVER_BASE ) {
				if ( okBase.equals( base ) ) {
					// ok takes the extension result, so a name is accepted only when both its base
					// and its extension match.
					ok = image;
					break; // ok
				}
			}
			return ok;
		}
	}

	//--------------------------------------------------------------------------
	// [levelBrowse]
	//--------------------------------------------------------------------------

	void levelBrowse( MediaObject it, final QueryArg arg, boolean browserLevel )
	{
		// Runs requestQueue for arg on a new thread and returns to the caller at once.
		new Thread( new Runnable()
		{
			public void run()
			{
				requestQueue( arg );
			}
		} ).start();
	}

	//--------------------------------------------------------------------------
	// [requestArray]
	//--------------------------------------------------------------------------

	String[] requestArray( LocalMediaServer.QueryArg query )
	{
		String[] paths = new String[0];

		Cursor cursor = mCR.query( query.uri, query.proj, query.selection, query.selectionArgs, query.sort );
		if ( cursor == null ) {
			return paths;
		}

		if ( !cursor.moveToFirst() ) {
			cursor.close();
			return paths;
		}

		do {
			MediaObject it = new MediaObject();

			if ( query.newClass.startsWith( "object.item.imageItem" ) ) {

				String path = "file://";
				path += it.getRes();
				it.setRes( path );
			}
		} while ( cursor.moveToNext() );
		cursor.close();
		query.queuePath.isEmpty();
		return paths;
	}

	//--------------------------------------------------------------------------
	// [requestQueue]
	//--------------------------------------------------------------------------

	MediaQueue requestQueue( LocalMediaServer.QueryArg query )
	{
		// Returns an empty queue when the query gives no cursor or no rows, and the prefix is not
		// added then, so an artist with no album rows also gets no All Tracks entry.
		MediaQueue queue = new MediaQueue();

		Cursor cursor = mCR.query(
		                    query.uri,
		                    query.proj,
		                    query.selection,
		                    query.selectionArgs,
		                    query.sort
		                );
		if ( cursor == null ) {
			return queue;
		}

		//-----------------------------------------------------------------
		// check if no results are generated
		//-----------------------------------------------------------------

		if ( !cursor.moveToFirst() ) {
			cursor.close();
			return queue;
		}

		//-----------------------------------------------------------------
		// build one media object per row
		//-----------------------------------------------------------------

		do {
			MediaObject it = new MediaObject();

			//-------------------------------------------------------------
			// copy the columns into the metadata
			//-------------------------------------------------------------

			for ( int i = 0; i < query.table.length; i = i + 2 ) {
				// Values are read as strings, so numeric columns such as duration arrive as text.
				// A null column is skipped, leaving that key unset.
				String p = cursor.getString( i / 2 );
				if ( p != null ) {
					it.setMetaData( query.table[i + 1], p );
				}
			}

//-----------------------------------------------------------------
// handle distinct if needed
//-----------------------------------------------------------------

if ( query.distinct ) {
	// continue inside a do-while jumps to the moveToNext condition, so a duplicate row is dropped
	// and the loop still moves on.
	String curId = it.getId();
	if ( query.prevId.equals( curId ) ) {
		continue; // skip duplicate
	}
	query.prevId = curId;
}

//-------------------------------------------------------------
// now ready to report
//-------------------------------------------------------------

it.setDevice( this );
it.setUpnpClass( query.newClass );

//-------------------------------------------------------------
// album art is a local file
//-------------------------------------------------------------

String aUrl = it.getAlbumArt();
if ( !aUrl.equals( "" ) ) {
	aUrl = "file://" + aUrl;
	it.setAlbumArt( aUrl );
}
it.setDownloadable( false );



if ( query.newClass.startsWith( "object.item.audioItem" ) ) {
	// The MediaStore mime type becomes a protocolInfo of the form http-get:*:<mime>:*, so
	// audio/flac becomes http-get:*:audio/flac:*. A missing type falls back to audio/mpeg.
	String protInfo = it.getMetaData( "res@protocolInfo" );
	if ( protInfo.equals( "" ) ) {
		protInfo = "audio/mpeg";
	}
	protInfo = "http-get:*:" + protInfo + ":*";
	it.setMetaData( "res@protocolInfo", protInfo );
	if ( !it.getMetaData( "res@duration" ).equals( "" ) ) {
		// MediaStore durations are in milliseconds and are converted with UpnpUtil.ms2upnp before
		// being stored back under res@duration.
		it.setMetaData( "res@duration", UpnpUtil.ms2upnp( it.getMetaData( "res@duration" ) ) );
	}

	String res = it.getRes();

	aUrl = getAlbumArt( it.getMetaData( ALBUM_ID ), res );

	res = "file://" + res;
	it.setRes( res );
	if ( aUrl != null ) {
		it.setAlbumArt( aUrl );
	}
}
else if ( query.newClass.startsWith( "object.item.videoItem" ) ) {
	// Same protocolInfo and duration handling as for audio, with video/mpeg as the fallback type.
	String protInfo = it.getMetaData( "res@protocolInfo" );
	if ( protInfo.equals( "" ) ) {
		protInfo = "video/mpeg";
	}
	protInfo = "http-get:*:" + protInfo + ":*";
	it.setMetaData( "res@protocolInfo", protInfo );

	if ( !it.getMetaData( "res@duration" ).equals( "" ) ) {
		it.setMetaData( "res@duration", UpnpUtil.ms2upnp( it.getMetaData( "res@duration" ) ) );
	}

	String res = "file://" + it.getRes();
	it.setRes( res );

	// attempt to query thumbnail
	aUrl = getVideoThumbnail( it.getId() );
	if ( aUrl != null ) {
		it.setAlbumArt( aUrl );
	}
}
else if ( query.newClass.startsWith( "object.item.imageItem" ) ) {
	String protInfo = it.getMetaData( "res@protocolInfo" );
	if ( protInfo.equals( "" ) ) {
		protInfo = "image/jpeg";
	}
	protInfo = "http-get:*:" + protInfo + ":*";
	it.setMetaData( "res@protocolInfo", protInfo );

	String res = "file://" + it.getRes();
	it.setRes( res );

	// attempt to query thumbnail
	aUrl = getImageThumbnail( it.getId() );
	if ( aUrl != null ) {
		it.setAlbumArt( aUrl );
	}
}
queue.add( it );

} while ( cursor.moveToNext() );

//-----------------------------------------------------------------
// utility/cleanup operation
//-----------------------------------------------------------------

cursor.close();

// Sorting happens before the prefix is attached, so an All Tracks entry stays first.
if ( query.sorted ) {
	MediaQueue.sort( queue );
}

// The prefix queue is extended in place and returned, so the caller's prefix object becomes the
// result.
if ( !query.queuePrefix.isEmpty() ) {
	query.queuePrefix.addAll( queue );
	queue = query.queuePrefix;
}

return queue;
}

//--------------------------------------------------------------------------
// [others] - (empty) LocalMediaServer methods
//--------------------------------------------------------------------------

	public boolean refresh( MediaObject it )
	{
		return false;
	}

	/**
	 * Playlist requests, rating and refresh are not handled by the local server; these return null
	 * or false.
	 */
	public MediaQueue requestPlaylist()
	{
		return null;
	}

	public boolean setRating( MediaObject it, String value )
	{
		return false;
	}

//--------------------------------------------------------------------------
// [release]
//--------------------------------------------------------------------------

	public void release()
	{
		// Clearing the flag lets a later setupHttp open the servers again. The servers are
		// stopped, closed and cleared only when an address had been bound.
		mHttpInitialized = false;
		if ( mBindAddr != null ) {
			mHttpServerList.stop();
			mHttpServerList.close();
			mHttpServerList.clear();
			mBindAddr = null;
		}
	}

	protected void finalize()
	{
		// Lets garbage collection shut the servers down when release was never called.
		release();
	}

//--------------------------------------------------------------------------
// [getName]
//--------------------------------------------------------------------------

	public String getFriendlyName()
	{
		return mName;
	}

	public String getUDN()
	{
		return mUDN;
	}

//--------------------------------------------------------------------------
// map a local file uri to a uri served by the http server
//--------------------------------------------------------------------------

	public String getRemoteUri( String uri )
	{
		if ( uri.startsWith( "file://" ) ) {
			if ( !setupHttp() ) {
				uri = "";
			} else {
				uri = "http:/" + mBindAddr + ":" + mBindPort + "/" + UpnpUtil.urlencode( uri.substring( 7 ) );
			}
		}
		return uri;
	}

//--------------------------------------------------------------------------
// [httpRequestReceived]
//--------------------------------------------------------------------------

	public void httpRequestRecieved( HTTPRequest httpReq )
	{
		// Only GET and HEAD are served; every other method gets a bad request.
		if ( !httpReq.isGetRequest() && !httpReq.isHeadRequest() ) {
			httpReq.returnBadRequest();
			return;
		}

		String uri = httpReq.getURI();
		// Decoding reverses the URL encoding that getRemoteUri applied to the file path.
		uri = UpnpUtil.urldecode( uri );

		// remove the heading '/'
		uri = uri.substring( 1 );

		// After substring(1) removes the slash that separates the port from the path, what remains
		// is the absolute file path that getRemoteUri encoded.
		File inputFile = new File( uri );
		InputStream inputStream = null;
		try {
			// A file is served only when isMediaStorePath finds its exact path. Otherwise, and on
			// any exception such as a file that cannot be opened, the reply is a bad request.
			if ( !isMediaStorePath( uri ) ) {
				httpReq.returnBadRequest();
				return;
			}
			inputStream = new FileInputStream( inputFile );
			HTTPResponse httpRes = new HTTPResponse();
			httpRes.setStatusCode( 200 );
			httpRes.setHeader( "Accept-Ranges", "bytes" );
			// The full file length is used both for the range's end and for the content length.
			long length = inputFile.length();
			if ( httpReq.hasContentRange() == true ) {
				long contentRange[] = httpReq.getContentRange();
				// An end offset of 0 is treated as open-ended and runs to the last byte. For a
				// 1000-byte file, a range of 200-0 becomes 200-999. The content length stays the
				// file's: post sends the asked bytes as a 206 partial response.
				if ( contentRange[1] == 0L ) {
					contentRange[1] = length - 1;
				}
				httpRes.setContentRange( contentRange[0], contentRange[1], length );
			}

			httpRes.setContentLength( length );
			httpRes.setContentInputStream( inputStream );

			httpReq.post( httpRes );
		}
		catch ( Exception e ) {
			httpReq.returnBadRequest();
		}

	}

	// check that the path is a media file, album art or thumbnail known to the media store
	private boolean isMediaStorePath( String path )
	{
		// uris and cols are parallel arrays. Each query matches the path exactly against that
		// table's file column, in the order audio, video, images, thumbnails, album art, and the
		// first hit returns true. A null cursor simply moves on to the next table.
		Uri[] uris = {
			MediaStore.Audio.Media.getContentUri( "external" ),
			MediaStore.Video.Media.getContentUri( "external" ),
			MediaStore.Images.Media.getContentUri( "external" ),
			MediaStore.Images.Thumbnails.getContentUri( "external" ),
			MediaStore.Audio.Albums.getContentUri( "external" ),
		};
		String[] cols = {
			MediaStore.Audio.Media.DATA,
			MediaStore.Video.Media.DATA,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Thumbnails.DATA,
			MediaStore.Audio.AlbumColumns.ALBUM_ART,
		};
		for ( int i = 0; i < uris.length; i++ ) {
			Cursor cursor = mCR.query( uris[i], new String[] { cols[i] }, cols[i] + "=?", new String[] { path }, null );
			if ( cursor != null ) {
				boolean found = cursor.moveToFirst();
				cursor.close();
				if ( found ) {
					return true;
				}
			}
		}
		return false;
	}
}
