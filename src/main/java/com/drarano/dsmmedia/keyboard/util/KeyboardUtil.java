/*
 * Builds an on-screen keyboard from XML asset files and swaps its key sets into a shared
 * container. The constructor measures the screen and sizes shared layout parameters from it. It
 * then clears the three static row lists and parses one asset into each. Parsing turns each KeyRow
 * into a horizontal row of KeyNormal or KeyImage buttons, while arrow keys and the edit field go
 * into a single navigation row that several lists can hold. The static show methods empty layout
 * and add one list's rows, so the key views are built once and reused on every switch.
 */
package com.drarano.dsmmedia.keyboard.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.keyboard.view.KeyImage;
import com.drarano.dsmmedia.keyboard.view.KeyNormal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KeyboardUtil {

	/** Keyboard xml tag */
	private String KEY = "Key";
	private String KEYROW = "KeyRow";

	/** Keyboard xml attribute values */
	private String CONVERT = "convert";
	private String TEXTVIEW = "textview";
	private String ICONTAG = "iconTag";
	private String ICON = "icon";
	private String CODE = "code";
	private String KEYLABEL = "keyLabel"; // Button text
	private String WEIGHT = "weight";

	/**
	 * Keys are keyMinWidth + 7 wide, and this -7 left margin makes each one start keyMinWidth
	 * after the previous: on a 480-pixel screen the 55-pixel keys start at 0, 48, 96 and so on.
	 */
	private final int MARGINAUTO = -7;

	// Context
	private Activity context;

	private String PACKAGENAME;

	// a-z键盘组
	private static ArrayList<LinearLayout> list_a_z = new ArrayList<LinearLayout>();
	// A-Z键盘组
	private static ArrayList<LinearLayout> list_A_Z = new ArrayList<LinearLayout>();
	/**
	 * The lists are static, so they outlive the instance that fills them; the constructor clears
	 * all three before rebuilding.
	 */
	private static ArrayList<LinearLayout> list_punctuation = new ArrayList<LinearLayout>();
	/**
	 * Set while parsing a textview key, with the last one parsed winning; the key handlers and
	 * removeAllViews use it.
	 */
	public static EditText textView;
	/**
	 * Container that the show methods refill; while it is null they do nothing.
	 */
	public static LinearLayout layout;

	public static int screenWidth;
	private int keyMinWidth;
	private int buttonheight;
	/**
	 * Stays 0 until the navigation row is first added at the end of a KeyRow. Later files then get
	 * that row only through the check at the start of initVKeyboard.
	 */
	private int count = 0;

	LinearLayout.LayoutParams rowLayoutParams;
	LinearLayout navigationLayout;
	LinearLayout.LayoutParams btn_navigationParams;
	LinearLayout.LayoutParams btn_image_navigationParams;
	LinearLayout.LayoutParams textViewLayoutParams;
	LinearLayout.LayoutParams btn_normal_firstParams;
	LinearLayout.LayoutParams btn_normalParams;
	LinearLayout.LayoutParams btn_image_spaceParams;
	LinearLayout.LayoutParams btn_imageParams;
	LinearLayout.LayoutParams btn_12_Params;

	/**
	 * Builds an instance only for its side effects, since the constructor fills the static lists,
	 * screenWidth and textView.
	 */
	public static void init(Activity context) {
		@SuppressWarnings("unused")
		KeyboardUtil keyboard = new KeyboardUtil(context);
	}

	public KeyboardUtil(Activity context) {
		this.context = context;
		PACKAGENAME = context.getPackageName();

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// 清理键盘数组
		list_a_z.clear();
		list_A_Z.clear();
		list_punctuation.clear();

		// Integer arithmetic: a 480x800 screen gives keyMinWidth 48 and buttonheight 800/5*3/5 =
		// 160*3/5 = 96.
		this.keyMinWidth = screenWidth / 10;
		this.buttonheight = dm.heightPixels / 5 * 3 / 5;

		rowLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// One navigation row per instance; the same view can end up in more than one key set's
		// list.
		navigationLayout = new LinearLayout(context);
		btn_navigationParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, buttonheight - 20);
		navigationLayout.setLayoutParams(btn_navigationParams);
		navigationLayout.setOrientation(LinearLayout.HORIZONTAL);

		btn_image_navigationParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btn_image_navigationParams.bottomMargin = MARGINAUTO;
		textViewLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// For first-column keys: no negative left margin, so the row starts flush.
		btn_normal_firstParams = new LinearLayout.LayoutParams(keyMinWidth + 7,
				buttonheight);
		btn_normal_firstParams.bottomMargin = MARGINAUTO;
		btn_normalParams = new LinearLayout.LayoutParams(keyMinWidth + 7,
				buttonheight);
		btn_normalParams.leftMargin = MARGINAUTO;
		btn_normalParams.bottomMargin = MARGINAUTO;

		btn_image_spaceParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, buttonheight);
		btn_image_spaceParams.bottomMargin = MARGINAUTO;
		btn_image_spaceParams.leftMargin = MARGINAUTO;
		btn_imageParams = new LinearLayout.LayoutParams(keyMinWidth + 7,
				buttonheight - 6);
		btn_imageParams.bottomMargin = MARGINAUTO;
		btn_imageParams.topMargin = 3;
		// Used by the 12# and abc keys: 2 pixels narrower and 6 pixels shorter than normal keys.
		btn_12_Params = new LinearLayout.LayoutParams(keyMinWidth + 5,
				buttonheight - 6);
		btn_12_Params.topMargin = -1;

		// 初始化键盘组
		// qwerty_a_z.xml 表示键盘xml文件名
		// list_a_z 表示保存的到的layout的集合
		initVKeyboard("qwerty_a_z.xml", list_a_z);
		// Order matters: navigation keys found in the first file make the later files start with
		// the navigation row.
		initVKeyboard("qwerty_a_z_shift.xml", list_A_Z);
		initVKeyboard("qwerty_punctuation.xml", list_punctuation);
	}

	/**
	 * Reads keys from xml.
	 */
	public void initVKeyboard(String sourceFileName,
			List<LinearLayout> listLinearLayouts) {
		// A key stays in keyNormal or keyImage from its start tag until its end tag adds it to the
		// current row.
		KeyNormal keyNormal = null;
		KeyImage keyImage = null;
		LinearLayout LinearLayout_key_row = null;
		XmlPullParser xmlParser = Xml.newPullParser();

		// If an earlier file filled the navigation row, it becomes this key set's first row.
		if (navigationLayout.getChildCount() > 0) {
			listLinearLayouts.add(navigationLayout);
		}

		InputStream fo = null;
		try {
			// A missing asset or malformed XML is printed and stops parsing, keeping whatever rows
			// were already added.
			fo = context.getResources().getAssets().open(sourceFileName);

			xmlParser.setInput(fo, "utf-8");

			int eventType = xmlParser.getEventType();

			int logicKey;
			float kb_key_weight;
			String keyLabel;
			String width;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xmlParser.getName();
					if (name.equalsIgnoreCase(KEYROW)) {// 每一行的开始

						LinearLayout_key_row = new LinearLayout(context);
						LinearLayout_key_row
								.setLayoutParams(rowLayoutParams);
						LinearLayout_key_row
								.setOrientation(LinearLayout.HORIZONTAL);
						LinearLayout_key_row.setGravity(Gravity.CENTER_HORIZONTAL);
					} else if (name.equalsIgnoreCase(KEY)) {// 一个key的开始

						keyLabel = xmlParser
								.getAttributeValue(null, KEYLABEL);// 获取文字
						String strWeight = xmlParser.getAttributeValue(null,
								WEIGHT);
						// A missing weight counts as 0, so an icon key without width falls through
						// to the default image params.
						if (strWeight == null) {
							strWeight = "0";
						}
						kb_key_weight = Float.parseFloat(strWeight);// 获取宽度
						if (CONVERT.equals(keyLabel)) { // 显示图标
							boolean background = true;
							boolean isNavigation = false;
							keyImage = new KeyImage(context);// 实例化自定义键盘按键
							width = xmlParser.getAttributeValue(null, "width");
							String tag = xmlParser.getAttributeValue(null,
									ICONTAG);

							// With a weight or width, iconTag is required. Left and right also
							// need width as a pixel integer; the params object is shared, so the
							// width read last applies to every arrow.
							if (kb_key_weight > 0 || width != null) {
								if (tag.equalsIgnoreCase("left")
										|| tag.equalsIgnoreCase("right")) {

									btn_image_navigationParams.width = Integer
											.parseInt(width);
									keyImage.setLayoutParams(btn_image_navigationParams);
									background = true;
									isNavigation = true;
								} else if ("space".equalsIgnoreCase(tag)) {

									// The space key is drawn without the key background.
									background = false;

									btn_image_spaceParams.weight = kb_key_weight;
									keyImage.setLayoutParams(btn_image_spaceParams);
								} else {
									btn_imageParams.weight = kb_key_weight;
									keyImage.setLayoutParams(btn_imageParams);
									background = true;
								}
							} else {
								keyImage.setLayoutParams(btn_imageParams);

								background = true;
							}

							// code must be an integer; a missing or non-numeric value throws
							// NumberFormatException, which is not caught here.
							logicKey = Integer.parseInt(xmlParser
									.getAttributeValue(null, CODE));
							keyImage.keyCode = logicKey;
							String src = xmlParser
									.getAttributeValue(null, ICON);
							// icon must name a drawable in the app's package; getIdentifier
							// returns 0 for an unknown name, and getDrawable then throws.
							int id = context.getResources().getIdentifier(src,
									"drawable", PACKAGENAME);
							Drawable draw = context.getResources().getDrawable(
									id);

							keyImage.setImageDrawable(draw);

							if (background) {
								keyImage.setBackgroundResource(R.drawable.keycode_direction);
							}
							// Arrows go straight into the navigation row; clearing keyImage keeps
							// the Key end tag from adding them to the key row too.
							if (isNavigation) {

								navigationLayout.addView(keyImage);
								keyImage = null;
							}
						} else if (TEXTVIEW.equals(keyLabel)) {
							if (Looper.myLooper() == null) {	// the builders' threads have none, the main thread has one
								Looper.prepare();
							}
							// The edit field also goes into the navigation row, and since
							// keyNormal and keyImage stay null the end tag adds nothing.
							textView = new EditText(context);
							textView.setTextColor(Color.BLACK);
							textView.setBackgroundDrawable(null);
							textView.setGravity(Gravity.CENTER_VERTICAL);
							textView.setSingleLine();
							textView.setInputType(EditorInfo.TYPE_NULL);
							textView.setTextSize(17);
							textView.setCursorVisible(true);
							textView.setLongClickable(false);
							textViewLayoutParams.weight = kb_key_weight;
							textView.setLayoutParams(textViewLayoutParams);
							textView.requestFocus();
							// 把光标移到最后
							Editable etext = textView.getText();
							Selection.setSelection(etext, etext.length());

							navigationLayout.addView(textView);

							textView.setInputType(EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

						} else {// 普通按钮
							keyNormal = new KeyNormal(context);
							String first = "zZ@q1Q";
							// Substring test: labels such as "q", "Q", "1" or "@" get the params
							// without the negative left margin.
							boolean isFirstColumn = first.indexOf(keyLabel) != -1;// 是否是第一列
							int dimen = 18;
							// 12# and abc keys get the narrower params, the direction background,
							// white text and size 15; all other labels keep size 18.
							if (keyLabel.equalsIgnoreCase("12#")
									|| keyLabel.equalsIgnoreCase("abc")) {
								keyNormal.setLayoutParams(btn_12_Params);
								keyNormal
										.setBackgroundResource(R.drawable.keycode_direction);
								keyNormal.setTextColor(Color.WHITE);
								dimen = 15;
							} else {
								if (isFirstColumn) {
									keyNormal
											.setLayoutParams(btn_normal_firstParams);
								} else {
									keyNormal
											.setLayoutParams(btn_normalParams);
								}
							}
							keyNormal.setText(keyLabel);
							keyNormal.keyLabel = keyLabel;
							keyNormal.setTextSize(dimen);

							logicKey = Integer.parseInt(xmlParser
									.getAttributeValue(null, CODE));
							keyNormal.keyCode = logicKey;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String tagName = xmlParser.getName();
					if (tagName.equalsIgnoreCase(KEYROW)) {

						// The navigation row is added before the view of the row just closed.
						if (navigationLayout.getChildCount() > 0
								&& count == 0) {

							listLinearLayouts.add(navigationLayout);
							count = 1;
						}

						// Rows holding only arrows or the edit field stay empty and are dropped.
						if (LinearLayout_key_row.getChildCount() > 0) {

							listLinearLayouts.add(LinearLayout_key_row);
						}

						LinearLayout_key_row = null;
					} else if (tagName.equalsIgnoreCase(KEY)) {
						// Keys join the row in document order.
						if (keyNormal != null || keyImage != null) {// 添加keyNormal或keyImage

							if (keyNormal != null) {
								LinearLayout_key_row.addView(keyNormal);
							} else if (keyImage != null) {
								LinearLayout_key_row.addView(keyImage);
							}
							keyNormal = null;
							keyImage = null;
						}
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fo != null) {
				try {
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 显示a_z键盘
	 */
	public static void showKeyboard_a_z() {
		Log.d("test", "showKeyboard_a_z");
		// Rows are added in the order the parser appended them.
		if (layout != null) {
			layout.removeAllViews();
			for (LinearLayout linearLayout : list_a_z) {
				layout.addView(linearLayout);
			}
		}
	}

	/**
	 * 显示A_Z键盘
	 */
	public static void showKeyboard_A_Z() {
		if (layout != null) {
			layout.removeAllViews();
			for (LinearLayout linearLayout : list_A_Z) {
				layout.addView(linearLayout);
			}
		}
	}

	public static void showKeyboard_punctuation() {
		if (layout != null) {
			layout.removeAllViews();
			for (LinearLayout linearLayout : list_punctuation) {
				layout.addView(linearLayout);
			}
		}
	}

	/**
	 * Hides the keyboard and empties the edit field, so textView must be set whenever layout is.
	 */
	public static void removeAllViews() {
		Log.d("test", "removeAllViews");
		if (layout != null) {
			layout.removeAllViews();
			textView.setText(null);
		}
	}

	/**
	 * Unlike removeAllViews, keeps the typed text.
	 */
	public static void clear() {
		Log.d("test", "clear");
		if (layout != null) {
			layout.removeAllViews();
		}
	}
}
