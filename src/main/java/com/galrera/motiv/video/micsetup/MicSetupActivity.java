/*
 * Hosts the microphone setup screen. onCreate builds a MicSetupPresenter from shared audio
 * singletons, per-screen presenters and the MicSetupView, then links them both ways. The lifecycle
 * methods drive the shared audio state: resume takes audio focus, restarts the recording thread
 * and starts meter polling; pause undoes these; destroy detaches the meter from the device
 * manager. Choosing a preset opens PresetsListActivity with request code 1000, and its result
 * names a JSON file that is parsed into a PresetData and applied to the active device a second
 * later.
 */
package com.galrera.motiv.video.micsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import app.base.AppForegroundActivity;
import app.usb.audio.AudioDevice;
import app.usb.audio.AudioDeviceManager;
import app.usb.audio.DefaultAudioDevice;
import app.audio.level.AudioLevelProvider;
import app.audio.level.MediaRecorderController;
import app.audio.preset.DeviceSettingsPresenter;
import app.audio.preset.MeterPresenter;
import app.audio.preset.PresetApplyTask;
import app.audio.preset.PresetExporter;
import app.audio.preset.PresetStore;
import app.mic.control.ControlSurface;
import app.mic.control.MicSetupPresenter;
import app.mic.eqview.MicSetupView;
import app.analytics.events.AnalyticsReporter;
import app.analytics.events.NoOpAnalyticsEvents;
import app.logging.Logs;
import app.audio.dsp.AudioDeviceController;

import kotlin.io.TextStreamsKt;

import com.google.gson.Gson;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.presets.common.PresetData;
import com.galrera.motiv.video.presets.list.PresetsListActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

public class MicSetupActivity extends AppForegroundActivity implements ControlSurface.ControlCallback {

    public MicSetupPresenter presenter;

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_mic_setup );

        // Both come from shared singletons, so they outlive this activity; onDestroy removes this
        // screen's meter presenter from them.
        final AudioLevelProvider audioMonitor = AudioLevelProvider.INSTANCE;
        final AudioDeviceManager deviceManager = AudioDeviceManager.INSTANCE;
        // This one MeterPresenter fills two constructor slots. onPause and onResume reach it as
        // handle, onDestroy as session.
        final MeterPresenter meterPresenter = new MeterPresenter( deviceManager );

        final DeviceSettingsPresenter deviceSettingsPresenter =
            new DeviceSettingsPresenter( deviceManager );

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );

        final PresetExporter presetExporterInteractor = new PresetExporter( deviceManager );
        final PresetStore presetSourceInteractor = new PresetStore( this );

        final MicSetupView micSetupView = findViewById( R.id.micsetup_view );

        // Analytics is on when the preference was never set; when it is off, a no-op reporter
        // takes its place.
        final boolean analyticsPreference = sharedPreferences.getBoolean( "prefsSendAnalytics", true );

        presenter = new MicSetupPresenter( meterPresenter, meterPresenter, deviceSettingsPresenter, deviceManager, audioMonitor, micSetupView,
            analyticsPreference ? new AnalyticsReporter( this ) : new NoOpAnalyticsEvents(),
            presetExporterInteractor, presetSourceInteractor );

        // Every back-reference is assigned before setupView, setDeviceName and initMode are
        // called, so the presenter and view already have their partners when those calls run.
        micSetupView.setActivity( this );
        meterPresenter.view = presenter;
        micSetupView.setListener( presenter );
        deviceSettingsPresenter.view = presenter;
        presenter.callback = this;
        presenter.view = micSetupView;
        presenter.view.setupView();
        // The cast requires the active device to be a DefaultAudioDevice; any other type throws
        // ClassCastException here.
        presenter.view.setDeviceName( ( ( DefaultAudioDevice )presenter.deviceManager.activeDevice ).name );
        presenter.initMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Teardown order: swap flag off, meter polling stopped, then audio focus dropped and the
        // recording thread released. onResume restores them with polling started last, after the
        // thread is running again.
        presenter.setStereoSwapFlag( false );
        ( ( MeterPresenter )presenter.handle ).meterPoller.stop();
        ( ( MediaRecorderController )presenter.levelProvider.source ).abandonAudioFocus();
        ( ( MediaRecorderController )presenter.levelProvider.source ).releaseThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.setStereoSwapFlag( true );
        ( ( MediaRecorderController )presenter.levelProvider.source ).requestAudioFocus();
        ( ( MediaRecorderController )presenter.levelProvider.source ).restartThread();
        ( ( MeterPresenter )presenter.handle ).meterPoller.start();
        // Refreshes the view once audio and polling are running again.
        presenter.view.updateView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ( ( DeviceSettingsPresenter )presenter.device ).audioDeviceMgr.activeDevice.clearListener();
        // Removes the meter presenter from the manager's observers and from the active device's
        // listeners, after the device reached through the settings presenter has had its listener
        // cleared. The device cast requires a DefaultAudioDevice.
        final MeterPresenter connectionInteractor = ( MeterPresenter )presenter.session;
        connectionInteractor.audioDeviceMgr.observers.remove( connectionInteractor );
        ( ( DefaultAudioDevice )connectionInteractor.audioDeviceMgr.activeDevice ).listeners.remove( connectionInteractor );
    }

    @Override
    public void onConfigurationChanged( final Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        presenter.view.setOrientation( newConfig.orientation );
    }

    @Override
    public void startPresetSelect( final String micShortName, final String fwVersion, final String dspVersion ) {
        // The three extras describe the connected microphone; 1000 is the request code that
        // onActivityResult checks.
        final Intent intent = new Intent( this, PresetsListActivity.class );
        intent.putExtra( "micName", micShortName );
        intent.putExtra( "fwVersion", fwVersion );
        intent.putExtra( "dspVersion", dspVersion );
        startActivityForResult( intent, 1000 );
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {

        // The superclass result is ignored: true is returned for every item, and only the home
        // button acts, by closing this screen.
        super.onOptionsItemSelected( item );

        switch ( item.getItemId() ) {

            case android.R.id.home:

                finish();
        }

        return true;
    }

    @Override
    public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // Only an OK result for request 1000 that carries data is handled; a cancel or any other
        // request leaves the device unchanged.
        if ( requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null ) {

            final Bundle extras = data.getExtras();

            if ( extras != null ) {
                // presetPath must be present, since new File(null) throws NullPointerException.
                final String presetPath = extras.getString( "presetPath" );
                final PresetExporter presetExporter = ( PresetExporter )presenter.telemetry;
                final AudioDevice audioDevice = presetExporter.audioDeviceMgr.activeDevice;
                // The engine of the device that is active at this moment receives the preset.
                final AudioDeviceController advancedParams = audioDevice.getEngine();
                final File file = new File( presetPath );
                String json;

                // Reads the file line by line, logging each line, and rejoins the lines with "\n".
                // A file that cannot be read applies nothing.
                try ( final FileInputStream stream = new FileInputStream( file );
                      final BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) ) ) {
                    final StringBuilder builder = new StringBuilder();

                    for ( Iterator<String> iterator = TextStreamsKt.readLines( reader ).iterator(); iterator.hasNext(); ) {
                        final String line = iterator.next();
                        Logs.logger.debug( "FileHelper", line );
                        builder.append( line );
                        builder.append( "\n" );
                    }

                    json = builder.toString();
                }
                catch ( IOException e ) {
                    return;
                }

                final PresetData preset;

                // An empty file yields a default PresetData. A parsed preset is named after its
                // file name.
                if ( json.length() > 0 ) {
                    preset = new Gson().fromJson( json, PresetData.class );
                    // E.g. a path ending in warm.json names the preset warm.json, extension
                    // included.
                    preset.setPresetName( new File( presetPath ).getName() );
                }
                else {
                    preset = new PresetData();
                }

                // The mode is set at once. The rest of the preset is applied by PresetApplyTask
                // one second later on this thread's Looper, which here is the main thread.
                advancedParams.setMode( preset.getMode() );
                new Handler().postDelayed( new PresetApplyTask( presetExporter, advancedParams, preset ), 1000L );
                // Reports the mode read from the settings presenter at this moment, before the
                // delayed task has run.
                presenter.analytics.reportCustomPresetApplied( ( ( DeviceSettingsPresenter )presenter.device ).getMode() );
            }
        }

    }
}
