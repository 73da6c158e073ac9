/*
 * Builds and runs an About screen: a list of section headers and rows, a flow that checks the
 * connected microphone's firmware and labels the update row, and a hidden test mode for update
 * settings. initView fills `items` from string arrays, and every later add, update or remove finds
 * its row by exact title and then calls refreshList, which hands the same list to the adapter on
 * the UI thread. A version check runs from checkFirmwareVersion to a device-info request, then to
 * onDeviceFirmwareVersion, the server check and setUpdateLabel. Row clicks open guides, policies,
 * a prefilled feedback email or the firmware update progress. setActivity and setListener must be
 * called before initView, because initView refreshes through the activity and casts the listener
 * to NetworkPresenter.
 */
package com.galrera.motiv.video.about.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import app.about.update.AboutAdapter;
import app.about.update.DialogCallback;
import app.about.update.DialogType;
import app.about.update.DismissClickListener;
import app.about.update.FirmwareUpdater;
import app.about.update.LaterClickListener;
import app.about.update.ProceedClickListener;
import app.about.update.ShowProgressTask;
import app.about.update.TestModeClickListener;
import app.about.update.UpdateManager;
import app.about.update.UpdateView;
import app.fwupdate.api.FwUpdateApi;
import app.fwupdate.api.FwUpdateApiImpl;
import app.ui.model.AboutRowData;
import app.ui.network.NetworkPresenter;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;
import app.usb.audio.SelectedDeviceTracker;
import b.t.AppHelpers;
import com.galrera.motiv.video.R;
import com.galrera.motiv.video.appsettings.view.ScrollListView;
import firmware.update.FwUpdater;
import firmware.update.UpdateCallbacks;
import firmware.server.Session;
import firmware.server.TestModeTimedInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AboutView extends LinearLayout implements UpdateView, AdapterView.OnItemClickListener, AboutAdapter.AboutListener, FwUpdateApi.Listener, FirmwareUpdater.UpdaterListener {

	/**
	 * Reads `items` itself, not a copy: refreshList assigns the same list object to
	 * `adapter.rows`.
	 */
	public AboutAdapter		    adapter;

	/**
	 * Subtitles for the version section, matched to its rows by position only.
	 */
	public String[]			    subtitles;

	public Resources 			    resources;

	/**
	 * Row titles loaded in initView. Each set and remove method finds its row by exact equality
	 * with one of these strings, so they act as row keys.
	 */
	public String			        manufacturer;
	public String			        serialNumber;
	public String			        modelNumber;
	public String			        packageVersion;
	public String			        firmwareVersion;
	public String			        dspVersion;
	/**
	 * Last version the device reported. It goes into the feedback email and decides the update row
	 * position in setUpdateLabel.
	 */
	public String			        deviceFirmwareVersion;
	/**
	 * Holds the update row's title from setUpdateLabel (the check or update label), not a version
	 * number.
	 */
	public String			        latestFirmwareVersion;

	/**
	 * Upper-cased once in initView, so addAccessoryHeader's second toUpperCase leaves the title
	 * equal to this key.
	 */
	public String		        	accessoryHeader;

	public List<AboutRowData> 	    items;

	public AppCompatActivity               activity;

	public UpdateView.UpdateViewListener        listener;

	/**
	 * Created on the thread that constructs the view, so setUpdateLabel's posts run on that
	 * thread's looper.
	 */
	public Handler 		    handler = new Handler();

	public String[]			    titles;

	public String                          updateFirmwareText;
	public String                          checkForFirmwareUpdateText;

	/**
	 * Replaced on every registerFirmwareReceiver call; unregisterFirmwareReceiver only releases
	 * the latest one.
	 */
	public FirmwareUpdateReceiver          firmwareReceiver;

    public FirmwareUpdater                     controller;
    public FwUpdateApi                         presenter;
    public Context                             context;

	/**
	 * Wires the firmware controller to the shared UpdateManager singleton so it can pass on test
	 * mode settings and send results to the controller's callback.
	 */
	public AboutView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
        presenter = new FwUpdateApiImpl(context, this);
        this.controller = new FirmwareUpdater(context, this);
        // The connection is copied only when the controller already has a session; otherwise it
        // stays unset and the update row click skips creating an updater.
        Session session = controller.session;
        if (session != null) {
            controller.connection = session.getConnection();
        }
        controller.updateManager = UpdateManager.getInstance();
        UpdateManager manager = controller.updateManager;
        if (manager != null) {
            manager.setContext(controller.context);
            // the current server and session, so that test mode applies to this screen's checks
            controller.updateManager.config = controller.firmware;
            controller.updateManager.updateSource = controller.session;
            controller.updateManager.setCallback(controller.updateCallback);
            // restore test mode if it was left enabled
            if (controller.updateManager.isPending()) {
                // Re-marks the manager pending and reapplies its stored period, retry period and
                // server, so checks from this screen use the test settings again.
                controller.updateManager.setPending(true);
                UpdateManager current = controller.updateManager;
                current.applyUpdateSettings(current.selectedPeriod, current.selectedRetryPeriod, current.selectedServer);
            }
        }
	}

    /**
     * Calls only the superclass; context, presenter and controller stay null with this
     * constructor.
     */
    public AboutView(Context context) {
        super(context);
    }

	@Override
	public void initView() {
		// Inflate the layout and add it to the view
		LayoutInflater inflate = LayoutInflater.from(context);
		// Inflated with attachToRoot false and then added, so the layout becomes exactly one child
		// of this LinearLayout.
		View inflatedLayout = inflate.inflate(R.layout.fragment_about, this, false);
		addView(inflatedLayout);
		resources = context.getResources();
		titles = resources.getStringArray(R.array.ary_about_titles);
		subtitles = resources.getStringArray(R.array.ary_about_subtitle);
		// load list from xml
		ScrollListView listView = findViewById(R.id.list_about);
		listView.setOnItemClickListener(this);
		// set up titles
		items = new ArrayList<>();
		// create the adapter
		adapter = new AboutAdapter(context);
		adapter.listener = this;
		listView.setAdapter(adapter);
		// cache results
		dspVersion = resources.getString(R.string.txt_about_dsp_version);
		firmwareVersion = resources.getString(R.string.txt_about_firmware_version);
		serialNumber = resources.getString(R.string.txt_about_asseccory_serial_number);
		packageVersion = resources.getString(R.string.txt_about_package_version);
		manufacturer = resources.getString(R.string.txt_about_asseccory_manufacturer);
		modelNumber = resources.getString(R.string.txt_about_asseccory_model_number);
		accessoryHeader = resources.getString(R.string.txt_about_asseccory_header).toUpperCase();
		updateFirmwareText = context.getString(
			R.string.txt_about_update_firmware);
		checkForFirmwareUpdateText	= context.getString(
			R.string.txt_about_check_for_firmware_update);

		// add title and sub items
		items = new ArrayList<>();
		// Positions are 1-based through i+1. Position 2 adds no rows; positions 1, 3, 4 and 5 each
		// add an upper-cased header followed by their own sub-rows.
		for (int i = 0; i < titles.length; i++) {
			switch(i+1){
				// skip accessory header
			case 2:
				continue;
			}
			// add the title
			AboutRowData data = new AboutRowData();
			data.title = titles[i].toUpperCase();
			data.isHeader = true;
			items.add(data);
			// set up titles
			String[] subtitle = null;
			switch (i+1) {
			case 1: // VERSION SECTION
				subtitle = getResources().getStringArray(R.array.ary_info_about_version_sub_str);
				String remDspVersion = getResources().getString(R.string.txt_about_dsp_version);
				// Drops every entry equal to the DSP version label, so that row appears only when
				// setDspVersion inserts it.
				List<String> list = new ArrayList<>(Arrays.asList(subtitle));
				for(int j = 0; j < list.size(); j++){
					if(list.get(j).equals(remDspVersion)){
						list.remove(j);
					}
				}
				subtitle = list.toArray(new String[0]);
				break;
			case 3: // HELP SECTION
				subtitle = getResources().getStringArray(R.array.ary_info_about_help_sub_str);
				break;
			case 4: // SEND FEEDBACK
				subtitle = getResources().getStringArray(R.array.ary_info_about_feedback_sub_str);
				break;
			case 5: // PRIVACY SECTION
				subtitle = getResources().getStringArray(R.array.about_privacy_subtitle);
				break;
			}
			// Only version-section rows get a subtitle, taken by position j. If `subtitles` has 3
			// entries, a fourth row (j = 3) keeps a null subtitle.
			for (int j = 0; j < subtitle.length; j++) {
				data = new AboutRowData();
				data.title = subtitle[j];
				if (subtitles.length > j) {
					switch (i+1) {
					case 1: // VERSION SECTION
						data.subtitle = subtitles[j];
						break;
					}
				}
				data.isHeader = false;
				items.add(data);
			}
		}
		// Publishes the built list, shows the test mode state the constructor restored, then
		// starts the version check.
		refreshList();
        adapter.testMode = controller.updateManager.isPending();
		adapter.notifyDataSetChanged();
        checkFirmwareVersion();
        ((NetworkPresenter) listener).refresh();
    }

    @Override
    public void onUpdateFinished() {
        // the microphone is asked again, so the rows show the versions it now reports
        loadDeviceInfo();
    }

	@Override
	public void loadDeviceInfo() {
		// Unlike checkFirmwareVersion, this leaves awaitingVersion unset, so the reply only
		// refreshes deviceFirmwareVersion and starts no server check.
		controller.requestDeviceInfo();
	}

	@Override
	public void checkFirmwareVersion() {
		// Both flags are set before the request so that onDeviceFirmwareVersion runs the update
		// check when the reply arrives.
		controller.awaitingVersion = true;
		controller.checkRequested = true;
		FwUpdater updater = controller.updater;
		// A running updater is stopped and dropped so the reply creates a fresh one. A paused
		// updater is kept so the reply can resume it.
		if (updater != null && !updater.isPaused()) {
			controller.updater.onStopped();
			controller.updater = null;
		}
		controller.requestDeviceInfo();
	}

	@Override
	public void setActivity(AppCompatActivity activity) {
		this.activity = activity;
	}

	public AppCompatActivity getActivity() {
		return activity;
	}

	@Override
	public void setListener(UpdateView.UpdateViewListener listener) {
		this.listener = listener;
	}



	/**
	 * Each remove method removes the first row whose title matches exactly. Nothing happens
	 * when no row matches.
	 */
	@Override
	public void removeLatestFirmwareVersionRow() {
		int index = indexOfItem(latestFirmwareVersion);
		removeItem(index);
	}


	@Override
	public void removeDspVersionRow() {
		removeItem(indexOfItem(dspVersion));
	}

	@Override
	public void removeFirmwareVersionRow() {
		removeItem(indexOfItem(firmwareVersion));
	}

	@Override
	public void removeSerialNumberRow() {
		removeItem(indexOfItem(serialNumber));
	}

	@Override
	public void removeAccessoryHeaderRow() {
		removeItem(indexOfItem(accessoryHeader));
	}

	@Override
	public void removeModelNumberRow() {
		removeItem(indexOfItem(modelNumber));
	}

	@Override
	public void removeManufacturerRow() {
		removeItem(indexOfItem(manufacturer));
	}

	@Override
	public void removePackageVersionRow() {
		removeItem(indexOfItem(packageVersion));
	}

	@Override
	public void setDspVersion(int index, String version) {
		// The set methods below share addOrUpdateItem, so each inserts its row at `index` or only
		// updates the subtitle when that position already holds the row.
		addOrUpdateItem(index, dspVersion, version);
	}

	@Override
	public void setFirmwareVersion(int index, String version) {
		addOrUpdateItem(index, firmwareVersion, version);
	}

	@Override
	public void addAccessoryHeader(int index) {
		// Adds the header only when the row at `index` is not already it; refreshList runs in both
		// cases. `index` must be inside the list because isItemAt reads it.
		if (!isItemAt(index, accessoryHeader)) {
			AboutRowData data = new AboutRowData();
			data.title = accessoryHeader.toUpperCase();
			data.isHeader = true;
			items.add(index, data);
		}
		refreshList();
	}

	@Override
	public void setSerialNumber(int index, String version) {
		addOrUpdateItem(index, serialNumber, version);
	}

	@Override
	public void setManufacturer(int index, String version) {
        addOrUpdateItem(index, manufacturer, version);
	}

	@Override
	public void setModelNumber(int index, String version) {
        addOrUpdateItem(index, modelNumber, version);
	}

	@Override
	public void setPackageVersion(int index, String version) {
        addOrUpdateItem(index, packageVersion, version);
	}

	/**
	 * Attempt to enter test mode: clicks that come within two seconds of the
	 * previous one are counted and the tenth opens the test mode dialog.
	 */
	@Override
	public void onVersionClick() {
		// Taps are counted only while test mode is not pending. A tap counts when it is the first
		// ever (lastClickTime 0) or comes at most 2000 ms after the last one; a slower tap leaves
		// clickCount unchanged and only moves lastClickTime.
		UpdateManager manager = controller.updateManager;
		if (!manager.pending) {
			long currentTimeMillis = System.currentTimeMillis();
			long elapsed = currentTimeMillis - manager.lastClickTime;
			if (manager.lastClickTime.longValue() == 0L || elapsed <= 2000L) {
				manager.clickCount++;
				// Example: ten taps 500 ms apart bring clickCount to 10 on the tenth and open the
				// dialog. More taps then return here without building a second dialog.
				if (manager.clickCount >= 10) {
					if (manager.dialog == null) {
						Resources res = manager.context.getResources();
						String[] texts = {res.getString(R.string.txt_test_mode_enter_title), null,
								res.getString(R.string.txt_ok_button),
								res.getString(R.string.txt_cancel_button)};
						Context dialogContext = manager.context;
						// Preset values for the normal and retry periods in the entry dialog.
						String normalPeriod = Long.toString(60L);
						String retryPeriod = Long.toString(5L);
						DialogCallback callback = manager.dialogListener;
						DialogType type = DialogType.APPLY;
						AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
						View view = LayoutInflater.from(dialogContext).inflate(R.layout.test_mode_dialog, null);
						builder.setView(view);
						builder.setCancelable(false);
						AlertDialog dialog = builder.create();
						TextView titleView = view.findViewById(R.id.textTitle);
						TextView messageView = view.findViewById(R.id.textMessage);
						EditText normalPeriodText = view.findViewById(R.id.editTextNormalPeriod);
						EditText retryPeriodText = view.findViewById(R.id.editTextRetryPeriod);
						EditText serverUrlText = view.findViewById(R.id.editTextServerUrl);
						Button positiveButton = view.findViewById(R.id.buttonPositive);
						Button negativeButton = view.findViewById(R.id.buttonNegative);
						titleView.setText(texts[0]);
						messageView.setText(texts[1]);
						positiveButton.setText(texts[2]);
						negativeButton.setText(texts[3]);
						normalPeriodText.setText(normalPeriod);
						retryPeriodText.setText(retryPeriod);
						serverUrlText.setText("https://updates.example/feed/Updates.xml<userID><password>");
						positiveButton.setOnClickListener(new TestModeClickListener(normalPeriodText, retryPeriodText,
								serverUrlText, dialogContext, dialog, callback, type));
						negativeButton.setOnClickListener(new DismissClickListener(dialog, callback));
						dialog.show();
						// While dialog is set, later clicks do not build another dialog.
						manager.dialog = dialog;
					}
					// Returns before lastClickTime is updated, so a tap that reaches the threshold
					// leaves the stored time unchanged.
					return;
				}
			}
			manager.lastClickTime = currentTimeMillis;
		}
	}

	/**
	 * Offer to leave test mode, showing the current test mode settings.
	 */
	@Override
	public void onTestModeClick() {
		// Uses the manager's update source to fill the exit dialog. With no source it shows an
		// OK-only error dialog instead.
		UpdateManager manager = controller.updateManager;
		Resources res = manager.context.getResources();
		String[] texts = {res.getString(R.string.txt_test_mode_exit_title), null,
				res.getString(R.string.txt_ok_button), res.getString(R.string.txt_cancel_button)};
		Session info = manager.updateSource;
		if (info != null) {
			TestModeTimedInfo timedInfo = (TestModeTimedInfo) info;
			// Integer division shows whole minutes, so 90000 ms is shown as 1.
			long normalMinutes = timedInfo.normalPeriodMillis / 60000L;
			long retryMinutes = timedInfo.retryPeriodMillis / 60000L;
			String serverUrl = manager.config.url;
			Context dialogContext = manager.context;
			String normalPeriod = Long.toString(normalMinutes);
			String retryPeriod = Long.toString(retryMinutes);
			DialogCallback exitCallback = manager.updateListener;
			DialogType type = DialogType.APPLY;
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			View view = LayoutInflater.from(dialogContext).inflate(R.layout.exit_test_mode_dialog, null);
			builder.setView(view);
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			TextView titleView = view.findViewById(R.id.textTitle);
			TextView messageView = view.findViewById(R.id.textMessage);
			TextView normalPeriodView = view.findViewById(R.id.normalPeriod);
			TextView retryPeriodView = view.findViewById(R.id.retryPeriod);
			TextView serverUrlView = view.findViewById(R.id.serverUrl);
			Button positiveButton = view.findViewById(R.id.buttonPositive);
			Button negativeButton = view.findViewById(R.id.buttonNegative);
			titleView.setText(texts[0]);
			messageView.setText(texts[1]);
			positiveButton.setText(texts[2]);
			negativeButton.setText(texts[3]);
			normalPeriodView.setText(normalPeriod);
			retryPeriodView.setText(retryPeriod);
			serverUrlView.setText(serverUrl);
			// OK and Cancel both report to the manager's updateListener, through
			// ProceedClickListener and LaterClickListener.
			positiveButton.setOnClickListener(new ProceedClickListener(dialog, exitCallback, type));
			negativeButton.setOnClickListener(new LaterClickListener(dialog, exitCallback));
			dialog.show();
		} else {
			String[] errorTexts = {res.getString(R.string.txt_test_mode_can_not_exit_title),
					res.getString(R.string.txt_test_mode_can_not_get_info_message),
					res.getString(R.string.txt_ok_button)};
			AppHelpers.showMessageDialog(manager.context, errorTexts, manager.buttonListener, DialogType.NO_OP);
		}
	}

	/**
	 * Add or update an about item
	 */
	public final void addOrUpdateItem(int index, String title, String version) {
		// A position past the end of the list appends the row.
		index = Math.min(index, items.size());
		// An index past the end is first clamped to the size. Example: 5 rows with index 7 gives
		// 5, and the row is appended. The size check runs before isItemAt so that get(5) is never
		// read. If the row at `index` already has this title, nothing is inserted.
		if (index == items.size() || !isItemAt(index, title)) {
			AboutRowData data = new AboutRowData();
			data.title = title;
			data.subtitle = version;
			data.isHeader = false;
			items.add(index, data);
		}
		refreshList();
		// After the insert or match, the row at `index` has this title, so its subtitle is set to
		// `version` and the list is published again.
		if (isItemAt(index, title)) {
			items.get(index).subtitle = version;
			refreshList();
		}
	}

	/**
	 * Determine if an item is at the specified index with the title
	 */
	public final boolean isItemAt(int index, String title) {
		// `index` must be from 0 to size - 1; List.get throws outside that range.
		return items.get(index).title.equals(title);
	}

	/**
	 * Remove an about item.
	 */
	public final void removeItem(int index) {
		// -1 is indexOfItem's result when nothing matched; in that case the list is not published
		// again.
		boolean remove = false;
		if (index != -1) {
			items.remove(index);
			remove = true;
		}
		if (remove) {
			refreshList();
		}
	}

	/**
	 * Reload the about list on the UI thread
	 */
	public final void refreshList() {
		// Every change reaches the adapter through here, so list mutations from any thread are
		// published on the UI thread. Requires setActivity to have been called.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.rows = items;
				adapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * Get index of item with the given title, or -1
	 */
	public final int indexOfItem(String title) {
		boolean isEqual = false;
		for (int i = 0; i < items.size(); i++) {
			isEqual = items.get(i).title.equals(title);
			if (isEqual) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sends an email.
	 *
	 * @param message
	 * 			The message to send via email.
	 * @param subject
	 * 			The subject line for the email.
	 */
	public final void sendFeedbackEmail(String message, String subject) {

		//--Get the microphone name and firmware for the email body
		String deviceName = ((DefaultAudioDevice) ((NetworkPresenter) listener).audioDeviceManager.activeDevice).name;
		String selectedName = SelectedDeviceTracker.getInstance().selectedName;
		String micName = selectedName != null ? selectedName : deviceName;
		String firmware = deviceFirmwareVersion;
		String micFirmware = firmware == null ? "" : firmware;

		Resources res = context.getResources();
		String versionLabel = res.getString(R.string.txt_about_version_section);
		//--Append selected Country and Language
		String country = res.getString(R.string.txt_feedback_country_label);
		String language = res.getString(R.string.txt_feedback_language_label);

		// Seven line breaks separate the user's text from the diagnostic block: app version,
		// microphone, firmware, OS release, device maker and model, and the default locale's
		// country and language names.
		String messageResult = message +
				"\n\n\n\n\n\n\n" +
				versionLabel + ": 1.6.1.8\n" + res.getString(R.string.txt_microphone) + ": " +
				micName +
				"\nMicrophone Firmware: " +
				micFirmware +
				"\nAndroid Version: " + Build.VERSION.RELEASE +
				"\nAndroid Device: " + Build.MANUFACTURER + " " + Build.MODEL +
				"\n" +  country + ": " + Locale.getDefault().getDisplayCountry() +
				"\n" + language + ": " + Locale.getDefault().getDisplayLanguage();

		// ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle mail. The
		// recipient, subject and body travel as extras.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, messageResult);

		// With no mail app installed, the failure is only logged and no message appears on screen.
		try {
			context.startActivity(emailIntent);
		}catch (ActivityNotFoundException exception){
			Log.i("AboutView", "displayEmailView(): No Activity found to handle Intent: " + exception.toString());
		}
	}

	/**
	 * Handles a click on an about row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Titles are compared case-insensitively, and the first matching branch wins. A title that
		// matches no label does nothing.
		final String title = adapter.rows.get(position).title;
		// open user guide
		if(title.equalsIgnoreCase(getResources().getString(
				R.string.txt_about_app_user_guide))) {
            NetworkPresenter presenter = (NetworkPresenter) this.listener;
			presenter.listener.onUserGuide();
			presenter.analytics.reportVideoAppGuideShown();

			//--Forums
		} else if(title.equalsIgnoreCase(getResources().getString(
				R.string.txt_forum_label))) {
			Intent browser = new Intent(Intent.ACTION_VIEW,
					Uri.parse(resources.getString(R.string.txt_forum_web_link)));
			context.startActivity(browser);

			//--Report a Problem
		} else if(title.equalsIgnoreCase(resources.getString(
				R.string.txt_about_report_problem))) {

			String message = resources.getString(R.string.txt_feedback_problem_prompt);
			final String os =  resources.getString(R.string.android_os);
			final String app = resources.getString(R.string.app_name);

			// The fixed app version string fills the placeholder in the subject format, and the
			// subject is prefixed with the OS and app names.
			String subject = String.format(
				resources.getString(R.string.txt_feedback_problem_subject),
				"1.6.1.8");

			sendFeedbackEmail(message,os + " " + app + " " + subject);

			//--Send Feedback
		} else if(title.equalsIgnoreCase(resources.getString(
				R.string.txt_about_send_feedback))) {

			String message = resources.getString(R.string.txt_feedback_suggestion_prompt);
			final String about = resources.getString(R.string.txt_about_general_feedback);
			final String addon = resources.getString(R.string.txt_settings_video_section_heading);

			String subject = String.format(
            		resources.getString(R.string.txt_general_feedback_subject),
            		about,
            		addon,
					"1.6.1.8");
			sendFeedbackEmail(message, subject);

		} else if (title.equalsIgnoreCase(resources.getString(R.string.txt_about_mv88_tutorial))) {
            ((NetworkPresenter) listener).listener.onNothing();
		} else if (title.equalsIgnoreCase(resources.getString(R.string.txt_about_mv88_user_guide))) {
            NetworkPresenter presenter = (NetworkPresenter) this.listener;
			presenter.listener.onUserGuide();
			presenter.analytics.reportVideoAppGuideShown();

		}else if(title.equalsIgnoreCase(
				getResources().getString(R.string.txt_feedback_disclaimer_title))){
            NetworkPresenter presenter = (NetworkPresenter) listener;
            presenter.listener.onUnsolicitedPolicy();
            presenter.analytics.reportShowLegal();

		}else if(title.equalsIgnoreCase(resources.getString(R.string.txt_privacy_policy))){
            NetworkPresenter presenter = (NetworkPresenter) listener;
            presenter.listener.onPrivacyPolicy();
            presenter.analytics.reportPrivacyPolicyShown();

		}else if(title.equalsIgnoreCase(resources.getString(R.string.txt_end_user_license_agreement))){
            NetworkPresenter presenter = (NetworkPresenter) listener;
            presenter.listener.onLegal();
            presenter.analytics.reportEulaShown();

		}else if(title.equalsIgnoreCase(resources.getString(R.string.txt_motiv_device_user_guides_label))){
            NetworkPresenter presenter = (NetworkPresenter) listener;
            presenter.listener.onPlusUserGuides();
            presenter.analytics.reportAboutUserGuides();

		}else if (title.equalsIgnoreCase(updateFirmwareText)
				|| title.equalsIgnoreCase(checkForFirmwareUpdateText)) {
			// Without a connection, no updater is created here, so the click does nothing unless
			// an updater already exists. An existing updater is reused, and the device name is
			// refreshed every time.
			if (controller.connection != null) {
				DefaultAudioDevice device = (DefaultAudioDevice) AudioDeviceManager.INSTANCE.activeDevice;
				controller.deviceName = device.name;
				if (controller.updater == null) {
					controller.updater = AppHelpers.fwUpdaterFor(controller.context, device.vendorId,
							device.productId);
					FwUpdater updater = controller.updater;
					Session session = controller.session;
					updater.setServerConfig(session.getConnection());
				}
			}
			// The progress task is posted rather than run inline, so it starts after this click
			// callback returns.
			if (controller.updater != null) {
				new Handler().post(new ShowProgressTask(controller));
			}

		}
	}

    @Override
	public void onDeviceFirmwareVersion(String version) {
		// Stored on every reply. The rest runs only for the first reply after
		// checkFirmwareVersion, because awaitingVersion is cleared right away.
		deviceFirmwareVersion = version;
		if (controller.awaitingVersion) {
			controller.deviceFirmwareVersion = version;
			controller.awaitingVersion = false;
			// the microphone is back after the cooldown of a two-phase update, which goes on
			if (controller.updater != null && controller.updater.isPaused()) {
				controller.updater.state.onResume();
				return;
			}
			// Builds an updater for the active device's vendor and product IDs and points it at
			// the session's server connection.
			if (controller.updater == null) {
				AudioDevice device = AudioDeviceManager.INSTANCE.activeDevice;
				Context updaterContext = controller.context;
				DefaultAudioDevice defaultDevice = (DefaultAudioDevice) device;
				controller.updater = AppHelpers.fwUpdaterFor(updaterContext, defaultDevice.vendorId,
						defaultDevice.productId);
				FwUpdater updater = controller.updater;
				Session session = controller.session;
				updater.setServerConfig(session.getConnection());
			}
			// Asks the server about updates for this version; the results go to the controller's
			// statusCallback.
			FwUpdater updater = controller.updater;
			if (updater != null) {
				UpdateCallbacks.StatusCallback callbacks = controller.statusCallback;
				updater.checkServerUpdate(version, callbacks);
			}
			// show "update" when a newer package exists, otherwise the default row title
			controller.availableUpdate = null;
			controller.firmwareItemTitle = controller.checkLabel;
			FwUpdater current = controller.updater;
			if (current != null) {
				// A locally known package for this version makes the row read the update label;
				// otherwise it keeps the check label.
				controller.availableUpdate = current.findFwPackage(version);
				if (controller.availableUpdate != null) {
					controller.firmwareItemTitle = controller.updateLabel;
				}
			}
			controller.updaterListener.setUpdateLabel(controller.firmwareItemTitle);
		}
    }

	@Override
	public void setUpdateLabel(String title) {
		// Set before posting, so removeLatestFirmwareVersionRow finds the new title even before
		// the row is inserted.
		latestFirmwareVersion = title;
		// The insert runs later on the handler's thread. If the list is shorter than the chosen
		// position, addOrUpdateItem appends the row.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// the row sits lower when the device firmware version contains '*'
				int index = AboutView.this.deviceFirmwareVersion.contains("*") ? 9 : 7;
				// The row title is stored in latestFirmwareVersion, so
				// removeLatestFirmwareVersionRow can find and remove this row later.
				AboutView.this.addOrUpdateItem(index, title, "");
			}
		});
	}

	@Override
	public void onStop() {
		// Disconnects and drops the updater; the next check or update click creates a new one.
		FwUpdater updater = controller.updater;
		if (updater != null) {
			updater.onDisconnected();
			controller.updater = null;
		}
	}

	@Override
	public void onDestroy() {
		// Only the controller's dialogs are closed here; dismissDialog handles the presenter's
		// dialog.
		controller.dismissDialogs();
	}

    @Override
    public void onUpdateStarted() {
        // The device restarts with its new firmware, so the screen keeps it from being reopened.
        NetworkPresenter presenter = (NetworkPresenter) listener;
        presenter.listener.onContinue();
    }

    @Override
    public void onUpdateMessage(String message, String title) {
        // Shows an OK-only dialog whose button uses the controller's no-op listener.
        String[] texts = {title, message, context.getString(R.string.txt_ok_button)};
        AppHelpers.showMessageDialog(context, texts, controller.noOpListener, DialogType.NO_OP);
    }

    @Override
    public void onUpdateChoice(String deviceName, String choice, String version) {
        ((NetworkPresenter) listener).analytics.reportFirmwareUpdateShown(deviceName, choice, version);
    }

    @Override
    public void onInstallPrompt(String result, String title, String deviceName, String version) {
        ((NetworkPresenter) listener).analytics.reportFirmwareUpdateCompleted(result, title, deviceName, version);
    }

	/**
	 * Updates the adapter directly, so it must be called on the UI thread; setUpdateEnabled posts
	 * the same change for other threads.
	 */
	public void setTestMode(final boolean inTestMode) {
		adapter.testMode = inTestMode;
		adapter.notifyDataSetChanged();
	}

    /**
     * Register a broadcast listener for the firmware update service
     */
    @Override
    public void registerFirmwareReceiver() {
        // Each call makes a new receiver; calling this twice without unregistering leaves the
        // first one registered.
        firmwareReceiver = new FirmwareUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.FW_UPDATE_AVAILABLE");
        // Registered as not exported, so broadcasts sent by other apps do not reach it.
        context.registerReceiver(firmwareReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Remove a broadcast listener for the firmware update service
     */
    @Override
    public void unregisterFirmwareReceiver() {
        // Must follow registerFirmwareReceiver; Android throws IllegalArgumentException for a
        // receiver that is not registered.
        context.unregisterReceiver(firmwareReceiver);
    }

    /**
     * Determine if test mode should be active. If it is active an option to exit it will
     * be provided
     */
    @Override
    public void setUpdateEnabled(boolean enabled) {
        // Posts to the UI thread, so it can be called from update callbacks running on other
        // threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.testMode = enabled;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void dismissDialog() {
        // Only dismisses a dialog that exists and is showing.
        FwUpdateApiImpl presenter = (FwUpdateApiImpl) this.presenter;
        Dialog dialog = presenter.dialog;
        if (dialog != null && dialog.isShowing()) {
            AppCompatDialog current = presenter.dialog;
            if (current != null) {
                current.dismiss();
            }
        }
    }

    /**
     * Listens for firmware update broadcasts
     */
    public class FirmwareUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The package path and the stored latest version (empty when none is saved) go to the
            // presenter only when the active device is not a known vendor device. The list is
            // refreshed in every case.
            boolean isDeviceConnected = AudioDeviceManager.INSTANCE.activeDevice.isKnownVendorDevice();
            String firmwarePath = intent.getStringExtra("android.intent.action.FW_UPDATE_PKG_PATH");
            SharedPreferences prefs = context.getSharedPreferences("com.galrera.motiv.video",
                    Context.MODE_PRIVATE);
            String currentFirmwareVersion = prefs.getString("latest_device_firmware_version", "");
            if (!isDeviceConnected) {
				// handle updated firmware
                ((NetworkPresenter) AboutView.this.listener).onPropertyValue(firmwarePath, currentFirmwareVersion);
            }
			// reload the list
			refreshView(AboutView.this);
        }
    }

    /**
     * Static helper that calls refreshList on the given view, so it needs the same activity as
     * refreshList.
     */
    public static void refreshView(AboutView view) {
        view.refreshList();
    }
}
