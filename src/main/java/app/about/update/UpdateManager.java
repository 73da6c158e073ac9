/*
 * Keeps a single shared object that holds the firmware update configuration and switches the
 * firmware session between a custom update server and the default one. initialize must be given a
 * Firmware before either apply path runs, because both dereference config and updateSource.
 * dialogListener stores the user's period, retry period and server string, then hands them to
 * applyUpdateSettings, which parses the string, sets the session's timing, restarts it and marks
 * pending. updateListener writes back the default server, credentials and timing and clears
 * pending. Both listeners reset the click counters and reconfigure the stored callback, which must
 * be a FirmwareUpdater.UpdateCallbackAdapter for its casts to succeed.
 */
package app.about.update;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import b.t.AppHelpers;
import firmware.server.Firmware;
import firmware.server.Session;
import firmware.server.TestModeTimedInfo;

import com.galrera.motiv.video.R;

public class UpdateManager {

	public static UpdateManager instance;

	/**
	 * Creates the instance on the first call. Every later call returns that same object.
	 */
	public static UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}

		return instance;
	}

	/**
	 * Record the values of the last APPLY submitted through dialogListener.
	 */
	public int selectedPeriod, selectedRetryPeriod;
	public String selectedServer;
	public Session updateSource;
	public Firmware config;
	public Context context;
	public AlertDialog dialog;
	public UpdateCallback callback;
	/**
	 * Cleared together by resetUpdateState whenever a dialog errors, is cancelled or restores the
	 * defaults.
	 */
	public Long lastClickTime = 0L;
	public int clickCount = 0;
	/**
	 * True after custom settings are applied, and false after updateListener restores the
	 * defaults.
	 */
	public boolean pending = false;

	/**
	 * Default server and credentials. They are written back when the defaults are restored, and
	 * they are forced when the entered server matches UPDATE_URL.
	 */
	private static final String UPDATE_URL = "https://updates.example/app/Updates.xml";
	private static final String UPDATE_USERNAME = "<update-username>";
	private static final String UPDATE_PASSWORD = "<update-password>";

	public void setContext(Context context) {
		this.context = context;
	}

	public void setCallback(UpdateCallback callback) {
		this.callback = callback;
	}

	/**
	 * Initialize update manager
	 * @param firmware firmware config
	 */
	public void initialize(Firmware firmware) {
		// Only the first non-null firmware is kept, and updateSource is taken from its session
		// once. A later call with different firmware changes nothing.
		if(this.config == null) {
			this.config = firmware;
		}
		if(this.config != null && this.updateSource == null) {
			this.updateSource = this.config.getSession();
		}
	}

	/**
	 * Default error listener button action
	 */
	public ButtonActionListener buttonListener = new ButtonActionListener() {
		@Override
		public void onPositiveClick(View v, DialogType id) {
		    //Intentionally blank
		}

		@Override
		public void onNegativeClick(View v, DialogType id) {
		    //Intentionally blank
		}
	};

	/**
	 * Minutes become milliseconds, so 5 gives 300000. The url has the form server<user><password>.
	 * For example, "srv<bob><pw>" gives firstUrl "srv" and secondUrl "bob><pw>" with resSep 4.
	 * That yields username "bob" (characters 0 to 3) and password "pw" (characters 5 to 7). The
	 * new periods are stored on the session before start(), so the restarted session uses them.
	 */
	public final void applyUpdateSettings(long periodMinutes, long retryMinutes, String url) {
		long normalPeriod = periodMinutes * 60 * 1000;
		long retryPeriod = retryMinutes * 60 * 1000;
		// A '<' is required and must not be first. Otherwise nothing changes and pending keeps its
		// value.
		int sep = url.indexOf('<');
		if (sep > 0) {
			String firstUrl = url.substring(0, sep);
			String secondUrl =  url.substring(sep + 1);
			int resSep = secondUrl.indexOf('<');
			if (resSep < 0) {
				resSep = secondUrl.length();
			}
			// The character just before the second '<' and the final character are dropped; with
			// no second '<' the password is empty, and with nothing before it the user name is.
			String username = secondUrl.substring(0, Math.max(0, resSep - 1));
			int passwordStart = Math.min(resSep + 1, secondUrl.length());
			String password =  secondUrl.substring(passwordStart, Math.max(passwordStart, secondUrl.length() -1));
			// Entering the default server, in any letter case, replaces whatever credentials were
			// typed with the defaults.
			if(firstUrl.equalsIgnoreCase(UPDATE_URL)) {
			    username = UPDATE_USERNAME;
			    password = UPDATE_PASSWORD;
			}
			// The literal placeholders "userID" and "password" are each replaced by the matching
			// default.
			if(username.equals("userID")) {
                username = UPDATE_USERNAME;
			}
            if(password.equals("password")) {
                password = UPDATE_PASSWORD;
            }

			// The server is written both to the config and, when present, to the session's
			// updateUrl.
			config.url = firstUrl;
            if(config.session != null) {
                ((TestModeTimedInfo) config.session).updateUrl = firstUrl;
            }
			config.user = username;
			config.password = password;
			((TestModeTimedInfo) updateSource).normalPeriodMillis = normalPeriod;
			((TestModeTimedInfo) updateSource).retryPeriodMillis = retryPeriod;
			((TestModeTimedInfo) updateSource).start();
            pending =true;
		}
	}


	/**
	 * Restores the defaults on APPLY: a 24-hour normal period (86,400,000 ms) and a 1-hour retry
	 * (3,600,000 ms). It does nothing while updateSource is null, and id must be non-null.
	 */
	public DialogCallback updateListener = new DialogCallback() {

		@Override
		public void onError(String message, DialogType id) {
		    //Intentionally blank
		}

		@Override
		public void onSubmit(View v, int period, int retryPeriod, String server, DialogType id) {
			if (id.equals(DialogType.APPLY) && updateSource != null) {
				//Re-set default url
			    config.url = UPDATE_URL;
				if(config.session != null) {
					((TestModeTimedInfo) config.session).updateUrl = UPDATE_URL;
				}
				config.user = UPDATE_USERNAME;
				config.password = UPDATE_PASSWORD;

                ((TestModeTimedInfo) updateSource).normalPeriodMillis =  24 * 60 * 60 * 1000;
                ((TestModeTimedInfo) updateSource).retryPeriodMillis =  60 * 60 * 1000;
				((TestModeTimedInfo) updateSource).start();

				pending = false;
                resetUpdateState();
                // Clears ignore-result and the update flag on the adapter. A callback of any other
                // type makes the cast throw ClassCastException.
                if (callback != null) {
                    ((FirmwareUpdater.UpdateCallbackAdapter) callback).setIgnoreResult(false);
                    ((FirmwareUpdater.UpdateCallbackAdapter) callback).setUpdate(false);
                }
			}
		}

		@Override
		public void onCancel() {
		    //Intentionally blank
		}

	};

	/**
	 * Handles the custom settings dialog. context must be set before onError is called, because it
	 * builds the message dialog from resources.
	 */
	public DialogCallback dialogListener = new DialogCallback() {
		@Override
		public void onError(final String message, final DialogType id) {
			dialog = null;
            resetUpdateState();
			String title = context.getResources()
					.getString(R.string.txt_test_mode_can_not_enter_title);
			// The array order is the title, the message, then the button label.
			String[] messages = { title, message,
					context.getResources().getString(R.string.txt_ok_button) };
			AppHelpers.showMessageDialog(context, messages, buttonListener,
					id);
		}

		@Override
		public void onCancel() {
            resetUpdateState();
            dialog = null;
		}

		@Override
		public void onSubmit(View v, int period, int retryPeriod, String server,
				DialogType id) {
			// Only APPLY is handled. The dialog reference is cleared even when updateSource is
			// null, while other ids leave it set.
			if (id.equals(DialogType.APPLY)) {
				if (updateSource != null) {
					selectedPeriod = period;
					selectedRetryPeriod = retryPeriod;
					selectedServer = server;
					// The selections are stored, and the callback is told to update, even when the
					// server string has no '<' and applyUpdateSettings changes nothing.
					applyUpdateSettings(period, retryPeriod, server);
					if (callback != null) {
	                    ((FirmwareUpdater.UpdateCallbackAdapter) callback).setIgnoreResult(false);
	                    ((FirmwareUpdater.UpdateCallbackAdapter) callback).setUpdate(true);
					}
				}
				dialog = null;
			}
		}
	};


	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isPending() {
		return pending;
	}

    public void resetUpdateState() {
        lastClickTime = 0L;
        clickCount = 0;
    }

    /**
     * Declares no methods. The listeners cast the stored callback to
     * FirmwareUpdater.UpdateCallbackAdapter to call it.
     */
    public interface UpdateCallback {

    }
}
