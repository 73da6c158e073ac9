/*
 * Displays the recorder settings as a preference screen with an about section, implementing
 * RecorderView. The presenter pushes option lists and selected positions through the setters,
 * which keep them, together with labels built from them, in static fields. PreferencesFragment
 * reads those statics when its view is created. It writes the user's choices as ints and strings
 * into the app's private preferences file. onStop replaces the fragment with a fresh one so that
 * newer data shows, and a shared-preference listener reports the current settings to analytics on
 * every change.
 */
package com.galrera.motiv.video.appsettings.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.ui.progress.ProgressDialogHelper;
import app.about.fragment.AboutFragment;
import app.camera.capabilities.CameraCapabilities;
import app.recorder.model.RecorderPresenter;
import app.recorder.view.RecorderView;
import storage.StorageHelper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.galrera.motiv.video.R;

import java.io.File;
import java.util.List;

public class AppSettingsView extends LinearLayout implements RecorderView, AboutFragment.AboutListener {


	/**
	 * Set through setListener; prefsListener, setDelay, onContinue and onClose cast it to
	 * RecorderPresenter, so it must be one before any of them runs.
	 */
	public RecorderViewListener listener;

	// Views
	public static Toolbar toolbar;
	public static Context context;
	public Resources resources;
	public static RelativeLayout settingsLayout;
	public PreferencesFragment settingsFragment;
	// Video
	public static List<VideoQualityData> videoResolutions;
	/**
	 * Built by setVideoQualityData with the same length and order as videoResolutions. The index
	 * is a position in both lists and is also updated when the user picks a new quality.
	 */
	public static CharSequence[] videoQualityLabels;
	public static int videoQualityIndex;
	// Audio
	public static int[] sampleRates;
	/**
	 * One label per entry of sampleRates, in the same order; sampleRateIndex is the selected
	 * position.
	 */
	public static CharSequence[] sampleRateLabels;
	public static int sampleRateIndex;
	// Format
	public static CharSequence[] aacLabels;
	/**
	 * aacRates holds the bit rates behind aacLabels position for position, and the chosen position
	 * maps back to the int stored as current_audio_format.
	 */
	public static int[] aacRates;
	public static int aacIndex;
	// Storage
	public static File[] directories;
	/**
	 * One label per entry of directories; storageIndex is the selected position, and the fragment
	 * falls back to 0 when it is out of range.
	 */
	public static CharSequence[] storageLabels;
	public static int storageIndex;
	/**
	 * Decides which pair of preference keys a video quality change is written to: the front-camera
	 * keys when true, the default keys otherwise.
	 */
	public static boolean frontCamera;

	public AppSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Kept statically for applyThemeColors. It must be the hosting activity, because it is
		// cast to AppCompatActivity.
		AppSettingsView.context = context;

		resources = context.getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Field initialisers run before this constructor body, so prefsListener is already set
		// here. Keeping it in a final field matters because SharedPreferences holds registered
		// listeners only weakly.
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	/**
	 * Reports the current settings to analytics whenever a shared preference changes
	 */
	public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> {

		// Report analytics events
		RecorderPresenter presenter = (RecorderPresenter) listener;
		// Every change to any key of the default preferences sends the current audio quality, fps,
		// audio format and analytics flag.
		presenter.analytics.reportSettings(((CameraCapabilities) presenter.resolutions).getAudioQuality(),
				((CameraCapabilities) presenter.resolutions).getVideoFps(),
				((CameraCapabilities) presenter.resolutions).getAudioFormat(),
				sharedPreferences.getBoolean("prefsSendAnalytics", false));

		// Only a change of the analytics key itself also sends an opt-in or opt-out event, chosen
		// by the newly stored value.
		if (key.equals("prefsSendAnalytics")) {
			if (sharedPreferences.getBoolean("prefsSendAnalytics", false)) {
				((RecorderPresenter) listener).analytics.reportAnalyticsOptIn();
			} else {
				((RecorderPresenter) listener).analytics.reportAnalyticsOptOut();
			}
		}
	};

	@Override
	public void onStart() {

		// Inflate the settings layout
		View settingViews = LayoutInflater.from(context).inflate(R.layout.settingview,
				this, false);

		// The inflated layout is attached here, and the lookups below search it. The toolbar
		// becomes the activity's action bar with the up arrow shown.
		this.addView(settingViews);
		settingsLayout = findViewById(R.id.relativeLayoutSettings);
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(resources.getString(R.string.txt_popup_menu_settings_button));

		((AppCompatActivity) context).setSupportActionBar(toolbar);
		if (((AppCompatActivity) context).getSupportActionBar() != null) {
			((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// applyThemeColors reads settingsLayout and toolbar, so it has to follow the two lookups
		// above.
		applyThemeColors();
		showSettingsFragment();
		AboutFragment aboutFragment = new AboutFragment();
		// Both fragment transactions are committed rather than executed immediately, so the
		// fragments are built after this method returns.
		FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setReorderingAllowed(true);
		fragmentTransaction.add(R.id.about_fragment_container_view,
				aboutFragment, null);
		fragmentTransaction.commit();
		// Callbacks from the about fragment arrive in onContinue and onClose.
		aboutFragment.setListener(this);
	}
	/**
	 * Each call creates a new fragment, which rereads the static fields. This is how onStop
	 * refreshes the screen.
	 */
	public final void showSettingsFragment(){
		settingsFragment = new PreferencesFragment();
		// replace removes whatever fragment is in the container, so repeated calls leave a single
		// settings fragment there.
		FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
		// replaces the fragment in the container
		fragmentTransaction.replace(R.id.container,
				settingsFragment, null);
		fragmentTransaction.commit();
	}
	/**
	 * Static nested, so the framework can recreate it without an outer instance; it reaches the
	 * view's data only through AppSettingsView's static fields.
	 */
	public static class PreferencesFragment extends PreferenceFragmentCompat {
		public ListPreference mAudioFormat;
		public ListPreference mAudioQuality;
		public ListPreference mVideoResolution;
		public ListPreference mStoragePath;
		public CheckBoxPreference lightThemePreference;
		public CheckBoxPreference darkThemePreference;
		public CheckBoxPreference sendAnalyticsChkBox;
		public CheckBoxPreference dontSendAnalyticsChkBox;
		public CheckBoxPreference systemThemePreference;
		/**
		 * Editor for the private app preferences file opened in onViewCreated; each change
		 * listener writes through it.
		 */
		public SharedPreferences.Editor mEditor;
		/**
		 * Starts as the light checkbox state when the view was created and is updated by the light
		 * and dark handlers. It decides whether colors are reapplied and is passed to
		 * recreateActivityIfNeeded.
		 */
		public boolean lightThemeSelected;

		/**
		 * Recreates the activity only when the night mode of the current configuration disagrees
		 * with the recorded theme. Example: night mode active while lightThemeSelected is true
		 * triggers recreate; night with false, or an undefined night mode, does nothing.
		 */
		public static void recreateActivityIfNeeded(PreferencesFragment preferencesFragment, boolean lightThemeSelected) {
			int nightModeFlags = preferencesFragment.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			switch (nightModeFlags) {
				case Configuration.UI_MODE_NIGHT_NO:
					// normal theme active while dark theme was selected
					if (!lightThemeSelected && preferencesFragment.getActivity() != null) {
						preferencesFragment.getActivity().recreate();
					}
					break;
				case Configuration.UI_MODE_NIGHT_YES:
					// dark theme active while light theme was selected
					if (lightThemeSelected && preferencesFragment.getActivity() != null) {
						preferencesFragment.getActivity().recreate();
					}
					break;
			}
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			SharedPreferences mSharedPrefs = getActivity().getSharedPreferences("com.galrera.motiv.video", Context.MODE_PRIVATE);
			mEditor = mSharedPrefs.edit();
			lightThemePreference = findPreference("prefsCheckboxLightTheme");
			darkThemePreference = findPreference("prefsCheckboxDarkTheme");
			systemThemePreference = findPreference("prefsCheckboxSystemTheme");
			// Read once after inflation; if the light and dark boxes were both stored as checked,
			// light wins and dark is cleared.
			lightThemeSelected = lightThemePreference.isChecked();
			if (lightThemePreference.isChecked()) {
				darkThemePreference.setChecked(false);
			}
			// The checkbox has already toggled when this runs. A click that checks a theme box
			// clears the others and sets the night mode; a click that unchecks it is reverted by
			// checking it again.
			lightThemePreference.setOnPreferenceClickListener(preference -> {
				if (lightThemePreference.isChecked()) {
					darkThemePreference.setChecked(false);
					if (systemThemePreference != null) {
						systemThemePreference.setChecked(false);
					}

					// night mode off
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
					// Receives the value from before this click; it is updated only further down.
					recreateActivityIfNeeded(PreferencesFragment.this, lightThemeSelected);
				}
				else {
					lightThemePreference.setChecked(true);
				}

				// Colors are reapplied only when the recorded choice switches from dark to light.
				if (!lightThemeSelected) {
					lightThemeSelected = true;
					AppSettingsView.applyThemeColors();
				}
				return true;
			});

			darkThemePreference.setOnPreferenceClickListener(preference -> {
				if (darkThemePreference.isChecked()) {
					lightThemePreference.setChecked(false);
					if (systemThemePreference != null) {
						systemThemePreference.setChecked(false);
					}

					// night mode on
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
					recreateActivityIfNeeded(PreferencesFragment.this, lightThemeSelected);
				}
				else {
					darkThemePreference.setChecked(true);
				}

				if (lightThemeSelected) {
					lightThemeSelected = false;
					AppSettingsView.applyThemeColors();
				}
				return true;
			});

			// Unlike the light and dark handlers, this one leaves lightThemeSelected and the
			// colors untouched.
			systemThemePreference.setOnPreferenceClickListener(preference -> {
				if (systemThemePreference.isChecked()) {
					lightThemePreference.setChecked(false);
					darkThemePreference.setChecked(false);
					// night mode follows the system
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
					recreateActivityIfNeeded(PreferencesFragment.this, lightThemeSelected);
				}
				else {
					systemThemePreference.setChecked(true);
				}
				return true;
			});

			/*
			 * Get the list preference object for storage path
			 */
			mStoragePath =
					findPreference("prefsStoragePath");
			// Entries and entry values are both the labels, so the stored value is a label that
			// the change listener maps back to a position. A stored index past the end selects the
			// first entry. Example: storageIndex 2 with two labels selects position 0.
			mStoragePath.setEntries(storageLabels);
			mStoragePath.setEntryValues(storageLabels);
			if (storageLabels != null && storageLabels.length > 0) {

				if (storageIndex < storageLabels.length) {
					mStoragePath.setValueIndex(storageIndex);
				} else {
					mStoragePath.setValueIndex(0);
				}
			}
			mStoragePath.setSummary(mStoragePath.getEntry());
			/*
			 * Get the list preference object for audio bit rates
			 */
			mAudioFormat =
					findPreference("prefsAudioFormat");
			mAudioFormat.setEntries(aacLabels);
			mAudioFormat.setEntryValues(aacLabels);
			if (aacLabels != null && aacLabels.length > 0) {

				if (aacIndex < aacLabels.length) {
					mAudioFormat.setValueIndex(aacIndex);
				} else {
					mAudioFormat.setValueIndex(0);
				}
			}
			mAudioFormat.setSummary(mAudioFormat.getEntry());
			/*
			 * Get the list preference object for audio sample rates
			 */
			mAudioQuality =
					findPreference("prefsAudioQuality");
			mAudioQuality.setEntries(sampleRateLabels);
			mAudioQuality.setEntryValues(sampleRateLabels);
			if (sampleRateLabels != null && sampleRateLabels.length > 0) {

				if (sampleRateIndex < sampleRateLabels.length) {
					mAudioQuality.setValueIndex(sampleRateIndex);
				} else {
					mAudioQuality.setValueIndex(0);
				}
			}
			mAudioQuality.setSummary(mAudioQuality.getEntry());

			/*
			 * Set the change listeners for audio format, audio quality and storage path
			 */
			mAudioFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// findIndexOfValue turns the chosen label back into its position, which
					// indexes the parallel aacRates array. Example: picking the second label
					// stores aacRates[1] under current_audio_format, and returning true lets the
					// list keep the new value.
					mAudioFormat.setSummary(newValue.toString());

					int i =
							((ListPreference) preference).findIndexOfValue(newValue
									.toString());

					mEditor.putInt(
							"current_audio_format",
							aacRates[i]);
					mEditor.apply();

					return true;
				}
			});
			mAudioQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Same mapping as the format listener, but into sampleRates, stored under
					// current_audio_quality.
					mAudioQuality.setSummary(newValue.toString());

					int i =
							((ListPreference) preference).findIndexOfValue(newValue
									.toString());

					mEditor.putInt(
							"current_audio_quality",
							sampleRates[i]);
					mEditor.apply();

					return true;
				}
			});
			mStoragePath.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					// With a single directory there is nothing to switch to, so nothing is
					// written, yet returning true still lets the list accept the value.
					if (directories.length == 1) {
						return true; // ignore change
					}

					mStoragePath.setSummary(newValue
							.toString());

					int i =
							((ListPreference) preference).findIndexOfValue(newValue
									.toString());

					// Each put is applied separately: first the chosen directory's full path, then
					// a flag marking that a directory was picked.
					mEditor.putString(
							"prefsDirectoryPath",
							directories[i].getPath()).apply();
					mEditor.putBoolean("prefsDirectoryCheck",
							true).apply();

					return true;
				}
			});

			/*
			 * Get the list preference object for video resolution
			 */
			mVideoResolution =
					findPreference("prefsVideoQuality");
			mVideoResolution.setEntries(videoQualityLabels);
			mVideoResolution.setEntryValues(videoQualityLabels);
			if (videoQualityLabels != null && videoQualityLabels.length > 0) {

				if (videoQualityIndex < videoQualityLabels.length) {
					mVideoResolution.setValueIndex(videoQualityIndex);
				} else {
					mVideoResolution.setValueIndex(0);
				}
			}
			mVideoResolution.setSummary(mVideoResolution.getEntry());

			/*
			 * Set the listener for the video resolution list preference
			 * selection
			 */
			mVideoResolution.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					mVideoResolution.setSummary(newValue.toString());

					int i =
							((ListPreference) preference).findIndexOfValue(newValue
									.toString());
					// The static index is updated as well, so a fresh fragment built by onStop
					// shows this choice.
					videoQualityIndex = i;
					// The fps (value) and resolution (index) of the chosen entry go to the
					// front-camera keys or the default keys, and both puts are applied together.
					if (frontCamera == true) {
						mEditor.putInt(
								"current_video_front_fps_key",
								videoResolutions.get(i).value);
						mEditor.putInt(
								"current_video_front_resolution_key",
								videoResolutions.get(i).index);
					} else {
						mEditor.putInt(
								"current_video_fps_key",
								videoResolutions.get(i).value);
						mEditor.putInt(
								"current_video_resolution_key",
								videoResolutions.get(i).index);
					}
					mEditor.apply();

					return true;
				}
			});


			sendAnalyticsChkBox = findPreference("prefsSendAnalytics");

			dontSendAnalyticsChkBox = findPreference("prefsDontSendAnalytics");

			// The send and don't-send pair works like the theme boxes: checking one clears the
			// other, and an uncheck is reverted.
			sendAnalyticsChkBox.setOnPreferenceClickListener(preference -> {

				if (sendAnalyticsChkBox.isChecked()) {
					dontSendAnalyticsChkBox.setChecked(false);
				}
				else {
					sendAnalyticsChkBox.setChecked(true);
				}

				return true;
			});

			dontSendAnalyticsChkBox.setOnPreferenceClickListener(preference -> {

				if (dontSendAnalyticsChkBox.isChecked()) {
					sendAnalyticsChkBox.setChecked(false);
				}
				else {
					dontSendAnalyticsChkBox.setChecked(true);
				}

				return true;
			});



		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// This runs before onViewCreated, so the findPreference lookups there find the
			// inflated preferences.
			setPreferencesFromResource(R.xml.preferences_settings,
					rootKey);
		}

		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			if (getListView() != null) {
				getListView().setNestedScrollingEnabled(false);
			}
		}
	}


	/**
	 * Static so the fragment's theme handlers can call it. It reads the static layout, toolbar and
	 * context, so it works only after onStart has set them.
	 */
	public static void applyThemeColors() {
		settingsLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.color_motiv_app_bg));
		((AppCompatActivity) context).getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.color_status_bar_bg));
		toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.color_tool_bar_bg));
		// The navigation icon can be absent, in which case only the background colors change.
		Drawable upArrow = toolbar.getNavigationIcon();
		if (upArrow != null) {
			upArrow.setTint(ContextCompat.getColor(context, R.color.color_app_branded));
		}
	}

	@Override
	public void setDelay(int delayMillis) {
		// The Handler posts to the calling thread's looper. After delayMillis the dialog is
		// dismissed, the directory list is reloaded through the presenter's view, and onStop
		// builds a fresh settings fragment that shows it.
		ProgressDialogHelper progressDialogHelper = new ProgressDialogHelper(context);
		progressDialogHelper.showProgress();

		// Show the progress dialog for the delay, then reload the storage list and the settings
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialogHelper.dismissProgress();

				RecorderPresenter presenter = (RecorderPresenter) listener;

				presenter.view.setStorageDirectoryList(((StorageHelper) presenter.preferences).getMediaDirs());
				presenter.view.onStop();
			}
		}, delayMillis);

	}

	@Override
	public void onContinue() {
		((RecorderPresenter) listener).listener.onConfirm();
	}

	@Override
	public void onClose() {
		((RecorderPresenter) listener).listener.onCancel();
	}

	@Override
	public void onStop() {

		// Removes the current settings fragment and adds a new one, whose onViewCreated rereads
		// every static field set since the last build.
		FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
		fragmentTransaction.remove(settingsFragment);
		fragmentTransaction.commit();
		showSettingsFragment();
	}


	@Override
	public void onRecordingFinished() {
		// Only reapplies the theme colors.
		applyThemeColors();
	}
	@Override
	public void setSelectedSampleRateIndex(int i) {
		// The setters only store values; nothing on screen changes until a settings fragment is
		// created afterwards.
		sampleRateIndex = i;
	}

	@Override
	public void setSampleRates(int[] rates) {
		sampleRates = rates;
		// One label per rate. 44100 has its own format and strings, because whole-kHz division
		// would drop its fraction. Other rates use integer division by 1000, so 48000 gives "48"
		// and 22050 gives "22".
		sampleRateLabels = new CharSequence[sampleRates.length];

		for (int idx = 0; idx < sampleRateLabels.length; idx++) {
			if (sampleRates[idx] == 44100) {
				String labelFormat = resources.getString(R.string.sample_rate_44k_format);
				sampleRateLabels[idx] =
						String.format(labelFormat, //$NON-NLS-1$
								resources.getString(R.string.txt_sample_rate_44100_no_khz),
								resources.getString(R.string.txt_khz_toolbar_caption));
			}
			else {
				String rate = String.format("%d", sampleRates[idx] / 1000); //$NON-NLS-1$
				String labelFormat = resources.getString(R.string.sample_rate_format);
				sampleRateLabels[idx] =
						String.format(labelFormat, //$NON-NLS-1$
								rate,
								resources.getString(R.string.txt_khz_toolbar_caption));
			}
		}
	}

	@Override
	public void setBitRates(int[] rates) {
		aacRates = rates;
		aacLabels = new CharSequence[aacRates.length];
		// Each rate goes into the format string unchanged, with no unit conversion.
		String labelFormat = resources.getString(R.string.txt_aac_rate_format_name);
		for (int i = 0; i < aacLabels.length; i++) {
			aacLabels[i] = String.format(labelFormat, String.format("%d", rates[i]));
		}

	}



	@Override
	public void setCurrentVideoQualityIndex(int i) {
		videoQualityIndex = i;

	}



	@Override
	public void setVideoQualityData(List<VideoQualityData> list) {

		videoResolutions = list;

		// index is treated as the resolution height: 2160 gets the 4K wording, and any other
		// height is formatted as a number. value, the fps, fills the second slot; for example
		// (1080, 30) formats 1080 and "30".
		videoQualityLabels = new CharSequence[list.size()];
		for (int i = 0; i < videoQualityLabels.length; i++) {
			VideoQualityData qualityData = list.get(i);
			final String quality = String.format("%d", qualityData.value); //$NON-NLS-1$
			if (qualityData.index == 2160) {
				String labelFormat =
						resources.getString(R.string.txt_settings_4k_quality_description_fmt);
				videoQualityLabels[i] =
						String.format(labelFormat,
								resources.getString(R.string.txt_accessibility_video_res_4k),
								quality);
			}
			else {
				String labelFormat = resources.getString(R.string.txt_settings_non_4k_quality_description_fmt);

				videoQualityLabels[i] =
						String.format(labelFormat,
								qualityData.index,
								quality);
			}
		}
	}
	@Override
	public void setCurrentDirectoryIndex(int i) {
		storageIndex = i;

	}

	@Override
	public void setStorageDirectoryList(File[] dirs) {
		directories = dirs;
		// One label per directory in the same order, so the position chosen in the fragment
		// indexes directories directly.
		storageLabels = new CharSequence[directories.length];
		// Convert the directory list to storage labels
		for (int i = 0; i < storageLabels.length; i++) {
			// emulated paths are internal storage, all others are SD cards
			if (directories[i].getPath().contains("emulated")) { //$NON-NLS-1$
				storageLabels[i] = resources.getString(R.string.txt_storage_internal);
			}
			else {
				storageLabels[i] = resources.getString(R.string.txt_storage_sd_card);
			}
		}
	}

	@Override
	public void setCurrentAudioFormatIndex(int index) {
		aacIndex = index;
	}

	@Override
	public void setListener(RecorderViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void setFrontCameraEnabled(boolean isEnabled) {
		frontCamera = isEnabled;

	}

}
