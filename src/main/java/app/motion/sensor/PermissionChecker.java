/*
 * Drives the main screen's permission flow for every permission the app's manifest requests.
 * checkPermissions records the ones not granted in missingPermissions. If any are missing, the
 * system request starts with code 1; otherwise the presenter is told permissions are granted.
 * onRequestPermissionsResult compares against missingPermissions from the latest check, so a check
 * must run before results arrive, and view must be a MainScreenPresenter.
 */
package app.motion.sensor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.camera.presenter.MainScreenPresenter;
import app.camera.presenter.SessionOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionChecker implements SessionOptions {

    public SessionOptions.Listener view;

    public List<String> missingPermissions;

    public Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns right after starting the system request; the grant outcome is then handled only in
     * onRequestPermissionsResult.
     */
    public void requestMissingPermissions() {
        try {
            Activity activity = this.activity;
            String[] permissions = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (!checkPermissions(this.activity, permissions)) {
                ActivityCompat.requestPermissions(this.activity,
                        permissions, 1);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.view;
        mainScreenPresenter.view.dismissPermissionDialog();
        mainScreenPresenter.onPermissionsGranted();
    }

    /**
     * Returns true only when every listed permission is granted, and an empty list yields true.
     * Its side effect, missingPermissions, is the list onRequestPermissionsResult checks against.
     */
    public final boolean checkPermissions(Context context, String... permissions) {
        this.missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // Any result but PERMISSION_GRANTED counts as missing, and the list is rebuilt on every
            // call.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                this.missingPermissions.add(permission);
            }
        }
        return this.missingPermissions.isEmpty();
    }

    /**
     * Runs the same check as requestMissingPermissions but makes no request and calls no presenter
     * method; a failed package lookup returns false.
     */
    public boolean hasPermissions() {
        Activity activity = this.activity;
        try {
            String[] permissions = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (checkPermissions(this.activity, permissions)) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in requestMissingPermissions. Other codes, and an empty
        // result such as an interrupted request, are ignored.
        if (requestCode == 1 && grantResults.length > 0) {
            Map<String, Integer> perms = new HashMap<>();

            // Reads permissions and grantResults as parallel arrays, mapping each returned
            // permission to its result by index.
            for (int index = 0; index < permissions.length; index++) {
                perms.put(permissions[index], grantResults[index]);
            }

            // Create a new list to store permissions that are still missing.
            ArrayList arrayList = new ArrayList();

            // For each originally missing permission...
            for (int i = 0; i < this.missingPermissions.size(); i++) {
                // Check if its corresponding grant result is NOT PERMISSION_GRANTED (which means denied).
                if (perms.get(this.missingPermissions.get(i)) != PackageManager.PERMISSION_GRANTED) {
                    // If the user also selected "never ask again", it's a permanent denial.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this.activity,
                            this.missingPermissions.get(i))) {
                        // The first missing permission that is denied with no rationale to show
                        // ends the loop. The presenter is marked permanently denied, and later
                        // permissions are not examined.
                        Log.i("Go to settings", "and enable permissions");
                        MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.view;
                        mainScreenPresenter.permissionsDenied = true;
                        mainScreenPresenter.view.onPermissionDenied();
                        return;
                    }

                    // Denied but still askable, so it is collected for the retry dialog.
                    arrayList.add(this.missingPermissions.get(i));
                }
            }

            // If any permissions are still missing after the request...
            if (arrayList.size() > 0) {
                // Example: with CAMERA and RECORD_AUDIO missing, CAMERA granted and RECORD_AUDIO
                // denied but still askable, the list holds one entry, so this dialog is shown with
                // permissionsDenied false.
                MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.view;
                mainScreenPresenter.permissionsDenied = false;
                mainScreenPresenter.view.showPermissionDialog();
            } else {
                // Every previously missing permission now maps to PERMISSION_GRANTED, so the same
                // path runs as when everything was granted at the start.
                Log.i("all", "permissions granted");
                MainScreenPresenter mainScreenPresenter = (MainScreenPresenter) this.view;
                mainScreenPresenter.view.dismissPermissionDialog();
                mainScreenPresenter.onPermissionsGranted();
            }
        }
    }
}
