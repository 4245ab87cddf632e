/*
 * Reads a media object's artist and then its title aloud through Android text-to-speech, with 1.5
 * seconds of silence between them. The engine is created only on the first speak call. Until
 * onInit runs, the object waits in mObj and is spoken there, so a request made before the engine
 * is ready still gets spoken.
 */
package com.drarano.dsmmedia.dlna;

import android.speech.tts.TextToSpeech;

import com.drarano.dsmmedia.service.CyberService;

import java.util.Locale;

public class MediaObjectInfo implements TextToSpeech.OnInitListener {

	private TextToSpeech mTTS = null;
	private CyberService mApp = null;
	private boolean mInit = false;
	private MediaObject mObj = null;

	public MediaObjectInfo(CyberService app) {
		mApp = app;
	}

	void init() {
		if (mTTS == null) {
			mTTS = new TextToSpeech(mApp, this);
		}
	}

	public void speak(MediaObject obj) {
		if (obj != null) {
			mObj = obj;
			if (mInit) {
				mTTS.speak(mObj.getArtist(), TextToSpeech.QUEUE_FLUSH, null);
				mTTS.playSilence(1500, TextToSpeech.QUEUE_ADD, null);
				mTTS.speak(mObj.getTitle(), TextToSpeech.QUEUE_ADD, null);
				mObj = null;
			} else {
				// Only the latest waiting object is kept, so a second call before onInit replaces
				// the first.
				init();
			}

		}
	}

	@Override
	public void onInit(int status) {
		mInit = true;
		mTTS.setLanguage(Locale.ENGLISH);
		mTTS.setSpeechRate(.3f);
		if (mObj != null) {
			mTTS.speak(mObj.getArtist(), TextToSpeech.QUEUE_FLUSH, null);
			mTTS.playSilence(1500, TextToSpeech.QUEUE_ADD, null);
			mTTS.speak(mObj.getTitle(), TextToSpeech.QUEUE_ADD, null);
			mObj = null;
		}
	}

	public void release() {
		if (mTTS != null) {
			mTTS.shutdown();
			mTTS = null;
		}
	}

	@Override
	public void finalize() {
		release();
	}
}
