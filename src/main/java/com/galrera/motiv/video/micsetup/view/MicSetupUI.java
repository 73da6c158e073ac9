/*
 * Turns device state pushed by the presenter into widget state, and turns widget events into
 * device commands. Most setters post a Runnable to handler. The rest use activity.runOnUiThread or
 * change views directly. Posts on handler run in call order, but runOnUiThread runs at once when
 * already on the UI thread, so it can overtake earlier posts. Outgoing commands cast presenter to
 * MicSetupPresenter and either call it or write through DeviceSettingsPresenter.advancedParams.
 * The mode display is a small state machine in setModeUI over currentMode, radioListenersEnabled
 * and tabChangeFromCode, and beginRefresh resets it before a device reports again.
 */
package com.galrera.motiv.video.micsetup.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;


import app.audio.dsp.AudioDeviceController;
import app.audio.preset.DeviceSettingsPresenter;
import app.audio.preset.EqBandTask;
import app.audio.preset.PresetExporter;
import app.audio.preset.PresetStore;
import app.dialog.FileDialogs;
import app.dialog.NameValidator;
import app.logging.Logs;
import app.mic.control.MicDevice;
import app.mic.control.MicSetupPresenter;
import app.mic.control.PresetHolder;
import app.mic.eqview.AngleUpdateRunnable;
import app.mic.eqview.CheckAndSetTextRunnable;
import app.mic.eqview.EmptyClickListener;
import app.mic.eqview.EqualizerDialog;
import app.mic.eqview.LayoutResetTask;
import app.mic.eqview.MicSetupLayoutListener;
import app.mic.eqview.MicSetupView;
import app.mic.eqview.ResizeVideoRunnable;
import app.mic.eqview.StereoWidthLayoutListener;
import app.mic.eqview.ViewPagerAdapter;
import app.mic.eqview.ViewUpdateRunnable;
import app.ui.meter.LevelMeterController;
import app.ui.progress.ProgressDialogHelper;
import app.usb.audio.DefaultAudioDevice;

import com.google.android.material.tabs.TabLayout;
import com.galrera.motiv.video.R;
import com.galrera.motiv.video.helper.metering.OverloadLed;
import com.galrera.motiv.video.helper.metering.VolumeUnitMeterBarHorizontal;
import com.galrera.motiv.video.utility.CustomizedSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for a connected microphone, built as a LinearLayout that inflates its own
 * content in setupView. It routes widget events to the presenter and applies device state pushed
 * back through the MicSetupView methods. setActivity must be called before setupView, because the
 * toolbar and window setup dereference activity. In portrait, updateMeterLayout reads
 * presenter.deviceManager.activeDevice, so setListener must come first too.
 */
public class MicSetupUI extends LinearLayout implements
        MicSetupView,
        RadioGroup.OnCheckedChangeListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        EqualizerDialog.EqualizerDialogListener, ViewPager.OnPageChangeListener,
        StereoWidthView.OnAngleChangedListener, CustomSeekBarWithIntervals.OnIntervalListener, MonitorMixPreviewButton.OnMixToggleListener, CustomizedSeekBar.ProgressListener {

    /**
     * Icon resources passed to the ViewPagerAdapter that backs stereoPager in setupView.
     */
    public final int[] stereoModeIcons = new int[]{R.drawable.ic_stereo_monocardioid, R.drawable.ic_stereo_mono_bidirectional, R.drawable.ic_stereo_raw_midside};
    /**
     * Indexed by mode - 1 in setModeUI to give the position row for modes 2 to 7. For example,
     * mode 6 reads index 5, which is 1, the far position in setMicPosition's numbering.
     */
    public static final int[] PRESET_POSITIONS = {0, 0, 0, 0, 1, 1, 1};
    /**
     * Indexed by mode - 1 like PRESET_POSITIONS to give the tone column: 0 darker, 1 natural, 2
     * brighter, as the tone handler assigns toneIndex. For example, mode 4 reads index 3, which
     * gives 2 (brighter).
     */
    public static final int[] PRESET_TONES = {0, 1, 0, 2, 1, 0, 2};
    /**
     * Inverse of the two arrays above for modes 2 to 7: the row is positionIndex (0 near, 1 far)
     * and the column is toneIndex. Near with brighter gives [0][2] = 4, and setModeUI maps 4 back
     * to position 0 and tone 2. Mode 1 has no cell here because it is the tab-1 mode.
     */
    public static final int[][] PRESET_MODE_TABLE = {{3, 2, 4}, {6, 5, 7}};
    /**
     * Picture for each positionIndex, set by setModeUI next to the position radio group.
     */
    public static final int[] MIC_POSITION_IMAGES = {R.drawable.mic_pos_near_image, R.drawable.mic_pos_far_image};
    public TabLayout settingModeTabs;
    /**
     * Set by selectTab just before it selects a tab, so onTabSelected knows the change came from a
     * device report and leaves the tab strip enabled. onTabSelected clears it on every call.
     */
    public boolean tabChangeFromCode = false;
    public Context context;
    public RadioGroup modeGroup;
    public RadioGroup positionGroup;
    public RadioGroup toneGroup;
    public RadioGroup sm7bFilterGroup;
    public RadioButton vocalButton;
    public RadioButton acousticButton;
    public RadioButton singButton;
    public RadioButton bandButton;
    public RadioButton flatButton;
    public CustomizedSeekBar gainSeekBar;
    public CustomizedSeekBar monitorMixSeekBar;
    public CustomSeekBarWithIntervals compressorSeekBar;
    public CustomSeekBarWithIntervals hpfSeekBar;
    /**
     * Every use casts this to MicSetupPresenter, so setListener must receive that type or the
     * first cast throws ClassCastException.
     */
    public MicSetupView.MicSetupViewListener presenter;
    public AlertDialog deleteDialog;
    public AlertDialog saveDialog;
    public AlertDialog invalidNameDialog;
    public AlertDialog overwriteDialog;
    public ProgressDialogHelper progressHelper;
    public TextView titleText;
    public TextView deviceNameText;
    public TextView sm7bEqValueText;
    public TextView channelModeText;
    public TextView stereoHeaderText;
    public TextView gainDbText;
    public TextView invisibleHpfValue;
    public TextView invisibleCompressorValue;
    public TextView invisibleMonitorMixValue;
    public TextView invisibleStereoWidthValue;
    public CustomEqualizerView equalizerSummary;
    public Button propertiesOverlayButton;
    public Button tabOverlayButton;
    public ImageView disableMonitorView;
    /**
     * Name from the save dialog that matched an existing preset. OverwriteCallback saves under it
     * when the user confirms.
     */
    public String pendingFileName;
    public Button addPresetButton;
    public RelativeLayout rootLayout;
    public RelativeLayout modeLayout;
    public RelativeLayout micGainBoostLayout;
    public RelativeLayout stereoMicLayout;
    public RelativeLayout hpfLayout;
    public RelativeLayout compressorLayout;
    public RelativeLayout toneContainer;
    public RelativeLayout micPositionContainer;
    public RelativeLayout equalizerHeaderLayout;
    public RelativeLayout limiterLayout;
    public RelativeLayout monitorContainer;
    public RelativeLayout customPresetLayout;
    public RelativeLayout modeTabContainer;
    public ScrollView scrollView;
    public Handler handler;
    public Toolbar toolbar;
    public SwitchCompat micGainSwitch;
    public SwitchCompat dimmingSwitch;
    public SwitchCompat limiterSwitch;
    public SwitchCompat audioMeterSwitch;
    public SwitchCompat stereoSwapSwitch;
    public ImageView equalizerIcon;
    public ImageView boostIcon;
    public ImageView hpfIcon;
    public ImageView monitorMidpointImage;
    public ImageView monitorMixIcon;
    public ImageView lockIcon;
    public ImageView stereoSwapIcon;
    public ImageView deviceHeaderImage;
    public ImageView deviceHeaderImageSmall;
    public ImageView micPositionImage;
    public EqualizerDialog equalizerPanel;
    public StereoWidthView stereoWidthView;
    /**
     * Last gain reported for each EQ band, stored at index band - 1. setEqBand scans all five to
     * decide whether equalizerIcon shows.
     */
    public float[] bandGains = new float[5];
    /**
     * Row into PRESET_MODE_TABLE for the mic position group. setModeUI sets it from a device mode
     * and setMicPosition sets it from a tap.
     */
    public int positionIndex;
    /**
     * Column into PRESET_MODE_TABLE for the tone group. It is kept next to positionIndex so that a
     * change to either group resends the combined mode.
     */
    public int toneIndex;
    /**
     * Last mode applied by the tab branch of setModeUI. It starts at 0 and beginRefresh sets it to
     * -1. No device mode in 1..7 matches either value, so the next report is always applied.
     */
    public int currentMode;
    /**
     * Gain range copied from the presenter by showGain. Until then both are 0, and setGain
     * has no range to scale against.
     */
    public float gainMin = 0.0f;
    public float gainMax = 0.0f;
    /**
     * True between showModeContainer and hideModeTabs. It selects the tab branch of setModeUI
     * instead of the radio button branch.
     */
    public boolean tabModeActive;
    /**
     * True after showMonoLayout and false after refreshOutputLayout. It changes which mode numbers
     * the acoustic and flat buttons send and which branch of setModeUI runs.
     */
    public boolean vocalMode;
    public RelativeLayout monitorMixLayout;
    public RelativeLayout stereoSwapLayout;
    public AppCompatActivity activity;
    /**
     * One dot per stereo pager page; pages 0..3 match the stereo mode positions used in
     * setStereoMode and onPageSelected.
     */
    public int dotCount;
    public ImageView[] dots;
    public ViewPager stereoPager;
    /**
     * Gates the RadioGroup callback. setMode and refreshModeLayout clear it so that programmatic
     * checks are not sent back to the device; setModeUI sets it again when it finishes.
     */
    public boolean radioListenersEnabled;
    public LevelMeterController levelMeter;
    public RelativeLayout meterLayout;
    public LinearLayout dotsLayout;
    public LinearLayout micGainTextContainer;
    public LinearLayout ledBehaviourContainer;
    public LinearLayout sm7bFilterContainer;
    public ViewPagerAdapter stereoPagerAdapter;
    public CardView micSettingsCard;
    public CardView gainMonitorCard;

    /**
     * Collects the scroll states passed to onPageScrollStateChanged and empties on every idle
     * state. onPageSelected sends a stereo mode to the device only when exactly two values are
     * held.
     */
    public List<Integer> pageHistory = new ArrayList<>();

    /**
     * Attached to the five mode buttons, so a release always goes to the RadioGroup handler with
     * the touched id, even when that button is already checked. Returning true on ACTION_UP keeps
     * the up event from the button, so the tap does not check the button by itself. The visible
     * check is left to setModeUI.
     */
    public View.OnTouchListener modeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Earlier events of the gesture pass through untouched.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            // Still gated by radioListenersEnabled inside onCheckedChanged, so taps made while a
            // mode change is pending are dropped.
            MicSetupUI.this.onCheckedChanged(MicSetupUI.this.modeGroup, v.getId());
            return true;
        }
    };

    public final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tabLayout) {

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tabLayout) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tabLayout) {
            // A tab picked by the user disables the tab strip until setModeUI re-enables it after
            // the device reports a mode. A tab picked through selectTab leaves the strip enabled.
            if (!MicSetupUI.this.tabChangeFromCode) {
                MicSetupUI.this.settingModeTabs.setEnabled(false);
            }
            MicSetupUI.this.tabChangeFromCode = false;
            int position = tabLayout.getPosition();
            // Tab 0 shows the position and tone presets. Leaving mode 1 for tab 0 requests mode 2,
            // which setModeUI shows as near position with natural tone. When selectTab drives the
            // change, currentMode already matches the tab, so nothing is sent.
            if (position == 0) {
                MicSetupUI.this.setSettingsVisible(true);

                if (MicSetupUI.this.currentMode == 1) {
                    ((MicSetupPresenter) MicSetupUI.this.presenter).setDeviceMode(2);
                }
            } else if (position == 1) {
                // Tab 1 hides the presets and shows filter, limiter, compressor and gain. It
                // requests mode 1 unless the device is already in it.
                MicSetupUI.this.setSettingsVisible(false);

                if (!(MicSetupUI.this.currentMode == 1)) {
                    ((MicSetupPresenter) MicSetupUI.this.presenter).setDeviceMode(1);
                }
            }
        }
    };

    /**
     * Only the two-argument constructor sets context, handler and progressHelper, which setupView
     * and most setters use.
     */
    public MicSetupUI(Context context) {
        super(context);
    }

    public MicSetupUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // A Handler built without a Looper argument binds to the constructing thread's Looper,
        // which is the UI thread when the view is inflated from XML. Every handler.post below
        // therefore runs there, in posting order.
        this.handler = new Handler();
        this.progressHelper = new ProgressDialogHelper(context);
    }

    @Override
    public void setupView() {
        // Inflated with attachToRoot false and then added by hand, so the content gets layout
        // params generated for this LinearLayout. The findViewById calls below search inside it.
        View content = LayoutInflater.from(this.context).inflate(R.layout.micsetupview, this, false);
        addView(content);
        this.rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        this.scrollView = (ScrollView) findViewById(R.id.scrollview);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.lockIcon = (ImageView) findViewById(R.id.mic_setup_lock);
        this.modeLayout = (RelativeLayout) findViewById(R.id.layout_mode);
        this.compressorLayout = (RelativeLayout) findViewById(R.id.rl_advance_settings_compressor);
        this.customPresetLayout = (RelativeLayout) findViewById(R.id.custom_preset_layout);
        this.micSettingsCard = (CardView) findViewById(R.id.card_view_mic_settings);
        this.gainMonitorCard = (CardView) findViewById(R.id.card_view_gain_monitor);
        this.micGainTextContainer = (LinearLayout) findViewById(R.id.mic_gain_text_container);
        // First use of activity, so setActivity must have run by now or this line throws.
        this.activity.setSupportActionBar(this.toolbar);
        int toolbarBackground = ContextCompat.getColor(context, R.color.color_lt_background);
        int statusBarColor = ContextCompat.getColor(context, R.color.color_lt_status_bar);
        this.toolbar.setBackgroundColor(toolbarBackground);
        activity.getWindow().setStatusBarColor(statusBarColor);
        this.toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.color_micsetup));
        this.activity.setTitle(this.context.getResources().getString(R.string.txt_navigation_device));
        if (this.activity.getSupportActionBar() != null) {
            this.activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.activity.getSupportActionBar().setElevation(0.0f);
        }
        this.modeGroup = (RadioGroup) findViewById(R.id.radio_group_mode);
        this.vocalButton = (RadioButton) findViewById(R.id.vocal);
        this.singButton = (RadioButton) findViewById(R.id.sing);
        this.flatButton = (RadioButton) findViewById(R.id.flat);
        this.acousticButton = (RadioButton) findViewById(R.id.acoustic);
        this.bandButton = (RadioButton) findViewById(R.id.band);
        this.addPresetButton = (Button) findViewById(R.id.preset_add_new);
        this.limiterSwitch = (SwitchCompat) findViewById(R.id.sc_limiter);
        this.compressorSeekBar = (CustomSeekBarWithIntervals) findViewById(R.id.seekbar_compressor);
        this.hpfSeekBar = (CustomSeekBarWithIntervals) findViewById(R.id.seekbar_hpf);
        this.equalizerSummary = (CustomEqualizerView) findViewById(R.id.view_equalizer_summary);
        this.deviceNameText = (TextView) findViewById(R.id.txt_mic);
        this.equalizerIcon = (ImageView) findViewById(R.id.ib_eq);
        this.micGainBoostLayout = (RelativeLayout) findViewById(R.id.rl_advanced_settings_mic_gain_boost);
        this.micGainSwitch = (SwitchCompat) findViewById(R.id.sc_micgain);
        this.boostIcon = (ImageView) findViewById(R.id.ib_20dbgain);
        this.hpfIcon = (ImageView) findViewById(R.id.iv_hpf);
        this.stereoSwapIcon = (ImageView) findViewById(R.id.iv_stereo_swap);
        this.gainSeekBar = (CustomizedSeekBar) findViewById(R.id.sek_gain);
        this.stereoSwapSwitch = (SwitchCompat) findViewById(R.id.switchStereoSwap);
        this.stereoMicLayout = (RelativeLayout) findViewById(R.id.stereomicLayout);
        this.stereoSwapLayout = (RelativeLayout) findViewById(R.id.rl_stereo_swap);
        this.monitorContainer = (RelativeLayout) findViewById(R.id.monitor_container);
        this.hpfLayout = (RelativeLayout) findViewById(R.id.rl_hpf);
        this.monitorMixSeekBar = (CustomizedSeekBar) findViewById(R.id.seekbar_monitor_mix);
        this.monitorMidpointImage = (ImageView) findViewById(R.id.img_monitor_midpoint);
        this.gainDbText = (TextView) findViewById(R.id.txt_db_data);
        this.equalizerHeaderLayout = (RelativeLayout) findViewById(R.id.rl_equalizer_header);
        this.limiterLayout = (RelativeLayout) findViewById(R.id.rl_advanced_settings_limiter);
        VolumeUnitMeterBarHorizontal vumeter = (VolumeUnitMeterBarHorizontal) findViewById(R.id.volume_unit_bar);
        this.levelMeter = new LevelMeterController(vumeter, (OverloadLed) findViewById(R.id.overload_led));
        this.propertiesOverlayButton = (Button) findViewById(R.id.mic_properties_overlay);
        this.tabOverlayButton = (Button) findViewById(R.id.mic_tab_overlay);
        this.stereoHeaderText = (TextView) findViewById(R.id.textStereoHeader);
        this.invisibleMonitorMixValue = (TextView) findViewById(R.id.invisible_monitor_mix_value);
        this.invisibleCompressorValue = (TextView) findViewById(R.id.invisible_compressor_value);
        this.invisibleHpfValue = (TextView) findViewById(R.id.invisible_hpf_value);
        this.invisibleStereoWidthValue = (TextView) findViewById(R.id.invisible_stereo_width_value);
        this.micPositionImage = (ImageView) findViewById(R.id.iv_mic_position);
        this.modeTabContainer = (RelativeLayout) findViewById(R.id.mode_tab_layout_container);
        this.settingModeTabs = (TabLayout) findViewById(R.id.setting_mode_tabs);
        this.toneContainer = (RelativeLayout) findViewById(R.id.tone_container);
        this.micPositionContainer = (RelativeLayout) findViewById(R.id.mic_position_container);
        this.sm7bFilterContainer = (LinearLayout) findViewById(R.id.sm7b_filter_container);
        this.sm7bEqValueText = (TextView) findViewById(R.id.txt_sm7b_eq_value);
        this.sm7bFilterGroup = (RadioGroup) findViewById(R.id.sm7b_filter_group);
        this.positionGroup = (RadioGroup) findViewById(R.id.radio_group_position);
        this.toneGroup = (RadioGroup) findViewById(R.id.radio_group_tone);
        this.ledBehaviourContainer = (LinearLayout) findViewById(R.id.mv7_led_behaviour_container);
        this.dimmingSwitch = (SwitchCompat) findViewById(R.id.sc_dimming);
        this.audioMeterSwitch = (SwitchCompat) findViewById(R.id.sc_audio_meter);
        this.deviceHeaderImage = (ImageView) findViewById(R.id.device_header_image);
        this.deviceHeaderImageSmall = (ImageView) findViewById(R.id.device_header_image_small);
        this.monitorMixIcon = (ImageView) findViewById(R.id.iv_monitor_mix);
        this.monitorMixLayout = (RelativeLayout) findViewById(R.id.monitor_mix_layout);
        this.meterLayout = (RelativeLayout) findViewById(R.id.meter_layout_include);
        this.disableMonitorView = (ImageView) findViewById(R.id.disable_monitor_view);
        this.channelModeText = (TextView) findViewById(R.id.channel_mode);
        this.titleText = (TextView) findViewById(R.id.txt_title);
        // The tab, switch, radio group, seek bar and click listeners are all this object, so each
        // callback branches on the view id or the group.
        this.settingModeTabs.addOnTabSelectedListener(this.tabSelectedListener);
        // The dialog reports band edits back through onBandChanged. Its band frequencies are
        // filled in later by setEqFrequencies.
        this.equalizerPanel = new EqualizerDialog(this.context, this);
        // Monitor mix progress runs from 0 to 100, the range that scaleMonitorMix and onProgress
        // convert to and from.
        this.monitorMixSeekBar.setMax(100);
        this.limiterSwitch.setOnCheckedChangeListener(this);
        this.modeGroup.setOnCheckedChangeListener(this);
        this.sm7bFilterGroup.setOnCheckedChangeListener(this);
        this.positionGroup.setOnCheckedChangeListener(this);
        this.toneGroup.setOnCheckedChangeListener(this);
        this.micGainSwitch.setOnCheckedChangeListener(this);
        this.gainSeekBar.setSeekBarChangeListener(this);
        this.stereoSwapSwitch.setOnCheckedChangeListener(this);
        this.dimmingSwitch.setOnCheckedChangeListener(this);
        this.audioMeterSwitch.setOnCheckedChangeListener(this);
        this.monitorMixSeekBar.setSeekBarChangeListener(this);
        this.micGainBoostLayout.setOnClickListener(this);
        this.stereoSwapLayout.setOnClickListener(this);
        this.lockIcon.setOnClickListener(this);
        this.customPresetLayout.setOnClickListener(this);
        this.addPresetButton.setOnClickListener(this);
        this.limiterLayout.setOnClickListener(this);
        this.equalizerHeaderLayout.setOnClickListener(this);
        this.monitorMixIcon.setOnClickListener(this);
        this.monitorContainer.setOnClickListener(this);
        // The overlay shown by setLocked gets its own listener instead of this one, so taps on it
        // do not reach onClick.
        this.disableMonitorView.setOnClickListener(new EmptyClickListener(this));
        // Defaults to four compressor steps. setCompressorLevels later switches the labels and the
        // interval count for the device.
        String[] compressorLabels = getResources().getStringArray(R.array.array_four_levels_compressor_str);
        this.compressorSeekBar.setIntervalText(compressorLabels);
        this.compressorSeekBar.setTextTypeFace("sans-serif-condensed");
        this.compressorSeekBar.setListener(this);
        this.compressorSeekBar.setIntervals(4);
        String[] hpfLabels = getResources().getStringArray(R.array.ary_hpf_str);
        this.hpfSeekBar.setIntervalText(hpfLabels);
        this.hpfSeekBar.setTextTypeFace("sans-serif-condensed");
        this.hpfSeekBar.setListener(this);
        this.hpfSeekBar.setIntervals(3);
        // The monitor container starts hidden. The hide is posted, so it runs after setupView
        // returns.
        hideMonitorLater();
        post(new ViewUpdateRunnable(this));
        this.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.color_background_motiv));
        this.modeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white));
        this.scrollView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_lt_background_motiv));
        this.stereoPager = findViewById(R.id.pagerStereo);
        this.dotsLayout = findViewById(R.id.layoutDots);
        this.stereoPagerAdapter = new ViewPagerAdapter(context, stereoModeIcons);
        this.stereoPager.setAdapter(stereoPagerAdapter);
        // With four pages and an offscreen limit of 3, every stereo page stays alive while another
        // is shown.
        this.stereoPager.setOffscreenPageLimit(3);
        this.stereoPager.setCurrentItem(0);
        this.stereoPager.addOnPageChangeListener(this);
        this.stereoPager.getViewTreeObserver().addOnGlobalLayoutListener(new StereoWidthLayoutListener(this));
        stereoPagerAdapter.refresh();
        // One dot for each of pages 0 to 3, added to dotsLayout with equal side margins.
        // onPageSelected swaps the dot drawables by page index.
        dotCount = 4;
        dots = new ImageView[dotCount];
        int pixels = getResources().getDimensionPixelSize(R.dimen.dots_margin_left_right);

        for (int i1 = 0; i1 < dotCount; i1++) {

            dots[i1] = new ImageView(getContext());
            dots[i1].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dot_unselected));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );

            params.setMargins(pixels, 0, pixels, 0);

            dotsLayout.addView(dots[i1], params);

        }

        // Marks the first dot to match setCurrentItem(0) above.
        dots[0].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dot_selected));
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new MicSetupLayoutListener(this));
        // The mode buttons report taps through modeTouchListener rather than through the group's
        // own check change.
        this.vocalButton.setOnTouchListener(this.modeTouchListener);
        this.singButton.setOnTouchListener(this.modeTouchListener);
        this.flatButton.setOnTouchListener(this.modeTouchListener);
        this.acousticButton.setOnTouchListener(this.modeTouchListener);
        this.bandButton.setOnTouchListener(this.modeTouchListener);
        // Applies the orientation layout once at start. setOrientation, showDeviceControls and
        // beginRefresh apply it again later.
        int orientation = this.context.getResources().getConfiguration().orientation;
        updateMonitorMixMargin(orientation);
        updateMeterLayout(orientation);
    }

    /**
     * Positions the level meter. In portrait with a device of the known vendor, the meter is aligned to the
     * bottom of the header image. In every other case it sits below the device layout and the
     * header image is hidden.
     */
    public final void updateMeterLayout(int orientation) {
        if (this.meterLayout != null) {
            ViewGroup.LayoutParams paramsTemp = this.meterLayout.getLayoutParams();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(paramsTemp);

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.removeRule(RelativeLayout.ALIGN_BOTTOM);
                params.addRule(RelativeLayout.BELOW, R.id.devicelayout);
                this.meterLayout.setLayoutParams(params);

                if (this.deviceHeaderImage != null) {
                    this.deviceHeaderImage.setVisibility(View.GONE);
                }
            } else if (((MicSetupPresenter) this.presenter).deviceManager.activeDevice.isKnownVendorDevice()) {
                this.deviceHeaderImage.setVisibility(View.VISIBLE);
                params.removeRule(RelativeLayout.BELOW);
                this.meterLayout.setLayoutParams(params);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.device_header_image);
            } else {
                params.removeRule(RelativeLayout.ALIGN_BOTTOM);
                params.addRule(RelativeLayout.BELOW, R.id.devicelayout);
                this.meterLayout.setLayoutParams(params);
                if (this.deviceHeaderImage != null) {
                    this.deviceHeaderImage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reapplies theme colors to the toolbar, status bar, cards and backgrounds. Here context is
     * cast to AppCompatActivity for the window instead of going through activity.
     */
    @Override
    public void updateView() {
        int primaryTextColor;
        if (context.getResources() != null) {
            primaryTextColor = ContextCompat.getColor(context, R.color.color_text_primary);
            int preHeaderBackground = ContextCompat.getColor(context, R.color.color_card_background_color);
            ((AppCompatActivity) this.context).getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.color_status_bar_bg));
            this.toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.color_tool_bar_bg));
            this.toolbar.setTitleTextColor(primaryTextColor);
            Drawable backArrow = this.toolbar.getNavigationIcon();
            if (backArrow != null) {
                backArrow.setTint(ContextCompat.getColor(context, R.color.color_app_branded));
            }
            this.micSettingsCard.setCardBackgroundColor(preHeaderBackground);
            this.gainMonitorCard.setCardBackgroundColor(preHeaderBackground);
            if (this.rootLayout != null) {
                this.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.color_motiv_app_bg));
            }
            if (this.scrollView != null) {
                this.scrollView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_motiv_app_bg));
                this.modeLayout.setBackgroundColor(preHeaderBackground);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        MicSetupPresenter micSetupPresenter = (MicSetupPresenter) this.presenter;
        // After a configuration change, and only for a device of the known vendor, reopens the EQ
        // dialog if it is showing and reapplies the lock overlay. The overlay shows only when the
        // device has lock enabled and is currently locked. Otherwise setUnlocked runs.
        if (micSetupPresenter.deviceManager.activeDevice.isKnownVendorDevice()) {
            micSetupPresenter.view.refreshEqualizer();
            if (((DeviceSettingsPresenter) micSetupPresenter.device).isLockEnabled() && ((DeviceSettingsPresenter) micSetupPresenter.device).isLockOn()) {
                micSetupPresenter.view.setLocked();
            } else {
                micSetupPresenter.view.setUnlocked();
            }
        }
    }

    @Override
    public void setListener(MicSetupView.MicSetupViewListener listener) {
        this.presenter = listener;
    }

    @Override
    public void setActivity(AppCompatActivity appCompatActivity) {
        this.activity = appCompatActivity;
    }

    @Override
    public void setGain(final float dbValue) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Scales a dB value to 0..100 progress over gainMin..gainMax. With a range of 0 to
                // 60 dB, 36 dB gives 36 / 60 * 100 = 60, and onProgress maps progress 60 back to
                // 36 dB.
                MicSetupUI.this.gainSeekBar.setProgress((int) ((dbValue - MicSetupUI.this.gainMin) / (MicSetupUI.this.gainMax - MicSetupUI.this.gainMin) * 100.0f));
                Resources res = MicSetupUI.this.getResources();
                // Formats with one decimal in the default locale, so 36 dB shows as 36.0 or with
                // the locale's decimal separator.
                MicSetupUI.this.gainDbText.setText(String.format(res.getString(R.string.mic_gain_format), new Object[]{String.format("%.1f", dbValue), res.getString(R.string.txt_abbreviation_decibel_label)}));
            }
        });
    }

    @Override
    public void setCompressor(final int value) {
        // Queued like setCompressorLevels, so a level count set just before (which moves the
        // thumb back to the first interval) is applied first.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.compressorSeekBar.setProgress(value);
                MicSetupUI.this.invisibleCompressorValue.setText(String.valueOf(value));
            }
        });
    }

    @Override
    public void setCompressorLevels(final int numLevels) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // A count of exactly 3 selects the mono label set. Any other count keeps the
                // four-level labels, while setIntervals still receives numLevels.
                MicSetupUI.this.compressorSeekBar.setIntervalText(MicSetupUI.this.getResources().getStringArray(numLevels == 3 ? R.array.array_mono_compressor_str : R.array.array_four_levels_compressor_str));
                MicSetupUI.this.compressorSeekBar.setIntervals(numLevels);
            }
        });
    }

    @Override
    public void setHpf(final int value) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.hpfSeekBar.setProgress(value);
                MicSetupUI.this.invisibleHpfValue.setText(String.valueOf(value));
            }
        });
    }

    @Override
    public void setMonitorMix(final int monitorMix) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.monitorMixSeekBar.setEnabled(true);
                // The device value is shown inverted: device 0 puts the thumb at 100. For example,
                // device 30 gives inverted 70 and scaleMonitorMix gives 71. onProgress turns 71
                // back into 30.
                int inverted = 100 - monitorMix;
                MicSetupUI.this.monitorMixSeekBar.setProgress(MicSetupUI.this.scaleMonitorMix(inverted));

                // The inverted and the device value are both 50 at the same point, so using the
                // inverted value here hides the midpoint mark at the same position onProgress does.
                applyMonitorMidPoint(MicSetupUI.this, inverted);
                MicSetupUI.this.invisibleMonitorMixValue.setText(String.valueOf(inverted));
            }
        });
    }

    @Override
    public void setMode(final int val) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Values of 0 or below are ignored. beginRefresh uses -1 for "no mode".
                if (val > 0) {
                    MicSetupUI.this.radioListenersEnabled = false;
                    applyModeUi(MicSetupUI.this, val);
                }
            }
        });
    }

    @Override
    public void setLimiter(final boolean enabled) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.limiterSwitch.setChecked(enabled);
            }
        });
    }

    @Override
    public void setDeviceName(String deviceName) {
        this.deviceNameText.setText(deviceName);
    }

    @Override
    public void setBoost(final boolean isBoostOn) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.micGainSwitch.setChecked(isBoostOn);
                MicSetupUI.this.boostIcon.setVisibility(isBoostOn ? VISIBLE : GONE);
            }
        });
    }

    @Override
    public void setMeterValue(float level) {
        this.levelMeter.onLevel(level);
    }

    @Override
    public void setEqFrequencies(int[] eqBandFrequencies) {
        this.equalizerPanel.bandFrequencies = eqBandFrequencies;
    }

    @Override
    public void setSm7Eq(final int index) {
        final String[] presetStrings = getResources().getStringArray(R.array.array_sm7b_eq_str);
        // index picks both the radio button by child position and its label, so it must lie inside
        // the group's child count and the string array. These lookups run now on the calling
        // thread; only the check and the text are posted.
        final int id = this.sm7bFilterGroup.getChildAt(index).getId();
        final String text = presetStrings[index];
        this.handler.post(new CheckAndSetTextRunnable(this, id, text));
    }

    @Override
    public void setStereoMode(final MicDevice.StereoMode mode) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Each ordinal maps to the pager page of the same number. Any other ordinal leaves
                // the page unchanged and clears the header text. Moving the pager here fires
                // onPageSelected, which sends to the device only when pageHistory holds two
                // entries.
                int position = -1;
                String text = "";
                switch (mode.ordinal()) {
                    case 0:
                        position = 0;
                        text = MicSetupUI.this.context.getResources().getString(R.string.txt_mv88_stereo_mode);
                        break;
                    case 1:
                        position = 1;
                        text = MicSetupUI.this.context.getResources().getString(R.string.txt_pattern_mono_cardioid);
                        break;
                    case 2:
                        position = 2;
                        text = MicSetupUI.this.context.getResources().getString(R.string.txt_pattern_mono_bidirectional);
                        break;
                    case 3:
                        position = 3;
                        text = MicSetupUI.this.context.getResources().getString(R.string.txt_mv88_raw_midside_mode);
                        break;
                }
                if (position > -1) {
                    MicSetupUI.this.stereoPager.setCurrentItem(position);
                }
                MicSetupUI.this.stereoHeaderText.setText(text);
            }
        });
    }

    @Override
    public void setStereoSwapResult(final boolean result) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.stereoSwapSwitch.setChecked(result);
                MicSetupUI.this.stereoSwapIcon.setVisibility(result ? VISIBLE : GONE);
            }
        });
    }

    @Override
    public void setStereoWidth(final int angle) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Posts a second time from inside the first post, so the angle is applied one
                // queue turn later, behind anything queued in between.
                handler.post(new AngleUpdateRunnable(MicSetupUI.this, angle));

            }
        });

    }

    @Override
    public void setPresetLabel(String suggestedPresetFileName) {
        // Dialog strings in order: title, message, confirm label, cancel label, and the suggested
        // file name last.
        String[] displayMsg = {this.context.getResources().getString(R.string.txt_save_presets_title), this.context.getResources().getString(R.string.txt_save_presets_message), this.context.getResources().getString(R.string.txt_save), this.context.getResources().getString(R.string.txt_cancel_button), suggestedPresetFileName};
        this.saveDialog = FileDialogs.instance.showRenameDialog(this.context, displayMsg, new SavePresetCallback(), FileDialogs.DialogAction.SAVE);
    }

    @Override
    public void showFileExistsDialog(String presetFileName) {
        // Kept for OverwriteCallback, which reads it when the user confirms the overwrite.
        this.pendingFileName = presetFileName;
        String[] displayMsg = this.context.getResources().getStringArray(R.array.array_file_already_exists);
        this.overwriteDialog = FileDialogs.instance.showMessageDialog(this.context, displayMsg, new OverwriteCallback(), FileDialogs.DialogAction.OVERWRITE);
    }

    @Override
    public void onGainsChanged(float[] gainList) {
        int[] values = new int[gainList.length];

        // Each summary value is the band count minus gain / 2, truncated toward zero. With five
        // bands, +4 dB gives 5 - 2 = 3, 0 dB gives 5, -6 dB gives 5 + 3 = 8 and +3 dB gives 5 - 1
        // = 4, so a higher gain yields a smaller value.
        for (int i = 0; i < gainList.length; i++) {
            values[i] = gainList.length - (int) (gainList[i] / 2);
        }

        this.equalizerSummary.setValues(values);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed is true only for a user press, so setChecked calls from setLimiter, setBoost
        // and the other setters are not sent back to the device.
        if (buttonView.isPressed()) {
            switch (buttonView.getId()) {
                case R.id.sc_audio_meter:
                    MicSetupPresenter micSetupPresenter = (MicSetupPresenter) this.presenter;
                    ((DeviceSettingsPresenter) micSetupPresenter.device).advancedParams.setMetering(isChecked ? AudioDeviceController.Switch.ON : AudioDeviceController.Switch.OFF);
                    micSetupPresenter.analytics.reportTouchPanelMeteringChanged(isChecked);
                    return;
                case R.id.sc_dimming:
                    MicSetupPresenter micSetupPresenter2 = (MicSetupPresenter) this.presenter;
                    ((DeviceSettingsPresenter) micSetupPresenter2.device).advancedParams.setDimming(isChecked ? AudioDeviceController.Switch.ON : AudioDeviceController.Switch.OFF);
                    micSetupPresenter2.analytics.reportTouchPanelDimmingChanged(isChecked);
                    return;
                case R.id.sc_limiter:
                    ((MicSetupPresenter) this.presenter).setLimiterEnabled(isChecked);
                    return;
                case R.id.sc_micgain:
                    ((MicSetupPresenter) this.presenter).setBoostEnabled(isChecked);
                    return;
                case R.id.switchStereoSwap:
                    ((MicSetupPresenter) this.presenter).setStereoSwapEnabled(isChecked);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.custom_preset_layout:
                MicSetupPresenter micSetupPresenter = (MicSetupPresenter) this.presenter;
                // Opens preset selection with the active device's name, firmware version and DSP
                // version. activeDevice must be a DefaultAudioDevice for the name cast.
                micSetupPresenter.callback.startPresetSelect(((DefaultAudioDevice) micSetupPresenter.deviceManager.activeDevice).name, micSetupPresenter.deviceManager.activeDevice.getFirmwareVersion(), micSetupPresenter.deviceManager.activeDevice.getEngine().getDspVersion());
                return;
            case R.id.iv_monitor_mix:
                // The icon toggles the monitor container, while a tap on the container itself can
                // only hide it.
                this.monitorContainer.setVisibility(monitorContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return;
            case R.id.mic_setup_lock:
                MicSetupPresenter micSetupPresenter2 = (MicSetupPresenter) this.presenter;
                // The lock command depends on isLockOn: OFF when it returns true, ON
                // otherwise.
                boolean lockOn = ((DeviceSettingsPresenter) micSetupPresenter2.device).isLockOn();
                if (lockOn) {
                    ((DeviceSettingsPresenter) micSetupPresenter2.device).advancedParams.setLock(AudioDeviceController.Switch.OFF);
                    return;
                } else {
                    ((DeviceSettingsPresenter) micSetupPresenter2.device).advancedParams.setLock(AudioDeviceController.Switch.ON);
                    return;
                }
            case R.id.monitor_container:
                if (this.monitorContainer.getVisibility() == View.VISIBLE) {
                    this.monitorContainer.setVisibility(GONE);
                    return;
                }
                return;
            case R.id.preset_add_new:
                ((MicSetupPresenter) this.presenter).refreshPresetLabel();
                return;
            case R.id.rl_advanced_settings_limiter:
                // The row layouts flip their switch in code and send the new state themselves. A
                // setChecked from code fails the isPressed test in the switch handler, so the
                // command would otherwise never go out.
                boolean updatedChecked = !this.limiterSwitch.isChecked();
                this.limiterSwitch.setChecked(updatedChecked);
                ((MicSetupPresenter) this.presenter).setLimiterEnabled(updatedChecked);
                return;
            case R.id.rl_advanced_settings_mic_gain_boost:
                boolean isChecked = !this.micGainSwitch.isChecked();
                this.micGainSwitch.setChecked(isChecked);
                ((MicSetupPresenter) this.presenter).setBoostEnabled(isChecked);
                return;
            case R.id.rl_equalizer_header:
                this.equalizerPanel.show();
                return;
            case R.id.rl_stereo_swap:
                boolean isChecked2 = !this.stereoSwapSwitch.isChecked();
                this.stereoSwapSwitch.setChecked(isChecked2);
                ((MicSetupPresenter) this.presenter).setStereoSwapEnabled(isChecked2);
                return;
            default:
                return;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Blocked while radioListenersEnabled is false, that is, from setMode or refreshModeLayout
        // until setModeUI finishes. This keeps the checks made by setModeUI from being sent back.
        if (this.radioListenersEnabled) {
            int mode = -1;
            if (group == this.modeGroup) {
                // Mode numbers depend on vocalMode: acoustic sends 2 and flat sends 3 in vocal
                // mode, and they send 3 and 5 otherwise, matching how setModeUI shows them. An id
                // not listed leaves mode at -1, and that value is still sent.
                switch (checkedId) {
                    case R.id.acoustic:
                        mode = vocalMode ? 2 : 3;
                        break;
                    case R.id.band:
                        mode = 4;
                        break;
                    case R.id.flat:
                        mode = vocalMode ? 3 : 5;
                        break;
                    case R.id.sing:
                        mode = 2;
                        break;
                    case R.id.vocal:
                        mode = 1;
                        break;
                }

                ((MicSetupPresenter) presenter).setDeviceMode(mode);
            } else if (group == this.sm7bFilterGroup) {
                // Maps each filter button id to a preset from 0 to 3 and sends it. An id not
                // listed sends -1.
                switch (checkedId) {
                    case R.id.sm7b_75_minus_6db:
                        mode = 1;
                        break;
                    case R.id.sm7b_75_plus_3db:
                        mode = 3;
                        break;
                    case R.id.sm7b_flat:
                        mode = 0;
                        break;
                    case R.id.sm7b_plus_3db:
                        mode = 2;
                        break;
                }

                ((MicSetupPresenter) presenter).setEqPreset(mode);
            } else if (group == this.positionGroup) {
                // Both groups stay dimmed and disabled until setModeUI re-enables them after the
                // device reports a mode, which blocks further taps in the meantime.
                setToneAndPositionEnabled(false);
                setMicPosition(checkedId);
            } else if (group == this.toneGroup) {
                // The new toneIndex is combined with the current positionIndex. For example, far
                // (1) with natural (1) sends PRESET_MODE_TABLE[1][1] = 5. An id not listed keeps
                // the previous toneIndex.
                setToneAndPositionEnabled(false);
                switch (checkedId) {
                    case R.id.tone_brighter:
                        toneIndex = 2;
                        break;
                    case R.id.tone_darker:
                        toneIndex = 0;
                        break;
                    case R.id.tone_natural:
                        toneIndex = 1;
                        break;
                }

                ((MicSetupPresenter) presenter).setDeviceMode(PRESET_MODE_TABLE[positionIndex][toneIndex]);
            }
        }
    }

    @Override
    public void showMonoLayout() {
        // The mono layout hides the sing and band buttons, leaving vocal, acoustic and flat, the
        // three modes the vocal branch of setModeUI shows.
        this.vocalMode = true;
        this.singButton.setVisibility(GONE);
        this.bandButton.setVisibility(GONE);
    }

    @Override
    public void refreshOutputLayout() {
        // Restores all five mode buttons and the non-vocal mode numbering.
        this.vocalMode = false;
        this.singButton.setVisibility(VISIBLE);
        this.bandButton.setVisibility(VISIBLE);
    }

    /**
     * Shows a device mode in one of three layouts. Tab mode covers modes 1 to 7: tab 1 for mode 1,
     * and tab 0 with position and tone for 2 to 7. The five-button layout checks one button each
     * for 1 to 4 and flat for 5 to 7. The vocal set covers 1 vocal, 2 acoustic and 3 flat. Values
     * outside a layout's range select nothing. Every path ends by enabling radio callbacks and
     * scheduling a resize.
     */
    private void setModeUI(int val) {
        if (!this.vocalMode) {
            if (this.tabModeActive) {
                if (val >= 1 && val <= 7) {
                    this.modeLayout.setVisibility(GONE);
                    // A repeated mode is skipped unless the progress dialog is still up. beginRefresh
                    // sets currentMode to -1 so that the first report after a reset is always
                    // applied.
                    if (this.currentMode != val || (this.progressHelper.dialog != null && this.progressHelper.dialog.isShowing())) {
                        this.currentMode = val;
                        if (val == 1) {
                            selectTab(1);
                        } else {
                            // Example: mode 3 reads index 2, which gives position 0 (near) and
                            // tone 0 (darker). Both groups are checked by child position, so their
                            // child order must follow these indices. Each check fires
                            // onCheckedChanged, which is muted only while radioListenersEnabled is
                            // false.
                            this.positionIndex = PRESET_POSITIONS[val - 1];
                            this.positionGroup.check(this.positionGroup.getChildAt(this.positionIndex).getId());
                            this.micPositionImage.setImageResource(MIC_POSITION_IMAGES[this.positionIndex]);
                            this.toneIndex = PRESET_TONES[val - 1];
                            this.toneGroup.check(this.toneGroup.getChildAt(this.toneIndex).getId());
                            selectTab(0);
                        }
                        // Undoes the dimming applied by the position and tone handlers and the tab
                        // disable applied by onTabSelected, now that the device has reported.
                        setToneAndPositionEnabled(true);
                        this.settingModeTabs.setEnabled(true);
                    }
                }

            } else {
                // Without tabs the mode radio group is shown, and a posted task hides the preset
                // containers.
                this.modeLayout.setVisibility(VISIBLE);
                hidePositionAndTone();
                switch (val) {
                    case 1:
                        this.vocalButton.setChecked(true);
                        this.titleText.setText(R.string.txt_preset_detail_mode_vocal);
                        break;
                    case 2:
                        this.singButton.setChecked(true);
                        this.titleText.setText(R.string.txt_preset_detail_mode_sing);
                        break;
                    case 3:
                        this.acousticButton.setChecked(true);
                        this.titleText.setText(R.string.txt_preset_detail_mode_acoustic);
                        break;
                    case 4:
                        this.bandButton.setChecked(true);
                        this.titleText.setText(R.string.txt_preset_detail_mode_band);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        this.flatButton.setChecked(true);
                        this.titleText.setText(R.string.txt_preset_detail_mode_flat);
                        break;
                }
            }
        } else {
            this.modeLayout.setVisibility(VISIBLE);
            hidePositionAndTone();
            if (val == 1) {
                this.modeGroup.check(R.id.vocal);
                this.titleText.setText(R.string.txt_preset_detail_mode_vocal);
            } else if (val == 2) {
                this.modeGroup.check(R.id.acoustic);
                this.titleText.setText(R.string.txt_preset_detail_mode_acoustic);
            } else if (val == 3) {
                this.modeGroup.check(R.id.flat);
                this.titleText.setText(R.string.txt_preset_detail_mode_flat);
            }
        }
        // Reopens radio callbacks on every path, including values that selected nothing.
        this.radioListenersEnabled = true;
        // Same 100 ms ResizeVideoRunnable that refreshLater schedules, queued after the layout
        // changes above.
        this.handler.postDelayed(new ResizeVideoRunnable(this), 100);
    }

    // Maps a monitor mix value to seek bar progress, leaving a gap around the midpoint.
    public final int scaleMonitorMix(int value) {
        // Values under 50 are scaled by 47.5 / 50; values over 50 are scaled the same way and
        // shifted up by 5, truncating. For example, 30 gives 28, 70 gives 66 + 5 = 71, 100 gives
        // 100 and 50 stays 50. Inputs 49 and 51 give 46 and 53, so progress 47 to 52 is never
        // produced except 50 itself.
        int scaled = value;
        if (scaled < 50) {
            scaled = (int) (scaled * 47.5f / 50.0f);
        } else if (scaled > 50) {
            scaled = ((int) (scaled * 47.5f / 50.0f)) + 5;
        }
        return scaled;
    }

    /**
     * Sets the row from the tapped id and sends the table cell with the current toneIndex. For
     * example, near with brighter sends [0][2] = 4. An id not listed keeps the previous row.
     */
    public void setMicPosition(int viewId) {
        switch (viewId) {
            case R.id.mic_pos_far:
                this.positionIndex = 1;
                break;
            case R.id.mic_pos_near:
                this.positionIndex = 0;
                break;
        }

        ((MicSetupPresenter) this.presenter).setDeviceMode(PRESET_MODE_TABLE[this.positionIndex][this.toneIndex]);
    }

    @Override
    public void onPageSelected(int position) {
        // Resets every dot and then marks the selected page. A missing drawable returns before
        // anything else, so no mode is sent either.
        for (int i = 0; i < dotCount; i++) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.dot_unselected);

            if (drawable == null) {
                return;
            }
            dots[i].setImageDrawable(drawable);
        }

        dots[position].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.dot_selected));

        // Sends the mode only when exactly two values have arrived through onPageScrollStateChanged
        // since the last idle state. Otherwise it only logs.
        if (pageHistory.size() == 2) {
            MicDevice.StereoMode mode;

            switch (position) {
                case 0:
                    mode = MicDevice.StereoMode.LR_STEREO;
                    break;
                case 1:
                    mode = MicDevice.StereoMode.MONO;
                    break;
                case 2:
                    mode = MicDevice.StereoMode.BI_DIRECTIONAL;
                    break;
                case 3:
                    mode = MicDevice.StereoMode.MS_RAW;
                    break;
                default:
                    return;
            }
            ((MicSetupPresenter) presenter).setDeviceStereoMode(mode);
        } else {
            Logs.logger.debug("MicSetupUI", "onPageSelected command not sent");
        }

    }

    @Override
    public void onAngleSelected(final boolean manual, final int angle) {
        // Only a manual change reaches the device. The angle must be one of 60 to 135 in steps of
        // 15. Any other value sends no width but is still reported to analytics.
        if (manual) {
            MicSetupPresenter micSetupPresenter = (MicSetupPresenter) this.presenter;
            MicDevice micDevice = micSetupPresenter.device;
            MicDevice.BeamWidth beamWidth = null;
            switch (angle) {
                case 60:
                    beamWidth = MicDevice.BeamWidth.WIDTH_60_DEG;
                    break;
                case 75:
                    beamWidth = MicDevice.BeamWidth.WIDTH_75_DEG;
                    break;
                case 90:
                    beamWidth = MicDevice.BeamWidth.WIDTH_90_DEG;
                    break;
                case 105:
                    beamWidth = MicDevice.BeamWidth.WIDTH_105_DEG;
                    break;
                case 120:
                    beamWidth = MicDevice.BeamWidth.WIDTH_120_DEG;
                    break;
                case 135:
                    beamWidth = MicDevice.BeamWidth.WIDTH_135_DEG;
                    break;
            }

            if (beamWidth != null) {
                ((DeviceSettingsPresenter) micDevice).applyStereoWidth(beamWidth);
            }
            micSetupPresenter.analytics.reportStereoWidth(angle);
        }
    }

    @Override
    public void onIntervalSelected(CustomSeekBarWithIntervals seekBar, int interval) {
        // interval indexes the enum's values(), so it must be below the number of constants. The
        // same constant is sent to the device, and its name is sent to analytics.
        switch (seekBar.getId()) {
            case R.id.seekbar_compressor:
                MicSetupPresenter micSetupPresenter = (MicSetupPresenter) this.presenter;
                ((DeviceSettingsPresenter) micSetupPresenter.device).advancedParams.setCompressor(AudioDeviceController.CompressorMode.values()[interval]);
                micSetupPresenter.analytics.reportCompressorChanged(AudioDeviceController.CompressorMode.values()[interval].toString());
                return;
            case R.id.seekbar_hpf:
                MicSetupPresenter micSetupPresenter2 = (MicSetupPresenter) this.presenter;
                ((DeviceSettingsPresenter) micSetupPresenter2.device).advancedParams.setHpf(AudioDeviceController.HpfMode.values()[interval]);
                micSetupPresenter2.analytics.reportHighPassFilterChanged(AudioDeviceController.HpfMode.values()[interval].toString());
                return;
            default:
                return;
        }
    }

    @Override
    public void onBandChanged(int band, float gain) {
        DeviceSettingsPresenter device = (DeviceSettingsPresenter) ((MicSetupPresenter) this.presenter).device;
        // Updates are enabled at once, but the band gain reaches the device 200 ms later, through
        // the device's own handler.
        device.setUpdatesEnabled(true);
        device.handler.postDelayed(new EqBandTask(device, band, gain), 200);
    }

    @Override
    public void setEqBand(final int band, final float gain) {
        // band is the 1-based band number; bands outside 1..5 throw when stored.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.equalizerPanel.setBandGain(band, gain);
                MicSetupUI.this.bandGains[band - 1] = gain;
                // The icon shows while any band is non-zero. For example, gains 0, 0, 1.5, 0, 0
                // stop the scan at index 2 and show it, while all zeros hide it.
                boolean anyBandSet = false;
                int i = 0;
                while (true) {
                    if (i >= 5) {
                        break;
                    } else if (MicSetupUI.this.bandGains[i] != 0.0f) {
                        anyBandSet = true;
                        break;
                    } else {
                        i++;
                    }
                }
                MicSetupUI.this.equalizerIcon.setVisibility(!anyBandSet ? GONE : VISIBLE);
            }
        });
    }

    @Override
    public void reportDeviceConnectedDelayed(long delay) {
        // The spinner shows now and is dismissed after delay ms by a Handler bound to the calling
        // thread's Looper. This must therefore be called from a thread that has a Looper.
        this.progressHelper.showProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.progressHelper.dismissProgress();
                MicSetupPresenter presenter = (MicSetupPresenter) MicSetupUI.this.presenter;
                // Analytics are logged only for a device of the known vendor with a known status.
                if (presenter.deviceManager != null && presenter.deviceManager.activeDevice.isKnownVendorDevice()) {
                    presenter.analytics.reportDeviceConnected(
                            ((DefaultAudioDevice) presenter.deviceManager.activeDevice).name, presenter.deviceManager.activeDevice.getFirmwareVersion(), presenter.deviceManager.activeDevice.getSerialNumber(), presenter.deviceManager.activeDevice.getInterfaceId()
                    );
                }
            }
        }, delay);
    }

    @Override
    public void showDeviceControls() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Recomputes the orientation layout only once the scroll view is visible again.
                MicSetupUI.this.scrollView.setVisibility(VISIBLE);
                int orientation = MicSetupUI.this.context.getResources().getConfiguration().orientation;
                updateMonitorMixMargin(orientation);
                updateMeterLayout(orientation);
            }
        });
    }

    /**
     * Leaves the controls hidden and tells the user that this microphone has no settings here.
     */
    @Override
    public void showUnsupportedDevice() {
        // The controls stay hidden. The message dialog reuses DeleteCallback, which only dismisses
        // it.
        this.scrollView.setVisibility(GONE);
        String[] strings = {this.context.getResources().getString(R.string.txt_unsupported_device), this.context.getResources().getString(R.string.txt_unsupported_device_message), this.context.getResources().getString(R.string.txt_ok_button)};
        this.deleteDialog = FileDialogs.instance.showMessageDialog(this.context, strings, new DeleteCallback(), FileDialogs.DialogAction.DELETE);
    }

    @Override
    public void showBoost() {
        // Some show and hide methods use activity.runOnUiThread instead of handler. On the UI
        // thread these run immediately rather than after posts already queued on handler.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.micGainBoostLayout.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void showEq() {
        this.equalizerHeaderLayout.setVisibility(VISIBLE);
    }

    @Override
    public void showCompressor() {
        this.compressorLayout.setVisibility(VISIBLE);
    }

    @Override
    public void showStereoLayout() {
        this.stereoMicLayout.setVisibility(VISIBLE);
    }

    @Override
    public void showStereoSwap() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.stereoSwapLayout.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void showHpf() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.hpfLayout.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void showDimmingAndMetering() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.ledBehaviourContainer.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void showGain() {
        // The range is copied now, on the calling thread, so a setGain posted after this call
        // scales against it. Only the visibility change is posted.
        this.gainMin = ((MicSetupPresenter) this.presenter).gainMin;
        this.gainMax = ((MicSetupPresenter) this.presenter).gainMax;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.micGainTextContainer.setVisibility(VISIBLE);
                MicSetupUI.this.gainSeekBar.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void hideMultiChannel() {
        if (this.channelModeText != null) {
            this.channelModeText.setText(this.context.getResources().getString(R.string.txt_channel_mono));
        }
    }

    @Override
    public void showMultiChannel() {
        if (this.channelModeText != null) {
            this.channelModeText.setText(this.context.getResources().getString(R.string.txt_channel_stereo));
        }
    }

    @Override
    public void setModelLayout(int productModel) {
        int resourceMv;
        // Product models 1 to 5 choose a header picture. Any other value passes 0 to
        // setImageResource.
        switch (productModel) {
            case 1:
                resourceMv = R.drawable.device_header_mv7;
                break;
            case 2:
                resourceMv = R.drawable.device_header_mv88plus;
                break;
            case 3:
                resourceMv = R.drawable.device_header_mvi;
                break;
            case 4:
                resourceMv = R.drawable.device_header_mv5;
                break;
            case 5:
                resourceMv = R.drawable.device_header_mv51;
                break;
            default:
                resourceMv = 0;
                break;
        }
        if (this.deviceHeaderImage != null) {
            this.deviceHeaderImage.setVisibility(VISIBLE);
            this.deviceHeaderImage.setImageResource(resourceMv);
        }
        if (this.deviceHeaderImageSmall != null) {
            this.deviceHeaderImageSmall.setImageResource(resourceMv);
        }
    }

    @Override
    public void showMonitorMix() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.monitorMixIcon.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void showLock() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.lockIcon.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void clearLock() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.lockIcon.setVisibility(GONE);
            }
        });
    }

    @Override
    public void hideHpf() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.hpfLayout.setVisibility(GONE);
            }
        });
    }

    @Override
    public void hideBoost() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.boostIcon.setVisibility(GONE);
                MicSetupUI.this.micGainBoostLayout.setVisibility(GONE);
            }
        });
    }

    @Override
    public void hideEq() {
        this.equalizerHeaderLayout.setVisibility(GONE);
    }

    @Override
    public void hideCompressor() {
        this.compressorLayout.setVisibility(GONE);
    }

    @Override
    public void hideStereoLayout() {
        this.stereoMicLayout.setVisibility(GONE);
    }

    public void hidePositionAndTone() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.micPositionContainer.setVisibility(GONE);
                MicSetupUI.this.toneContainer.setVisibility(GONE);
                MicSetupUI.this.sm7bFilterContainer.setVisibility(GONE);
            }
        });
    }

    @Override
    public void disableHpf() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.hpfIcon.setVisibility(GONE);
            }
        });
    }

    @Override
    public void hideStereoSwap() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.stereoSwapLayout.setVisibility(GONE);
            }
        });
    }

    @Override
    public void hideMonitorMix() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.monitorContainer.setVisibility(GONE);
                MicSetupUI.this.monitorMixIcon.setVisibility(GONE);
            }
        });
    }

    @Override
    public void hideDimmingAndMetering() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.ledBehaviourContainer.setVisibility(GONE);
            }
        });
    }

    @Override
    public void hideGain() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.micGainTextContainer.setVisibility(GONE);
                MicSetupUI.this.gainSeekBar.setVisibility(GONE);
            }
        });
    }

    @Override
    public void hideProgress() {
        this.progressHelper.dismissProgress();
    }

    @Override
    public void enableDimming() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.dimmingSwitch.setChecked(true);
            }
        });
    }

    @Override
    public void disableDimming() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.dimmingSwitch.setChecked(false);
            }
        });
    }

    @Override
    public void enableMetering() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.audioMeterSwitch.setChecked(true);
            }
        });
    }

    @Override
    public void disableMetering() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.audioMeterSwitch.setChecked(false);
            }
        });
    }

    @Override
    public void setLocked() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The two overlay buttons and disableMonitorView become visible while locked, and
                // setUnlocked hides all three again.
                MicSetupUI.this.lockIcon.setImageDrawable(MicSetupUI.this.context.getDrawable(R.drawable.ic_lock));
                MicSetupUI.this.propertiesOverlayButton.setVisibility(View.VISIBLE);
                MicSetupUI.this.tabOverlayButton.setVisibility(View.VISIBLE);
                MicSetupUI.this.disableMonitorView.setVisibility(View.VISIBLE);
                // Both lock setters schedule a resize 100 ms after the visibility change.
                MicSetupUI.refreshLater(MicSetupUI.this);
            }
        });
    }

    @Override
    public void setUnlocked() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.lockIcon.setImageDrawable(MicSetupUI.this.context.getDrawable(R.drawable.ic_unlock));
                MicSetupUI.this.propertiesOverlayButton.setVisibility(View.GONE);
                MicSetupUI.this.tabOverlayButton.setVisibility(View.GONE);
                MicSetupUI.this.disableMonitorView.setVisibility(View.GONE);
                MicSetupUI.refreshLater(MicSetupUI.this);
            }
        });
    }

    @Override
    public void beginRefresh() {
        // Returns the screen to its empty state before a device reports. It hides sections and
        // icons, closes the EQ dialog and the four dialogs this class opens, and sets currentMode
        // to -1 so that the next setModeUI in tab mode always applies.
        this.modeLayout.setVisibility(View.GONE);
        this.scrollView.setVisibility(View.GONE);
        this.micGainBoostLayout.setVisibility(View.GONE);
        this.equalizerIcon.setVisibility(View.GONE);
        this.modeTabContainer.setVisibility(View.GONE);
        this.equalizerPanel.dismiss();
        disableHpf();
        this.stereoSwapIcon.setVisibility(View.GONE);
        this.boostIcon.setVisibility(View.GONE);
        this.lockIcon.setVisibility(View.GONE);
        this.micPositionContainer.setVisibility(View.GONE);
        this.toneContainer.setVisibility(View.GONE);
        this.sm7bFilterContainer.setVisibility(View.GONE);
        this.ledBehaviourContainer.setVisibility(View.GONE);
        // Unlike the sections above, the monitor container is hidden through a post, so the hide
        // runs after any monitor change already queued.
        handler.post(new HideMonitorTask(this));
        dismissDialog(this.saveDialog);
        dismissDialog(this.overwriteDialog);
        dismissDialog(this.invalidNameDialog);
        dismissDialog(this.deleteDialog);
        // LayoutResetTask runs 100 ms later, after the posted hides.
        this.handler.postDelayed(new LayoutResetTask(this), 100);
        int orientation = this.context.getResources().getConfiguration().orientation;
        updateMonitorMixMargin(orientation);
        updateMeterLayout(orientation);
        monitorMixIcon.setVisibility(GONE);
        currentMode = -1;
    }

    public final void hideMonitorLater() {
        this.handler.post(new HideMonitorTask(this));
    }

    @Override
    public void refreshModeLayout() {
        // Dims the mode buttons and blocks radio callbacks. setEqMode restores full alpha and ends
        // in setModeUI, which re-enables the callbacks.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.flatButton.setAlpha(0.2f);
                MicSetupUI.this.vocalButton.setAlpha(0.2f);
                MicSetupUI.this.singButton.setAlpha(0.2f);
                MicSetupUI.this.acousticButton.setAlpha(0.2f);
                MicSetupUI.this.bandButton.setAlpha(0.2f);
                MicSetupUI.this.radioListenersEnabled = false;
            }
        });
    }

    @Override
    public void setEqMode(final int mode) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.flatButton.setAlpha(1.0f);
                MicSetupUI.this.vocalButton.setAlpha(1.0f);
                MicSetupUI.this.singButton.setAlpha(1.0f);
                MicSetupUI.this.acousticButton.setAlpha(1.0f);
                MicSetupUI.this.bandButton.setAlpha(1.0f);
                applyModeUi(MicSetupUI.this, mode);
            }
        });
    }

    @Override
    public void showCustomPresetLabel() {
        // Reuses the message dialog and DeleteCallback. deleteDialog is overwritten, so only the
        // latest of these dialogs is dismissed by beginRefresh or DeleteCallback.
        String[] strings = {this.context.getResources().getString(R.string.txt_instrument_input), this.context.getResources().getString(R.string.txt_instrument_input_message), this.context.getResources().getString(R.string.txt_ok_button)};
        this.deleteDialog = FileDialogs.instance.showMessageDialog(this.context, strings, new DeleteCallback(), FileDialogs.DialogAction.DELETE);
    }

    public final void setToneAndPositionEnabled(boolean enable) {
        // Disabled buttons also drop to 0.2 alpha, the same dim level that refreshModeLayout uses.
        for (int i = 0; i < this.positionGroup.getChildCount(); i++) {
            this.positionGroup.getChildAt(i).setEnabled(enable);
            this.positionGroup.getChildAt(i).setAlpha(enable ? 1.0f : 0.2f);
        }
        for (int i2 = 0; i2 < this.toneGroup.getChildCount(); i2++) {
            this.toneGroup.getChildAt(i2).setEnabled(enable);
            this.toneGroup.getChildAt(i2).setAlpha(enable ? 1.0f : 0.2f);
        }
    }

    @Override
    public void showStereoSwapIcon() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.stereoSwapIcon.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void hideStereoSwapIcon() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.stereoSwapIcon.setVisibility(GONE);
            }
        });
    }

    public final void setSettingsVisible(boolean enable) {
        // true is the preset view of tab 0: position and tone are shown, and filter, limiter,
        // compressor and gain are hidden. false is the reverse for tab 1. Gain goes through
        // hideGain or showGain, so showing it also refreshes gainMin and gainMax from the
        // presenter.
        if (this.micPositionContainer != null) {
            this.micPositionContainer.setVisibility(enable ? VISIBLE : GONE);
        }
        if (this.toneContainer != null) {
            this.toneContainer.setVisibility(enable ? VISIBLE : GONE);
        }
        if (this.sm7bFilterContainer != null) {
            this.sm7bFilterContainer.setVisibility(enable ? GONE : VISIBLE);
        }
        if (this.limiterLayout != null) {
            this.limiterLayout.setVisibility(enable ? GONE : VISIBLE);
        }
        if (this.compressorLayout != null) {
            this.compressorLayout.setVisibility(enable ? GONE : VISIBLE);
        }
        if (enable) {
            hideGain();
        } else {
            showGain();
        }
    }

    public final void selectTab(int position) {
        // The flag is set only when selecting will actually fire onTabSelected, which clears it.
        // Setting it for the tab already selected would leave it set, and the next user tap would
        // then be taken as a change from code. Settings visibility is applied in both cases.
        if (this.settingModeTabs.getSelectedTabPosition() != position) {
            this.tabChangeFromCode = true;
            TabLayout.Tab tab = this.settingModeTabs.getTabAt(position);
            if (tab != null) {
                tab.select();
            }
        }
        setSettingsVisible(position == 0);
    }

    @Override
    public void enableHpf() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                MicSetupUI.this.hpfIcon.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void hideModeTabs() {
        this.tabModeActive = false;
        this.modeTabContainer.setVisibility(View.GONE);
    }

    @Override
    public void showModeContainer() {
        // Enters tab mode. setModeUI reads tabModeActive on its next run.
        this.tabModeActive = true;
        this.modeTabContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshEqualizer() {
        if (this.equalizerPanel != null && this.equalizerPanel.isShowing()) {
            this.equalizerPanel.dismiss();
            this.equalizerPanel.show();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public final void updateMonitorMixMargin(int orientation) {
        if (this.monitorMixLayout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) monitorMixLayout.getLayoutParams();

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape offsets the layout by half the full display width in pixels from
                // system metrics, for example 1200 px on a 2400 px wide display. Portrait removes
                // the offset.
                int scaledWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                params.setMarginStart(scaledWidth / 2);
            } else {
                params.setMarginStart(0);
            }

            this.monitorMixLayout.setLayoutParams(params);
        }
    }

    @Override
    public void setOrientation(int orientation) {
        updateMonitorMixMargin(orientation);
        updateMeterLayout(orientation);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // ViewPager states are 0 idle, 1 dragging and 2 settling. An idle state is added and then
        // cleared, so the list holds only the non-idle states since the last idle. A user swipe
        // usually adds 1 and then 2 before onPageSelected, which gives the size of 2 that
        // onPageSelected checks.
        pageHistory.add(state);

        if (state == 0) {
            pageHistory.clear();
        }
    }

    @Override
    public void onMixToggled(boolean isEnabled) {
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onProgress(SeekBar seekBar, int progress) {
        int sendProgress;
        MicSetupPresenter micSetupPresenter;

        if (seekBar != null) {
            switch (seekBar.getId()) {
                case R.id.seekbar_monitor_mix:
                    sendProgress = progress;

                    // The progress is inverted back first and then unscaled. Example: progress 71
                    // becomes 29, and 29 * 50 / 47.5 = 30.5 truncates to 30. Progress 28 becomes
                    // 72, then 67 after removing the gap, then 70. Progress 50 sends 50.
                    sendProgress = 100 - sendProgress;

                    // Inverse of scaleMonitorMix: maps seek bar progress back to the monitor mix value.
                    if (sendProgress < 50) {
                        sendProgress = (int) ((((float) (sendProgress * 50)) / 47.5f));
                    } else if (sendProgress > 50) {
                        sendProgress -= 5;
                        sendProgress = (int) ((((float) (sendProgress * 50)) / 47.5f));
                    }

                    micSetupPresenter = (MicSetupPresenter) presenter;
                    ((DeviceSettingsPresenter) micSetupPresenter.device).advancedParams.setMonitorMix(sendProgress);
                    micSetupPresenter.analytics.reportMonitorMixChanged(sendProgress);
                    // The midpoint mark is set from the device value and is hidden only at exactly
                    // 50.
                    this.setMonitorMixMidPointView(sendProgress);

                    break;

                // Gain is the inverse of setGain. With gainMin 0 and gainMax 60, progress 60 sends
                // 60 / 100 * 60 + 0 = 36 dB. This reads the presenter's range, not the copy kept
                // in this class.
                case R.id.sek_gain:
                    micSetupPresenter = (MicSetupPresenter) presenter;
                    ((DeviceSettingsPresenter) micSetupPresenter.device).advancedParams.setGain((micSetupPresenter.gainMax - micSetupPresenter.gainMin) / 100.0f * progress + micSetupPresenter.gainMin);

                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The mark disappears exactly at 50 but keeps its space in the layout.
     */
    private void setMonitorMixMidPointView(int progress) {
        int visibility = View.VISIBLE;

        if (progress == 50) {
            visibility = View.INVISIBLE;
        }

        monitorMidpointImage.setVisibility(visibility);
    }

    /**
     * Static wrapper around setModeUI, called from the Runnables posted by setMode and setEqMode.
     */
    public static void applyModeUi(MicSetupUI micSetupUI, int val) {
        micSetupUI.setModeUI(val);
    }

    /**
     * Static wrapper used by the Runnable in setMonitorMix.
     */
    public static void applyMonitorMidPoint(MicSetupUI micSetupUI, int progress) {
        micSetupUI.setMonitorMixMidPointView(progress);
    }

    /**
     * Schedules the same 100 ms ResizeVideoRunnable that setModeUI schedules. The lock setters use
     * it.
     */
    public static void refreshLater(MicSetupUI micSetupUI) {
        micSetupUI.handler.postDelayed(new ResizeVideoRunnable(micSetupUI), 100);
    }


    /**
     * Handles the save dialog. onInvalidName shows the message dialog with the invalid-filename
     * title. onNameValid is the path that saves, and only for SAVE.
     */
    public class SavePresetCallback extends NameValidator {
        /**
         * Only MicSetupUI creates this callback.
         */
        private SavePresetCallback() {
        }

        @Override
        public void onInvalidName(String filename, FileDialogs.DialogAction action) {
            String title = MicSetupUI.this.context.getResources().getString(R.string.txt_filename_invalid_title);
            String okLabel = MicSetupUI.this.context.getResources().getString(R.string.txt_ok_button);
            // The invalid-name message uses OverwriteCallback with the original action, so
            // confirming it for SAVE reopens the naming dialog through refreshPresetLabel.
            MicSetupUI.this.invalidNameDialog = FileDialogs.instance.showMessageDialog(MicSetupUI.this.context, new String[]{title, filename, okLabel}, new OverwriteCallback(), action);
        }

        @Override
        public void onNameValid(View view, String filename, FileDialogs.DialogAction action) {
            if (action.equals(FileDialogs.DialogAction.SAVE)) {
                MicSetupPresenter presenter = (MicSetupPresenter) MicSetupUI.this.presenter;
                PresetStore store = (PresetStore) presenter.presets;
                // An existing name goes to showFileExistsDialog, which stores it for
                // OverwriteCallback. A new name saves the current settings, exported as JSON,
                // under that name and reports the device mode to analytics.
                if (store.presetNames.contains(filename)) {
                    presenter.view.showFileExistsDialog(filename);
                } else {
                    PresetHolder holder = presenter.presets;
                    String exportJson = ((PresetExporter) presenter.telemetry).exportPresetJson();
                    ((PresetStore) holder).savePreset(exportJson, filename);
                    presenter.analytics.reportCustomPresetSaved(((DeviceSettingsPresenter) presenter.device).getMode());
                }
            }
        }
    }

    /**
     * Used by both single-button message dialogs. On DELETE it closes whatever deleteDialog
     * currently holds.
     */
    public class DeleteCallback implements FileDialogs.DialogListener {
        private DeleteCallback() {
        }

        @Override
        public void onActionClick(View view, FileDialogs.DialogAction action) {
            if (action == FileDialogs.DialogAction.DELETE) {
                MicSetupUI.this.dismissDialog(MicSetupUI.this.deleteDialog);
            }
        }

        @Override
        public void onNegativeClick(View view) {
        }
    }

    /**
     * Null dialogs and dialogs that are not showing are ignored, so beginRefresh can call this for
     * dialogs that were never opened.
     */
    public final void dismissDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }


    /**
     * Serves both the overwrite prompt and the invalid-name message.
     */
    public class OverwriteCallback implements FileDialogs.DialogListener {
        private OverwriteCallback() {
        }

        /**
         * Declining returns to the naming step.
         */
        @Override
        public void onNegativeClick(View view) {
            ((MicSetupPresenter) MicSetupUI.this.presenter).refreshPresetLabel();
        }

        @Override
        public void onActionClick(View view, FileDialogs.DialogAction action) {
            // SAVE comes from the invalid-name message and returns to naming. OVERWRITE saves the
            // exported settings under pendingFileName, and unlike a new save it sends no analytics
            // report.
            if (action.equals(FileDialogs.DialogAction.SAVE)) {
                ((MicSetupPresenter) MicSetupUI.this.presenter).refreshPresetLabel();
            } else if (action.equals(FileDialogs.DialogAction.OVERWRITE)) {

                MicSetupPresenter presenter = (MicSetupPresenter) MicSetupUI.this.presenter;


                PresetHolder holder = presenter.presets;
                String exportJson = ((PresetExporter) presenter.telemetry).exportPresetJson();
                String filename = MicSetupUI.this.pendingFileName;
                ((PresetStore) holder).savePreset(exportJson, filename);
            }

        }
    }

}
