/*
 * Keeps one RadioButton checked among those added, tracking the checked button's Integer tag as
 * the id, which starts at 0.
 */
package com.drarano.dsmmedia.keyboard.view;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class RadioMgr implements CompoundButton.OnCheckedChangeListener {

	private int mId;
	private List<RadioButton> mGroups;

	public RadioMgr() {
		mId = 0;
		mGroups = new ArrayList<RadioButton>();
	}

	public void addRadioButton(RadioButton rdb) {
		Integer tagId = (Integer) rdb.getTag();
		if (tagId == mId) {
			rdb.setChecked(true);
		}
		if (!mGroups.contains(rdb)) {
			mGroups.add(rdb);
			rdb.setOnCheckedChangeListener(this);
		}
	}

	public int getCheckId() {
		return mId;
	}

	@Override
	public void onCheckedChanged(CompoundButton rdb, boolean isCheck) {
		// Unchecking each button calls this listener with false, which is ignored; rdb is then
		// checked again because the loop cleared it too.
		if (isCheck) {
			for (RadioButton button : mGroups) {
				button.setChecked(false);
			}
			rdb.setChecked(isCheck);
			mId = (Integer) rdb.getTag();
		}
	}
}
