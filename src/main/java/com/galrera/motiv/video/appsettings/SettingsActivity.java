/*
 * Builds the recorder settings screen from the camera id and front-camera flag passed in the
 * launching intent. onCreate assembles a RecorderPresenter from camera capabilities, storage,
 * analytics and audio collaborators, and links it both ways with the RecorderView in the layout.
 * It then passes the view each option list with its selected position: video qualities, storage
 * directories, sample rates and bit rates. The storage receiver runs only between onResume and
 * onPause. The presenter's device-observer registration lasts from onCreate to onDestroy.
 */
package com.galrera.motiv.video.appsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import app.base.AppForegroundActivity;
import app.analytics.events.AnalyticsEvents;
import app.analytics.events.AnalyticsReporter;
import app.analytics.events.NoOpAnalyticsEvents;
import app.audio.level.AudioLevelProvider;
import app.usb.audio.AudioDeviceManager;
import app.camera.capabilities.CameraCapabilities;
import app.camera.capabilities.RestrictedCameraCapabilities;
import app.recorder.model.RecorderPresenter;
import app.recorder.model.RecorderCallbacks;
import app.recorder.model.Resolutions;
import app.recorder.view.RecorderView;
import storage.StorageHelper;
import storage.StorageReceiver;

import com.galrera.motiv.video.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppForegroundActivity implements RecorderCallbacks.ConfirmListener {

	/**
	 * Created in onCreate; every later lifecycle callback dereferences it, so none of them may run
	 * before onCreate.
	 */
	public RecorderPresenter presenter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);

		// Without extras these keep their defaults, a null camera id and the front camera off;
		// start() always supplies both.
		String camId = null;
		boolean isFrontCameraEnabled = false;
		if (getIntent().getExtras() != null) {
			camId = getIntent().getExtras().getString("camera_id");
			isFrontCameraEnabled = getIntent().getExtras().getBoolean("is_front_camera_enabled", false);
		}
		// True only for one exact manufacturer and model pair, compared ignoring case; every other
		// device gets the plain capabilities class.
		boolean oreoWorkaroundRequired = (Build.MANUFACTURER.equalsIgnoreCase("Google") && Build.MODEL.equalsIgnoreCase("Pixel XL"));
		
		// Offer a restricted capabilities object on Pixel XL
		CameraCapabilities cameraCapabilities =
			oreoWorkaroundRequired ? new RestrictedCameraCapabilities(this, camId, isFrontCameraEnabled) :
			                         new            CameraCapabilities(this, camId, isFrontCameraEnabled);

		StorageHelper storageHelper = new StorageHelper(this);
		// Analytics count as on when the preference was never stored; otherwise the presenter
		// receives the NoOp implementation of the same interface.
		AnalyticsEvents analytics = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefsSendAnalytics", true) ?
				new AnalyticsReporter(this) : new NoOpAnalyticsEvents();

		StorageReceiver storageReceiver = new StorageReceiver(this);

		presenter = new RecorderPresenter(cameraCapabilities, AudioDeviceManager.INSTANCE, AudioLevelProvider.INSTANCE,
				analytics, storageHelper, storageReceiver);

		// The view and the presenter reference each other: the view sends user events to the
		// presenter, and the presenter drives the view.
		RecorderView view = (RecorderView) findViewById(R.id.settings);
		view.setListener(presenter);

		// Storage broadcasts go to the presenter, but the receiver only starts listening in
		// onResume.
		storageReceiver.listener = presenter;
		presenter.view = view;
		// onStart runs before any of the option lists below have been handed to the view.
		presenter.view.onStart();

		presenter.listener = this;
		// Paired with the removal in onDestroy.
		presenter.deviceManager.observers.add(presenter);
		// Qualities are appended in the order HD, full HD, ultra HD, and positions in this list
		// are the indexes the view reports back.
		presenter.qualities = new ArrayList<>();

		// Collect the supported video qualities for each resolution
		if (((CameraCapabilities) presenter.resolutions).isResolutionSupported(Resolutions.Resolution.HD)) {
			int[] frameRates = ((CameraCapabilities) presenter.resolutions).getHdFrameRates();
			if (frameRates != null) {
				List<RecorderView.VideoQualityData> list =
						presenter.createQualities(Resolutions.Resolution.HD.getResolution(), frameRates);
				if (!list.isEmpty()) {
					presenter.qualities.addAll(list);
				}
			}
		}
		if (((CameraCapabilities) presenter.resolutions).isResolutionSupported(Resolutions.Resolution.FULL_HD)) {
			int[] frameRates = ((CameraCapabilities) presenter.resolutions).getFullHdFrameRates();
			if (frameRates != null) {
				List<RecorderView.VideoQualityData> list =
						presenter.createQualities(Resolutions.Resolution.FULL_HD.getResolution(), frameRates);
				if (!list.isEmpty()) {
					presenter.qualities.addAll(list);
				}
			}
		}
		if (((CameraCapabilities) presenter.resolutions).isResolutionSupported(Resolutions.Resolution.ULTRA_HD)) {
			int[] frameRates = ((CameraCapabilities) presenter.resolutions).getUltraHdFrameRates();
			if (frameRates != null) {
				List<RecorderView.VideoQualityData> list =
						presenter.createQualities(Resolutions.Resolution.ULTRA_HD.getResolution(), frameRates);
				if (!list.isEmpty()) {
					presenter.qualities.addAll(list);
				}
			}
		}

		if (!presenter.qualities.isEmpty()) {
			presenter.view.setVideoQualityData(presenter.qualities);
			// The saved choice is rebuilt as a VideoQualityData, with the stored resolution key as
			// index and the current fps as value, and matched with equals. Example: a stored key
			// of 1080 with 30 fps selects the first entry equal to that pair; with no match,
			// position 0 is used.
			RecorderView.VideoQualityData current = new RecorderView.VideoQualityData();
			CameraCapabilities capabilities = (CameraCapabilities) presenter.resolutions;
			current.index = capabilities.prefs.getInt(capabilities.frontCamera ?
					"current_video_front_resolution_key" : "current_video_resolution_key", 0);
			current.value = ((CameraCapabilities) presenter.resolutions).getVideoFps();
			int qualityIndex = 0;
			for (int idx = 0; idx < presenter.qualities.size(); idx++) {
				if (current.equals(presenter.qualities.get(idx))) {
					qualityIndex = idx;
					break;
				}
			}
			presenter.view.setCurrentVideoQualityIndex(qualityIndex);
			presenter.view.setFrontCameraEnabled(((CameraCapabilities) presenter.resolutions).frontCamera);
		}

		// The saved directory path is compared for exact string equality with each directory's
		// path; if none matches, the first directory is selected.
		presenter.view.setStorageDirectoryList(((StorageHelper) presenter.preferences).getMediaDirs());
		String currentPath = ((StorageHelper) presenter.preferences).getDirectoryPath();
		File[] directories = ((StorageHelper) presenter.preferences).getMediaDirs();
		int directoryIndex = 0;
		for (int idx = 0; idx < directories.length; idx++) {
			if (directories[idx].getPath().equals(currentPath)) {
				directoryIndex = idx;
				break;
			}
		}
		presenter.view.setCurrentDirectoryIndex(directoryIndex);

		// Sample rates and bit rates reach the view only when their lists are non-empty. For bit
		// rates, the raw stored current_audio_format value, default 0, is looked up with
		// presenter.indexOf.
		int[] sampleRates = ((CameraCapabilities) presenter.resolutions).getAudioSampleRates();
		if (sampleRates.length > 0) {
			presenter.view.setSampleRates(sampleRates);
			int sampleRateIndex = presenter.indexOf(sampleRates, ((CameraCapabilities) presenter.resolutions).getAudioQuality());
			presenter.view.setSelectedSampleRateIndex(sampleRateIndex);
		}

		int[] bitRates = ((CameraCapabilities) presenter.resolutions).getAudioBitRates();
		if (bitRates.length > 0) {
			presenter.view.setBitRates(bitRates);
			int bitRateIndex = presenter.indexOf(bitRates,
					((CameraCapabilities) presenter.resolutions).prefs.getInt("current_audio_format", 0));
			presenter.view.setCurrentAudioFormatIndex(bitRateIndex);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Undoes the observer registration made in onCreate.
		presenter.deviceManager.observers.remove(presenter);
	}


	@Override
	public void onPause() {
		// The storage receiver is registered only between onResume and onPause.
		super.onPause();

		((StorageReceiver) presenter.storageReceiver).stop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, including the first one right after onCreate.
		presenter.view.onRecordingFinished();
		((StorageReceiver) presenter.storageReceiver).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This is fired when the up button (back arrow) is pushed
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * The extra keys must stay identical to the ones onCreate reads back.
	 */
	public static void start(Context context, String camId, boolean isFrontCameraEnabled){
		Intent starter = new Intent(context, SettingsActivity.class);
		starter.putExtra("camera_id", camId);
		starter.putExtra("is_front_camera_enabled", isFrontCameraEnabled);

		context.startActivity(starter);
	}

	@Override
	public void onConfirm() {
		setSuppressRestart(true);
	}

	@Override
	public void onCancel() {
		setSuppressRestart(false);
	}

}
