/*
 * Hosts the about screen: it builds a NetworkPresenter around the layout's UpdateView and relays
 * the presenter's callbacks, either to the host's AboutListener or by opening policy and
 * user-guide screens. onAttach must run before onViewCreated, because the stored context is used
 * to build the presenter's analytics and context checker. The presenter is created in
 * onViewCreated, and onStop, onResume, onPause and onDestroy use it. Between onResume and onPause
 * the fragment registers a firmware receiver through the view. It also registers an audio device
 * callback on the shared recorder's AudioManager, which passes each device change on to the
 * recorder's own callback.
 */
package app.about.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.policy.context.ContextChecker;
import app.policy.web.PolicyWebActivity;
import app.ui.network.PresenterView;
import app.ui.network.NetworkPresenter;
import app.about.update.UpdateView;
import app.audio.level.AudioLevelProvider;
import app.audio.level.MediaRecorderController;
import app.usb.audio.AudioDeviceManager;
import app.analytics.events.AnalyticsEvents;
import app.analytics.events.AnalyticsReporter;
import app.analytics.events.NoOpAnalyticsEvents;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.about.policy.ShureLegalActivity;
import com.galrera.motiv.video.about.policy.ShurePrivacyPolicyActivity;
import com.galrera.motiv.video.about.policy.UnsolicitedPolicyActivity;

public class AboutFragment extends Fragment implements PresenterView.Callback {

    /**
     * Implemented by the host. onContinue is called without a null check, so a listener must be
     * set before the presenter can continue. onClose does nothing when no listener is set.
     */
    public interface AboutListener {
        void onClose();
        void onContinue();
    }

    /**
     * Set in onAttach. It is used to build the presenter's dependencies and as the starting point
     * for the policy screens.
     */
    public Context context;
    public AboutListener listener;
    /**
     * Created in onViewCreated. The later lifecycle methods dereference it, so they depend on the
     * view having been created.
     */
    public NetworkPresenter presenter;
    /** Hands the audio inputs' changes to the main screen's recorder, as its own watch does. */
    public final AudioDeviceCallback inputs = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            ((MediaRecorderController) AudioLevelProvider.INSTANCE.source).deviceCallback.onAudioDevicesAdded(added);
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            ((MediaRecorderController) AudioLevelProvider.INSTANCE.source).deviceCallback.onAudioDevicesRemoved(removed);
        }
    };

    public void setListener(AboutListener listener) {
        this.listener = listener;
    }

    /**
     * Passing the layout id makes the Fragment inflate that layout, and onViewCreated then looks
     * up about_screen_view in it.
     */
    public AboutFragment() {
        super(R.layout.activity_about);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for later use. onViewCreated casts it to AppCompatActivity, so the host must be of that type.
        this.context = context;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        UpdateView view = root.findViewById(R.id.about_screen_view);
        view.setActivity((AppCompatActivity) context);
        ContextChecker contextChecker = new ContextChecker(context);
        // Analytics are on unless the preference is stored as false. A missing key defaults to
        // true and gives a real reporter; false gives the no-op implementation.
        AnalyticsEvents analytics = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefsSendAnalytics", true) ? new AnalyticsReporter(context) : new NoOpAnalyticsEvents();
        presenter = new NetworkPresenter(AudioDeviceManager.INSTANCE, analytics, contextChecker);
        // The fragment listens to the presenter and the presenter listens to the view. Both links
        // are set before initView, so events raised while the view initialises reach them.
        presenter.listener = this;
        presenter.view = view;
        presenter.view.setListener(presenter);
        presenter.view.initView();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.view.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.view.registerFirmwareReceiver();
        // The main screen stops watching audio inputs while settings covers it; this screen watches
        // them, so that a microphone plugged in, or back after a firmware update, reaches it.
        MediaRecorderController recorder = (MediaRecorderController) AudioLevelProvider.INSTANCE.source;
        // When the recorder has no AudioManager nothing is registered, and onPause skips
        // unregistering in the same case.
        if (recorder.audioManager != null) {
            // Device callbacks are delivered on the recorder's handler rather than the main
            // thread.
            recorder.audioManager.registerAudioDeviceCallback(inputs, recorder.handler);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.view.unregisterFirmwareReceiver();
        MediaRecorderController recorder = (MediaRecorderController) AudioLevelProvider.INSTANCE.source;
        if (recorder.audioManager != null) {
            // Unregistering here keeps the callback active only while this screen is resumed,
            // matching the registration in onResume.
            recorder.audioManager.unregisterAudioDeviceCallback(inputs);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the presenter from the observer list of the shared AudioDeviceManager singleton,
        // so that manager stops notifying it after this fragment is destroyed.
        presenter.audioDeviceManager.observers.remove(presenter);
        presenter.view.onDestroy();
    }

    @Override
    public void onContinue() {
        listener.onContinue();
    }

    @Override
    public void onClose() {
        if(listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onUnsolicitedPolicy() {
        // Each policy callback passes a different activity class to the same launcher, using the
        // context stored in onAttach.
        PolicyWebActivity.launchActivity(context, UnsolicitedPolicyActivity.class);
    }

    @Override
    public void onLegal() {
        PolicyWebActivity.launchActivity(context, ShureLegalActivity.class);
    }

    @Override
    public void onPrivacyPolicy() {
        PolicyWebActivity.launchActivity(context, ShurePrivacyPolicyActivity.class);
    }

    @Override
    public void onUserGuide() {
        // Opens the guide URL from string resources in any app that can view it. If none can, the
        // exception is printed and the tap has no visible effect.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.user_guide_url)));
        try{
            startActivity(i);
        }catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlusUserGuides() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.shure_plus_user_guides_url_link)));
        try{
            startActivity(i);
        }catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The presenter may call this, and nothing needs to happen.
     */
    @Override
    public void onNothing() {
        //Intentionally blank
    }
}
