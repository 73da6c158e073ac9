/*
 * Runs a USB firmware update as a state machine and picks which firmware package to offer, either
 * from the app's assets or from a package downloaded from a server. start() unpacks a package into
 * the cache and reads its manifest for the firmware, DSP and config versions. It then chooses two
 * or three phases through isCompatible and fires onReady. switchState moves from StartState
 * through DspState (a DSP script) to TransferState (an image over USB). On the three-phase path,
 * RetryState and CooldownState come first. Device callbacks reach the current state through
 * listener adapters, and all Runnables are posted to a main-looper Handler.
 */
package firmware.update;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.galrera.motiv.video.R;
import com.galrera.motivfwupdater.implementations.MojoFwUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import firmware.server.FwInfo;
import firmware.server.FwLog;
import firmware.server.Firmware;
import firmware.server.ServerDownloadListener;
import firmware.server.Session;
import firmware.server.TestModeTimedInfo;
import firmware.server.Version;
import firmware.server.VersionParser;
import dsp.host.DspUpdateHost;
import dsp.host.UsbChannel;
import dsp.host.UsbEvent;
import dsp.update.DspUpdateException;
import dsp.update.DspUpdater;
import usb.devices.UsbProductIds;

public abstract class FwUpdater implements UpdateCallbacks {

    private static final String TAG = "MotivFwUpdater";
    /**
     * Starts as StartState, the only state whose onReady begins an update.
     */
    public UpdateState state = new StartState();
    public UsbChannel usbProgrammer;
    public DspUpdater usbTransport;
    /**
     * Set by start(). There are two phases with offset 50, or three with offset 33 when
     * isCompatible holds. The states divide each stage's percentage by phaseCount and add
     * multiples of phaseOffset.
     */
    public boolean twoPhase;
    public int phaseCount;
    public int phaseOffset;
    public Handler handler;
    public Context context;
    public UpdateListener callback;
    public UsbDevice usbDevice;
    /**
     * True only while CooldownState is current: it is set on entry and cleared on exit.
     */
    public boolean paused;
    /**
     * Tried first as the key for sendImage; if that throws, TransferState sends once more with a
     * null key.
     */
    public byte[] keyData;
    public String fwName;
    public String dspName;
    public String configName;
    /**
     * Regex that must match a whole package file name and capture its version in group 1. It is
     * used for asset lookups, server-directory lookups and parseVersion alike.
     */
    public String fwFilePattern;
    /**
     * Cache directory the current package was unpacked into. DspState reads the script from it and
     * TransferState reads the image.
     */
    public String extractedDir;
    public ProgressDialog ui;
    public String productName;
    public String model;
    /**
     * Directory under the app's external files dir that holds downloaded packages; the constructor
     * creates it.
     */
    public String serverPackageDir;
    public Firmware serverConfig;
    /**
     * Receives the results of the download that serverInfoListener runs itself; the progress
     * percentage is ignored.
     */
    public ServerDownloadListener downloadListener = new ServerDownloadListener() {
        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onComplete(String downloadedFilePath) {
            serverListener.setCancellable(true);
            getModel();

            // Name part of the new package's path, kept so the cleanup below spares it.
            String releaseFile = downloadedFilePath.substring(downloadedFilePath.lastIndexOf(File.separator) + 1);

            try {
                if (serverPackageDir != null) {
                    File baseDir = new File(serverPackageDir);
                    File[] files = baseDir.listFiles();
                    if (files != null && files.length > 0) {
                        Pattern fwFilePattern = Pattern.compile(FwUpdater.this.fwFilePattern);
                        // Deletes the other files matching the package pattern, so findFwPackage,
                        // which takes the first match, finds the new package.
                        for (File file : files) {
                            String fileName = file.getName();
                            if (fwFilePattern.matcher(fileName).matches()) {
                                if (!releaseFile.equals(fileName)) {
                                    String pathToDelete = serverPackageDir + File.separator + fileName;
                                    File deletFile = new File(pathToDelete);
                                    deletFile.delete();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reports whatever findFwPackage picks for the stored model string, which may be null.
            serverListener.showMessage(findFwPackage(model));
        }

        @Override
        public void onError(String errMsg) {
            // Cancelling is switched off. A failed download still falls back to findFwPackage, so
            // an earlier server package or the asset package can be offered.
            serverListener.setCancellable(false);
            Log.i(TAG, " fwServerDownloaderListener::onError():  errorCode = " + errMsg);

            serverListener.showMessage(findFwPackage(model));
        }
    };
    public Session fwServerChecker;
    public Session.InfoListener savedServerListener;
    /**
     * Lent to the session for one checkServerUpdate call. onDone (when a session exists) and
     * onError put savedServerListener back.
     */
    public Session.InfoListener serverInfoListener = new Session.InfoListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onDone() {
            if (fwServerChecker != null) {
                serverListener.setIndeterminate(true);

                // Server info is looked up under getModel(), while the package checks below use
                // the model string given to checkServerUpdate.
                String model = FwUpdater.this.getModel();
                TestModeTimedInfo timedInfo = (TestModeTimedInfo) fwServerChecker;
                FwInfo fwInfo = timedInfo.getFwInfo(model);
                String updateFile = (fwInfo != null) ? fwInfo.url : null;
                if (updateFile != null) {
                    // The local file name is the last segment of the server's url, so an earlier
                    // download of the same package is found without fetching it again.
                    String updateFileName = updateFile.substring(updateFile.lastIndexOf('/') + 1);
                    String modelDir = serverPackageDir;

                    String downloadedFilePath = modelDir + File.separator + updateFileName;
                    File updateFileInfo = new File(downloadedFilePath);

                    if (updateFileInfo.exists()) {
                        serverListener.showMessage(findFwPackage(FwUpdater.this.model));
                    } else {
                        // getServerVersion
                        fwInfo = timedInfo.getFwInfo(model);
                        Version serverVersion = (fwInfo != null) ? new Version(fwInfo.version) : null;
                        // Compares against the package shipped in assets, not against any server
                        // package already on disk.
                        Version localVersion = parseVersion(findAssetFwPackage());
                        boolean isServerVersionNewer = serverVersion.isNewerThan(localVersion);
                        if (isServerVersionNewer) {
                            if (serverConfig != null) {
                                Context context = serverConfig.context;
                                String url = serverConfig.url;
                                String user = serverConfig.user;
                                String password = serverConfig.password;
                                String fwModel = getModel();

                                String dirPath = serverPackageDir;
                                FwLog.log("FwServerDownloaderImpl", "setDir(): dirPath = " + dirPath);

                                FwLog.log("FwServerDownloaderImpl", "download(): model = " + fwModel);

                                updateFile = null;

                                // Reads the info again, from the Firmware singleton's session
                                // rather than fwServerChecker, under getModel().
                                fwInfo = ((TestModeTimedInfo) Firmware.getInstance().getSession()).getFwInfo(fwModel);
                                if (fwInfo != null) {
                                    updateFile = fwInfo.url;
                                }
                                FwLog.log("FwServerDownloaderImpl", "download(): updateFile = " + updateFile);

                                if (updateFile != null) {
                                    final String newUpdateFileName = updateFile.substring(updateFile.lastIndexOf('/') + 1);
                                    final String downloadedFilePath2 = dirPath + File.separator + newUpdateFileName;
                                    // Downloads go to a fixed temporary name and are renamed only
                                    // on success, so the final name appears only once the download
                                    // has finished.
                                    final String tempDownloadedFilePath = dirPath + File.separator + "temp_update.pack";

                                    // Keeps the server url up to and including its last '/' and
                                    // appends updateFile. For example, a url ending "dir/info"
                                    // with updateFile "a.pack" gives a url ending "dir/a.pack".
                                    String baseUrl = url.substring(0, url.lastIndexOf('/') + 1);
                                    final String updatefileUrl = baseUrl + updateFile;

                                    FwLog.log("FwServerDownloaderImpl", "download(): updateFile = " + updateFile + " updateFileName = " + newUpdateFileName
                                            + " downloadedFilePath = " + downloadedFilePath2 + " tempDownloadedFilePath = " + tempDownloadedFilePath + " updatefileUrl = " + updatefileUrl);

                                    File downloadedFile = new File(tempDownloadedFilePath);
                                    String login = user + ":" + password;
                                    // HTTP Basic credentials: "user:password" encoded in Base64
                                    // without line breaks, sent as the Authorization header.
                                    String auth = "Basic " + Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);

                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updatefileUrl));
                                    // Hidden notification, any network except roaming, and no
                                    // charging needed.
                                    request.addRequestHeader("Authorization", auth)
                                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                                            .setDestinationUri(Uri.fromFile(downloadedFile))
                                            .setTitle(newUpdateFileName)
                                            .setDescription("Dwonaloding FW update")
                                            .setRequiresCharging(false).setAllowedOverMetered(true)
                                            .setAllowedOverRoaming(false);

                                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                    long downloadId = downloadManager.enqueue(request);

                                    boolean finishDownload = false;
                                    // Polls the download's row on this thread until it fails or
                                    // succeeds. Paused, pending and other statuses just loop
                                    // again, as does a query that finds no row.
                                    while (!finishDownload) {
                                        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                                        Cursor cursor = downloadManager.query(query);
                                        if (cursor.moveToFirst()) {
                                            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                            switch (downloadStatus) {
                                                case DownloadManager.STATUS_FAILED:
                                                    FwLog.log("FwServerDownloaderImpl", "downloadFwUpdatePackage(): STATUS_FAILED");
                                                    downloadListener.onError("Download Failed");
                                                    finishDownload = true;
                                                    break;
                                                case DownloadManager.STATUS_PAUSED:
                                                    FwLog.log("FwServerDownloaderImpl", "downloadFwUpdatePackage(): STATUS_PAUSED");
                                                    break;
                                                case DownloadManager.STATUS_PENDING:
                                                    FwLog.log("FwServerDownloaderImpl", "downloadFwUpdatePackage(): STATUS_PENDING");
                                                    break;
                                                case DownloadManager.STATUS_RUNNING:
                                                    long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                                    FwLog.log("FwServerDownloaderImpl", "downloadFwUpdatePackage(): STATUS_RUNNING; total = " + total);
                                                    // The total size is -1 until known, and then no
                                                    // progress is reported. For example, 250000 of
                                                    // 1000000 bytes gives 25.
                                                    if (total >= 0) {
                                                        long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                                        int progress = (int) ((downloaded * 100L) / total);
                                                        FwLog.log("FwServerDownloaderImpl", "downloadFwUpdatePackage(): STATUS_RUNNING: downloaded = " + downloaded + " progress = " + progress);
                                                        downloadListener.onProgress(progress);
                                                    }
                                                    break;
                                                case DownloadManager.STATUS_SUCCESSFUL:
                                                    int progress2 = 100;
                                                    finishDownload = true;
                                                    FwLog.log("FwServerDownloaderImpl", "downloadFwUpdatePackage(): STATUS_SUCCESSFUL: progress = "
                                                            + progress2 + " finishDownload = " + finishDownload);
                                                    // Any file already holding the final name is removed
                                                    // before the temporary download is renamed onto it.
                                                    File saveFile = new File(downloadedFilePath2);
                                                    if (saveFile.exists()) {
                                                        saveFile.delete();
                                                    }

                                                    if (downloadedFile.exists()) {
                                                        downloadedFile.renameTo(saveFile);
                                                    }

                                                    // onComplete prunes older packages and reports the
                                                    // result, ending this check.
                                                    downloadListener.onComplete(downloadedFilePath2);
                                                    break;
                                                default:
                                            }
                                        }
                                        cursor.close();
                                    }
                                }
                            } else {
                                // Without a server config nothing is downloaded, and what is
                                // already on disk is offered.
                                serverListener.showMessage(findFwPackage(FwUpdater.this.model));
                            }
                        } else {
                            // The server version is not newer than the asset package, so only the
                            // asset package is considered.
                            serverListener.showMessage(findLocalFw(FwUpdater.this.model));
                        }
                    }
                } else {
                    Log.i(TAG, "getFwInfoListener::onGetFwInfoDone(): Can not find server update file info");
                }

                ((TestModeTimedInfo) fwServerChecker).infoListener = savedServerListener;
            } else {
                Log.i(TAG, "getFwInfoListener::onGetFwInfoDone(): fwServerChecker is NULL");
            }
        }

        @Override
        public void onError(String errMsg) {
            Log.i(TAG, "getFwInfoListener::onGetFwInfoError(): errorCode = " + errMsg);
            // Stops the indeterminate spinner and still reports a package found on disk, so a
            // server error alone does not block an update.
            serverListener.setIndeterminate(false);

            serverListener.showMessage(findFwPackage(model));

            ((TestModeTimedInfo) fwServerChecker).infoListener = savedServerListener;
        }
    };
    /**
     * Receives the results of checkServerUpdate and of the download; it is replaced on each check
     * call.
     */
    public StatusCallback serverListener;

    public FwUpdater(Context context, String fwFilePattern, byte[] keyData) {
        this.context = context;
        this.fwFilePattern = fwFilePattern;
        this.keyData = keyData;

        // Every Runnable this class posts goes through this handler, so dialog changes and
        // listener tasks run on the main thread.
        handler = new Handler(context.getMainLooper());

        // The image sender used by TransferState and the DSP command runner used by DspState.
        usbProgrammer = new MojoFwUpdater();
        usbTransport = new DspUpdater(context);

        String extDir = context.getExternalFilesDir(null).getAbsolutePath();
        serverPackageDir = extDir + File.separator + "Server_FW_packages";
        File serverPackDir = new File(serverPackageDir);
        // mkdir creates one level, which suffices because getExternalFilesDir already created the
        // parent.
        if (!serverPackDir.exists()) {
            serverPackDir.mkdir();
        }
    }

    /**
     * Runs the old state's onExit, then assigns and enters the new one. Assignment precedes
     * onEnter, so a state whose onEnter switches again (TransferState ending in onDone) leaves the
     * later state current. CooldownState's onExit delays the switch by three seconds.
     */
    public static void switchState(FwUpdater fwUpdater, UpdateState newState) {
        fwUpdater.state.onExit();
        fwUpdater.state = newState;
        fwUpdater.state.onEnter();
    }

    /**
     * Posts a ProgressUpdateTask to the main thread; callers pass the already scaled overall
     * percentage.
     */
    public static void postProgress(FwUpdater fwUpdater, int progress) {
        fwUpdater.handler.post(new ProgressUpdateTask(fwUpdater, progress));
    }

    /**
     * Treats the argument as a version string, and a parse code of 0 yields null. A server
     * package, if one is found, is returned when newer, or always when the string contains "*";
     * otherwise the result is null with no fallback to assets. Only when no server package exists
     * does findLocalFw decide.
     */
    public String findFwPackage(String model) {
        long code = VersionParser.parseCode(model);
        if (code == 0) {
            return null;
        }

        Version version = new Version(model);

        getModel();

        String serverPackage = null;
        try {
            if (serverPackageDir != null) {
                File baseDir = new File(serverPackageDir);
                // listFiles has no defined order, so among several matching files the first listed
                // wins.
                File[] files = baseDir.listFiles();
                if (files != null && files.length > 0) {
                    Pattern fwFilePattern = Pattern.compile(this.fwFilePattern);
                    for (File file : files) {
                        String fileName = file.getName();
                        if (fwFilePattern.matcher(fileName).matches()) {
                            serverPackage = serverPackageDir + File.separator + fileName;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (serverPackage != null) {
            if (model.contains("*")) {
                return serverPackage;
            }
            Version serverVersion = parseVersion(serverPackage);
            // Null when the version cannot be read from the file name or is not newer than the
            // given string.
            return (serverVersion != null && serverVersion.isNewerThan(version)) ? serverPackage : null;
        }

        return findLocalFw(model);
    }

    /**
     * Same rules as findFwPackage but against the asset package only; "*" in the string accepts it
     * whatever its version.
     */
    public final String findLocalFw(String model) {
        long code = VersionParser.parseCode(model);
        if (code == 0) {
            return null;
        }

        String localFw = findAssetFwPackage();

        if (model.contains("*")) {
            return localFw;
        }

        Version localVersion = parseVersion(localFw);
        return (localVersion != null && localVersion.isNewerThan(new Version(model))) ? localFw : null;
    }

    /**
     * Returns "fw/" plus the first asset name under fw that fully matches fwFilePattern. An empty
     * folder or no match is logged and gives null.
     */
    public final String findAssetFwPackage() {
        try {
            String[] fwPackFiles = context.getAssets().list("fw");
            if (fwPackFiles == null || fwPackFiles.length <= 0) {
                throw new IOException("FW package not found!");
            }
            Pattern assetPattern = Pattern.compile(fwFilePattern);
            final int length = fwPackFiles.length;
            String name = null;
            for (int i = 0; i < length; i++) {
                String file = fwPackFiles[i];
                if (assetPattern.matcher(file).matches()) {
                    name = file;
                    break;
                }
            }
            if (name == null) {
                throw new IOException("FW package not found!");
            }

            return "fw" + File.separator + name;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The version is regex group 1 of the name after the last '/'. For example, a pattern
     * "pkg_(.*)\.bin" on "fw/pkg_1.2.bin" gives 1.2. A null path or a non-matching name gives
     * null.
     */
    public final Version parseVersion(String packageFilePath) {
        Version version = null;
        if (packageFilePath == null) {
            return null;
        }

        String fwFile = packageFilePath.substring(packageFilePath.lastIndexOf('/') + 1);
        Matcher m = Pattern.compile(fwFilePattern).matcher(fwFile);
        if (m.matches()) {
            String verStr = m.group(1);

            version = new Version(verStr);
        }

        return version;
    }

    /**
     * Supplied by the device-specific subclass; the server lookups and onComplete call it.
     */
    public abstract String getModel();

    /**
     * Expects a path whose name matches fwFilePattern, because parseVersion returns null
     * otherwise.
     */
    public String getVersion(String model) {
        Version version = parseVersion(model);
        return version.text;
    }

    /**
     * Records the model and listener, saves the session's own listener, and lends
     * serverInfoListener to the session while it fetches. Without a session from setServerConfig,
     * the asset package is reported at once.
     */
    public void checkServerUpdate(String model, StatusCallback serverListener) {
        this.model = model;
        this.serverListener = serverListener;

        if (fwServerChecker != null) {
            TestModeTimedInfo timedInfo = (TestModeTimedInfo) fwServerChecker;
            savedServerListener = timedInfo.infoListener;

            timedInfo.infoListener = serverInfoListener;

            timedInfo.fetch();
        } else {
            serverListener.showMessage(findLocalFw(model));
        }
    }

    /**
     * Outside StartState and IdleState the package is still extracted, but onReady then does
     * nothing.
     */
    public void start(UsbDevice usbDevice, String filePath, String model) {
        // An updater left idle by an earlier run goes back to its start state first.
        state.start();
        long freeMb = StorageHelper.getFreeSpaceMb();
        final long MIN_FREE = 1024L;
        // Needs at least 1024 in StorageHelper's megabyte count. Below that, the current state's
        // onError reports ERROR_MIN_FILE_SPACE_NOT_AVAILABLE.
        if (StorageHelper.getFreeSpaceMb() < MIN_FREE) {
            Log.i(TAG, "start(): Not enough file storage available to start fw update.  availableStorage = " + freeMb);
            this.state.onError(UpdateError.ERROR_MIN_FILE_SPACE_NOT_AVAILABLE);
            return;
        }

        this.usbDevice = usbDevice;
        productName = usbDevice.getProductName();
        this.model = model;

        try {
            extractedDir = extractFw(filePath);

            try {
                int vid = usbDevice.getVendorId();
                int pid = usbDevice.getProductId();

                ManifestReader mReader = null;
                // The device's vendor and product ids pick the manifest format. Any other device
                // throws AssertionError, which is caught below as an extraction error.
                if (UsbProductIds.isMv88Plus(vid, pid)) {
                    mReader = new Mv88PlusManifestReader();
                } else {
                    boolean isMv7 = (vid == 0x14ed && pid == 0x1012);
                    if (isMv7) {
                        mReader = new Mv7ManifestReader();
                    }
                }

                if (mReader != null) {
                    mReader.readManifest(extractedDir);
                } else {
                    throw new AssertionError();
                }

                String fullVersion = VersionParser.format(mReader.fullVersion);
                fwName = fullVersion.substring(0, fullVersion.lastIndexOf("."));
                dspName = VersionParser.format(mReader.fileAVersion);
                configName = VersionParser.format(mReader.fileDVersion);

                // With two phases, DSP covers 0-50 and the transfer 50-100. With three at 33:
                // retry transfer 0-33, DSP 33-66, final transfer 66-99.
                phaseOffset = 50;
                phaseCount = 2;
                twoPhase = isCompatible(model, fwName);
                if (twoPhase) {
                    phaseOffset = 33;
                    phaseCount = 3;
                }

                // In StartState this shows the dialog and enters RetryState or DspState by
                // twoPhase, so twoPhase must be set first.
                state.onReady();
            } catch (IOException | AssertionError e) {
                e.printStackTrace();
                state.onError(UpdateError.ERROR_EXTRACTING_FW_IMAGE);
            }
        } catch (IOException e) {
            // A null path or a failed unpack ends here with notifyFailed alone, with no showError
            // and no state change.
            e.printStackTrace();
            notifyFailed();
        }
    }

    /**
     * Transfer and DSP states treat a disconnect as an error; StartState, IdleState and
     * CooldownState ignore it.
     */
    public void onDisconnected() {
        state.onDisconnect();
    }

    /**
     * Only IdleState reacts, by dismissing the dialog.
     */
    public void onStopped() {
        state.onStop();
    }

    public abstract String getDspScriptName();

    public abstract String getDspCommandFormat();

    public abstract String getFwFileName();

    /**
     * Decides the three-phase path; start() passes the model string and the trimmed fwName.
     */
    public abstract boolean isCompatible(String fvFw, String fvMatching);

    /**
     * Posts FailureNotifier so the listener callbacks run on the main thread.
     */
    public final void notifyFailed() {
        handler.post(new FailureNotifier(this));
    }

    /**
     * Empties cacheDir/fw before unpacking, so the directory holds only this package's files.
     * Non-IO failures are rethrown as IOException with their message.
     */
    public final String extractFw(String fwImage) throws IOException {
        try {
            if (fwImage == null) {
                throw new IOException("No FW package found.");
            }

            String sessionDir = context.getCacheDir().getAbsolutePath() + File.separator + "fw";
            clearDirectory(new File(sessionDir));
            FirmwareUnpacker fwExtracter = new FirmwareUnpacker(context);
            fwExtracter.extractPackage(fwImage, sessionDir);

            return sessionDir;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Creates the directory if absent; otherwise deletes its entries one level deep, where
     * File.delete leaves non-empty subdirectories in place.
     */
    public final void clearDirectory(File sessionDir) {
        if (!sessionDir.exists()) {
            sessionDir.mkdirs();
        } else {
            for (String file : sessionDir.list()) {
                new File(sessionDir + File.separator + file).delete();
            }
        }
    }

    /**
     * Reads the whole file into lines without terminators; closing the BufferedReader also closes
     * the FileReader.
     */
    public final ArrayList<String> readLines(String filename) throws IOException {
        FileReader fileReader = new FileReader(filename);
        try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            ArrayList<String> arrayList = new ArrayList<>();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    return arrayList;
                }
                arrayList.add(line);
            }
        }
    }

    /**
     * Also takes the server session from the config; a null config keeps any earlier session in
     * fwServerChecker.
     */
    public void setServerConfig(Firmware serverConfig) {
        this.serverConfig = serverConfig;
        if (serverConfig != null) {
            this.fwServerChecker = serverConfig.getSession();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void setCallback(UpdateListener listener) {
        callback = listener;
    }

    /**
     * Each error carries a string resource that showError puts in the dialog and a text for the
     * log.
     */
    public enum UpdateError {
        ERROR_EXTRACTING_FW_IMAGE(R.string.txt_firmware_update_failed_message, "error extracting FW image"),
        ERROR_UPDATE_DSP(R.string.txt_firmware_update_failed_message, "error updating DSP"),
        ERROR_UPDATE_FIRMWARE(R.string.txt_firmware_update_failed_message, "error updating firmware"),
        ERROR_DEVICE_DISCONNECTED(R.string.txt_firmware_update_failed_message, "Device disconnected"),
        ERROR_MIN_FILE_SPACE_NOT_AVAILABLE(R.string.txt_firmware_update_minimum_file_space_message, "Min file space for fw update not available"),
        ERROR_CAN_NOT_GET_INFO_FROM_SERVER(R.string.txt_firmware_update_minimum_file_space_message, "Can not get update info from server"),
        ERROR_CAN_NOT_DOWNLOAD_FROM_SERVER(R.string.txt_firmware_update_minimum_file_space_message, "Can not download FW package from server");

        public int userMsgId;
        public String logMsg;

        UpdateError(int userMsgId, String logMsg) {
            this.userMsgId = userMsgId;
            this.logMsg = logMsg;
        }

        public String getLogMsg() {
            return logMsg;
        }

        public int getUserMsgId() {
            return userMsgId;
        }
    }

    /**
     * The USB session of this update: the device being flashed.
     */
    public class UsbSession {
        public final FwUpdater owner = FwUpdater.this;
    }

    /**
     * Hands this update's USB session to the DSP updater.
     */
    public class UsbChannelAdapter implements UsbEvent {
        public final UsbSession outer = new UsbSession();
    }

    /**
     * Runs the DSP command script; its progress fills 0-50, or 33-66 on the three-phase path.
     */
    public class DspState extends UpdateState {
        @Override
        public void onEnter() {
            try {
                // CommandListener forwards DSP events to whichever state is current when they
                // arrive.
                usbTransport.attachDevice(new UsbChannelAdapter());
                usbTransport.updateListener = new CommandListener();
                List<String> commands = new ArrayList<>();
                String script = extractedDir + File.separator + getDspScriptName();
                // The two fixed commands come before the script lines and the formatted version
                // command comes last; the format receives fwName, dspName and configName in that
                // order.
                commands.add("su sup");
                commands.add("lock off");
                commands.addAll(readLines(script));
                commands.add(String.format(getDspCommandFormat(), fwName, dspName, configName));

                usbTransport.startUpdate(commands.toArray(new String[0]));
            } catch (IOException e) {
                // An unreadable script goes through onError below, which also stops the transport.
                e.printStackTrace();
                onError(UpdateError.ERROR_UPDATE_DSP);
            }
        }

        @Override
        public void onDone() {
            // The DSP transport is stopped before the image transfer starts.
            usbTransport.stop();
            switchState(FwUpdater.this, new TransferState());
        }

        @Override
        public void onProgress(int progress) {
            // For example, progress 60 gives 33 + 60 / 3 = 53 with three phases, or 60 / 2 = 30
            // with two.
            int offset;
            int displayedProgress;
            if (twoPhase) {
                offset = phaseOffset;
                displayedProgress = offset + (progress / phaseCount);
            } else {
                offset = progress;
                displayedProgress = offset / phaseCount;
            }
            postProgress(FwUpdater.this, displayedProgress);
        }

        @Override
        public void onDisconnect() {
            usbTransport.stop();
            showError(UpdateError.ERROR_DEVICE_DISCONNECTED);
            notifyFailed();
            switchState(FwUpdater.this, new IdleState());
        }

        @Override
        public void onError(UpdateError error) {
            // super.onError already moves to IdleState; the transport is stopped after that.
            super.onError(error);
            usbTransport.stop();
        }
    }

    /**
     * Resting state after success or failure: it enables cancel on entry, and the next start()
     * dismisses the dialog and resets to StartState.
     */
    public class IdleState extends UpdateState {
        @Override
        public void onEnter() {
            handler.post(new EnableCancelTask(FwUpdater.this));
        }

        @Override
        public void start() {
            handler.post(new DismissProgressTask(FwUpdater.this));
            switchState(FwUpdater.this, new StartState());
        }

        @Override
        public void onStop() {
            handler.post(new DismissProgressTask(FwUpdater.this));
        }
    }

    /**
     * First phase of the three-phase path: the same image transfer as TransferState, mapped onto
     * 0-33 and followed by CooldownState instead of completion.
     */
    public class RetryState extends TransferState {

        RetryState() {
        }

        @Override
        public void onEnter() {
            // the transfer blocks, so it runs off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RetryState.super.onEnter();
                }
            }).start();
        }

        @Override
        public void onProgress(int progress) {
            // No offset applies here. For example, with expectedBytes 600000, progress 300000 is
            // 50%, shown as 50 / 3 = 16.
            int retryProgress = (int) ((progress * 100) / expectedBytes);
            lastProgress = retryProgress / phaseCount;
            postProgress(FwUpdater.this, lastProgress);
        }

        @Override
        public void onDone() {
            switchState(FwUpdater.this, new CooldownState());
        }

        @Override
        public void handleError(UpdateError error) {
            UpdateState newState;
            // Failing below 32 ends the update. At 32 or more, near this phase's top of 33, the
            // error counts as the phase finishing and the update waits in CooldownState.
            if (lastProgress < 32) {
                showError(error);
                handler.post(new FailureNotifier(FwUpdater.this));
                newState = new IdleState();
            } else {
                newState = new CooldownState();
            }
            switchState(FwUpdater.this, newState);
        }

        @Override
        public void onDisconnect() {
            handleError(UpdateError.ERROR_DEVICE_DISCONNECTED);
        }
    }

    /**
     * Holds the update between the retry transfer and the DSP phase with paused set; nothing moves
     * on until onResume.
     */
    public class CooldownState extends UpdateState {
        @Override
        public void onEnter() {
            paused = true;
        }

        @Override
        public void onResume() {
            switchState(FwUpdater.this, new DspState());
        }

        @Override
        public void onExit() {
            paused = false;
            try {
                // Runs inside switchState before DspState is entered, so the DSP phase starts
                // three seconds after onResume; an interrupt silently cuts the wait short.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Reacts only to onReady; errors use UpdateState's default handling.
     */
    public class StartState extends UpdateState {
        @Override
        public void onReady() {
            handler.post(new ShowProgressTask(FwUpdater.this));
            switchState(FwUpdater.this, twoPhase ? new RetryState() : new DspState());
        }
    }

    /**
     * Base state whose events do nothing, except onError: it shows the dialog with the error,
     * posts FailureNotifier and moves to IdleState.
     */
    public class UpdateState {
        public void onReady() {
        }

        public void onEnter() {
        }

        public void onResume() {
        }

        public void onExit() {
        }

        public void onProgress(int progress) {
        }

        public void onDone() {
        }

        public void onError(UpdateError error) {
            handler.post(new ShowProgressTask(FwUpdater.this));
            showError(error);
            handler.post(new FailureNotifier(FwUpdater.this));
            switchState(FwUpdater.this, new IdleState());
        }

        public void onDisconnect() {
        }

        public void onStop() {
        }

        public void start() {
        }
    }

    /**
     * Sends the unpacked image through the USB programmer, blocking in onEnter until sendImage
     * returns, then completes through onDone.
     */
    public class TransferState extends UpdateState {
        /**
         * Reset in onEnter to 60% of the image file's size; progress values are divided by it.
         */
        public long expectedBytes = 100000L;
        /**
         * Last overall percentage shown; handleError uses it to choose between completion and
         * failure.
         */
        public int lastProgress;

        TransferState() {
        }

        @Override
        public void onEnter() {
            try {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                String mpkName = extractedDir + "/" + getFwFileName();
                // For example, a 1000000-byte file gives 600000, so progress 300000 counts as 50%
                // of this phase.
                expectedBytes = (new File(mpkName).length() * 6) / 10;
                usbProgrammer.open(usbManager, usbDevice);
                usbProgrammer.setListener(new TransferListener());
                // If the send with keyData throws DspUpdateException, one more attempt uses a null
                // key; if that one fails, it reaches handleError.
                try {
                    usbProgrammer.sendImage(mpkName, keyData);
                } catch (DspUpdateException e) {
                    usbProgrammer.sendImage(mpkName, null);
                }
                // Reached only after sendImage returns; RetryState overrides onDone to move to
                // CooldownState.
                onDone();
            } catch (DspUpdateException e2) {
                e2.printStackTrace();
                handleError(UpdateError.ERROR_UPDATE_FIRMWARE);
            }
        }

        @Override
        public void onExit() {
            // Closes the programmer on every switch out of this state, errors included.
            usbProgrammer.close();
        }

        @Override
        public void onProgress(int progress) {
            int currentProgress = (int) ((progress * 100) / expectedBytes);
            // For example, 90% of the phase shows as 66 + 90 / 3 = 96 with three phases, or 50 +
            // 90 / 2 = 95 with two.
            int offset = twoPhase ? phaseOffset * 2 : phaseOffset;
            int displayedProgress = (currentProgress / phaseCount) + offset;
            postProgress(FwUpdater.this, displayedProgress);
            lastProgress = displayedProgress;
        }

        @Override
        public void onError(UpdateError error) {
            handleError(error);
        }

        public void handleError(UpdateError error) {
            // Past 98 the image counts as delivered, so an error or disconnect at that point is
            // reported as success.
            if (lastProgress > 98) {
                handler.post(new CompleteTask(FwUpdater.this));
                handler.post(new ReportPassTask(FwUpdater.this));
            } else {
                showError(error);
                handler.post(new FailureNotifier(FwUpdater.this));
            }
            switchState(FwUpdater.this, new IdleState());
        }

        @Override
        public void onDisconnect() {
            handleError(UpdateError.ERROR_DEVICE_DISCONNECTED);
        }

        @Override
        public void onDone() {
            handler.post(new CompleteTask(FwUpdater.this));
            handler.post(new ReportPassTask(FwUpdater.this));
            switchState(FwUpdater.this, new IdleState());
        }
    }

    /**
     * Forwards DSP host events to the state current at call time; text replies are ignored.
     */
    public class CommandListener implements DspUpdateHost.UpdateListener {
        public CommandListener() {
        }

        public void update(int progress) {
            state.onProgress(progress);
        }

        public void update(String reply) {
        }

        public void showError(UpdateError error) {
            state.onError(error);
        }

        public void onDisconnected() {
            state.onDisconnect();
        }

        public void finished() {
            state.onDone();
        }
    }

    public class DeviceFilter implements ProgressDialog.ProgressDialogListener {
        public final FwUpdater owner = FwUpdater.this;

        @Override
        public void onOk() {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Forwards programmer events to the current state; the error text is dropped and mapped to
     * ERROR_UPDATE_FIRMWARE.
     */
    public class TransferListener implements UsbChannel.ConnectionListener {

        @Override
        public void onProgress(int progress) {
            state.onProgress(progress);
        }

        @Override
        public void onError(String message) {
            state.onError(UpdateError.ERROR_UPDATE_FIRMWARE);
        }

        @Override
        public void onDisconnected() {
            state.onDisconnect();
        }

        @Override
        public void onDone() {
            state.onDone();
        }
    }

    /**
     * Logs at once, then on the main thread turns the dialog into an error view: progress 0, the
     * failure title, bar and percentage hidden, the cancel button relabelled OK, and the error's
     * message set. With no dialog in ui only the log entry remains.
     */
    public final void showError(UpdateError error) {
        Log.e(TAG, "Error while updating firmware: " + error.getLogMsg());

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ui != null) {
                    ui.setProgress(0);

                    String errMsg = context.getString(R.string.txt_firmware_update_unsuccessful_title);
                    ui.titleView.setText(errMsg);

                    ui.progressBar.setVisibility(View.INVISIBLE);
                    ui.progressText.setVisibility(View.INVISIBLE);

                    String okText = context.getString(R.string.txt_ok_button);
                    ui.cancelButton.setText(okText);

                    errMsg = context.getString(error.getUserMsgId());
                    ui.setMessage(errMsg);
                }
            }
        });
    }
}
