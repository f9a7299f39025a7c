/*
 * Speaks text aloud through Android's TextToSpeech and reacts to the engine's asynchronous
 * start-up. The constructor creates the engine with this object as its init listener. onInit then
 * picks the device locale, falling back to English. If the engine fails to start, onInit disables
 * the activity's speak button and turns listening off. The activity is held weakly and released at
 * the end of the first onInit, so only that first callback can reach the view. speak uses the
 * Lollipop-and-later API when available and the older HashMap-based calls otherwise.
 */
package solutions.trilobite.geologymapslibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.View;

import prefs.LicenseStore;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import app.trail.StringIds;
import app.trail.ViewIds;

import logging.Logger;

public class MessageHelper implements TextToSpeech.OnInitListener {
	private TextToSpeech tts = null;
	private Context context = null;
	private WeakReference<Activity> activity = null;
	private boolean ready = false;
	private LicenseStore.PreferenceEditor prefsEditor = null;
	private LicenseStore prefs = null;

	public MessageHelper(WeakReference<Activity> activity) {
		context = activity.get().getApplicationContext();
		this.activity = activity;
		prefs = new LicenseStore(context,"PREFERENCES_SECRET_PLACEHOLDER");
		prefsEditor = prefs.edit();

		prefsEditor.setAutoCommit(false);
		tts = new TextToSpeech(context,this);
	}

	/**
	 * On Lollipop and later, replaces the engine with a fresh one. onInit runs again for it, but
	 * finds the activity already released, so a failure then only logs.
	 */
	public void reinitialize() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			tts.shutdown();
			tts = new TextToSpeech(context,this);
		}
	}
	
	public void shutdown() {
		tts.shutdown();
	}

	public void speak(String text) {
		if ( null == text ) return;
		// each colon-separated part is spoken with a pause after it
		String[] phrases = text.split(":");
		// For example, "Turn left: then stop" speaks "Turn left" and then "then stop", each
		// followed by 400 ms of silence. The first phrase flushes anything still queued, and later
		// phrases append to the queue.
		for ( int i = 0; i < phrases.length; i++) {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				if ( i == 0) {
					tts.speak(phrases[i].trim(),TextToSpeech.QUEUE_FLUSH, null, context.getString(StringIds.ttsUtteranceId));
				} else {
					tts.speak(phrases[i].trim(),TextToSpeech.QUEUE_ADD, null, context.getString(StringIds.ttsUtteranceId));
				}
				tts.playSilentUtterance(400, TextToSpeech.QUEUE_ADD, context.getString(StringIds.ttsUtteranceId));
			} else {
				HashMap<String, String> ttsParams = new HashMap<String, String>();
				ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
				if (i == 0) {
					tts.speak(phrases[i].trim(), TextToSpeech.QUEUE_FLUSH, ttsParams);
				} else {
					tts.speak(phrases[i].trim(), TextToSpeech.QUEUE_ADD,ttsParams);
				}
				tts.playSilence(400, TextToSpeech.QUEUE_ADD,ttsParams);
			}

		}
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			// setLanguage returns a status code. Missing data or unsupported means the language
			// was not set, so English is tried next.
			int localeSupport = tts.setLanguage(new Locale(Locale.getDefault().getISO3Language(),Locale.getDefault().getISO3Country()));
			if (localeSupport == TextToSpeech.LANG_MISSING_DATA || localeSupport == TextToSpeech.LANG_NOT_SUPPORTED) {
				localeSupport = tts.setLanguage(Locale.ENGLISH);
			}
			if (localeSupport == TextToSpeech.LANG_MISSING_DATA || localeSupport == TextToSpeech.LANG_NOT_SUPPORTED) {
				Logger.error("Problem setting the locale for Text-To-Speech.");
			} else {
				ready = true;
				try {
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
						tts.getDefaultVoice();
					} else {
						tts.setPitch((float) 1.3); // set pitch level
						tts.setSpeechRate((float) 1.2); // set speech speed rate
					}	
				} catch (Exception ex) {
				}
			}
		} else {
			Logger.error("Text-to-speech initialization Failed.");
			// activity is null here once an earlier onInit has released it.
			if ( null != activity ) {
				View v = activity.get().findViewById(ViewIds.speakButton);
				v.setBackgroundColor(Color.parseColor("#D0FF0000"));
				v.setEnabled(false);
				MainActivity.accessor.setListening(false);
			}
		}
		activity = null;  // release the activity
	}
}
