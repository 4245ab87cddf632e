/*
 * Shows every image path from LocalMediaServer as a grid of square thumbnails, three per row, and
 * opens PhotoViewActivity at the tapped index. Thumbnails come from BitmapCache only while the
 * grid is not scrolling. During a touch scroll or fling the cells show a placeholder, and when
 * scrolling stops the visible cells are filled in. The cache is cleared when the activity stops or
 * is destroyed.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.dlna.BitmapCache;
import com.drarano.dsmmedia.dlna.LocalMediaServer;
import com.drarano.dsmmedia.dlna.MediaQueue;
import com.drarano.dsmmedia.util.ExitApplication;

public class PhotoGridView extends Activity implements View.OnClickListener {
	public Handler launchingHandler;
	/**
	 * Grid position n shows path n; the adapter, the scroll listener and the tap handler all index
	 * this array the same way.
	 */
	private String[] mImgaePathList;
	private GridView mPhototGridView;
	private ImageAdapter mImageAdapter;
	/**
	 * True during a touch scroll or fling and false once scrolling stops; getView loads thumbnails
	 * only while it is false.
	 */
	private boolean mBusy = false;
	/**
	 * Both the column count and the divisor for each cell's width.
	 */
	private int IMAGE_MAX = 3 ;

	private ImageButton mBackButton;
    public LocalMediaServer mLocalMediaServer;   
    private DisplayMetrics mMetrics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_grid_view);
		mMetrics = new DisplayMetrics();
		// The screen width read here sizes the cells in getView.
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        mLocalMediaServer = new LocalMediaServer(this);
		mImgaePathList = mLocalMediaServer.getAllImagePath();
		mPhototGridView = (GridView) findViewById(R.id.photoGridView);
		mImageAdapter = new ImageAdapter(this);
		mPhototGridView.setNumColumns(IMAGE_MAX);
		mPhototGridView.setAdapter(mImageAdapter);
		mPhototGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, 
					View view, int position, long id) {
				Bundle b = new Bundle();  
				// The tapped position doubles as the image index given to PhotoViewActivity.
				b.putInt("photoIndex", position); 
				Intent photoViewIntent = new Intent();
				photoViewIntent.setClass(PhotoGridView.this, PhotoViewActivity.class);
				photoViewIntent.putExtras(b);
				startActivity(photoViewIntent);
			}
		});

		mPhototGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            	switch (scrollState) {
            	// When GridView stop scroll, Start loader the images.
            	case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            		mBusy = false;
            		// Child i of the grid shows position first + i. For example, with first = 6,
            		// child 0 is path 6 and child 2 is path 8.
            		int first = view.getFirstVisiblePosition();
                    int count = view.getChildCount();
                    for (int i=0; i<count; i++) {
                        ImageView v = (ImageView)view.getChildAt(i);
                        if (v != null) {          
                        	String path = mImgaePathList[first+i];
                        	Bitmap cachedImage = BitmapCache.getImageBitmap(path, false, true);
                        	// A path with no bitmap from the cache keeps the placeholder image.
                        	if (cachedImage == null) {
                        		v.setImageResource(R.drawable.photos);
                        	} else {
                        		v.setImageBitmap(cachedImage);
                        	}
                        }
                    }
            		break;
            	case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            		// Both scrolling states set mBusy, so cells bound during motion get the
            		// placeholder.
            		mBusy = true;
            		break;
            	case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            		mBusy = true;
            		break;
            	}
            }

            public void onScroll(AbsListView view, int firstVisibleItem,  int visibleItemCount, int totalItemCount) {
            }
        });

		mBackButton = (ImageButton) findViewById(R.id.backButton);
		mBackButton.setOnClickListener(new View.OnClickListener(){  
			public void onClick(View v) {  
				finish();
			}  
		}); 
		setTitle("onCreate");
		ExitApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
	}
	
	@Override
	protected void onStop() { 
		// Thumbnails are released whenever the grid is no longer visible; on return, getView and
		// the idle handler load them again.
		BitmapCache.clear();
		super.onStop(); 
	} 
		  
	@Override
	protected void onDestroy() {   
		ExitApplication.getInstance().removeActivity(this);
		BitmapCache.clear();
		System.gc();
		super.onDestroy();
	}

	public void onClick(View v) {}
	
	// GridView Adapter
	public class ImageAdapter extends BaseAdapter implements View.OnClickListener {
		private Context mContext;
		public ImageAdapter(Context c, MediaQueue list) {
			mContext = c;
		}

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// With no path array the grid has zero cells, so getView never indexes a null array.
			return mImgaePathList == null ? 0 : mImgaePathList.length;
		}

		public Object getItem(int position) {
			return mImgaePathList == null ? null : mImgaePathList[position];
		}

		public String getMediaObject(int position) {
			return mImgaePathList == null ? "" : mImgaePathList[position];
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				System.out.println("--- getView 1");
				// Each cell is a square one third of the screen wide; a 1080 px wide screen gives
				// 360 × 360 px cells.
				int screenWidth = mMetrics.widthPixels;
				int cloum = screenWidth/IMAGE_MAX;
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new GridView.LayoutParams(cloum, cloum));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(2, 2, 2, 2); 
			} else {
				System.out.println("--- getView 2");
				// A recycled cell is reused as is, since every cell is an ImageView of the same
				// size.
				imageView = (ImageView) convertView;
			}
			// While scrolling, only the placeholder is set, and the idle branch of the scroll
			// listener replaces it later.
			if(!mBusy){
				Bitmap cachedImage = BitmapCache.getImageBitmap(mImgaePathList[position], false, true);
				if (cachedImage == null) {
					imageView.setImageResource(R.drawable.photos);
				} else {
					imageView.setImageBitmap(cachedImage);
				}
			} else {
				imageView.setImageResource(R.drawable.photos);
			}
			
			return imageView;
		}

		public void onClick(View v) {
		}
	}
}
