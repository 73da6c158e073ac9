package firmware.server;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the feed entries of the last successful check in the app's preferences, as JSON under a
 * key, so that they are known before the next check.
 */
public final class FwUpdateInfoStorage {
    private FwUpdateInfoStorage() {
    }

    public static List<FwInfo> load(Context context, String key) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        List<FwInfo> list = json == null ? null : new Gson().<List<FwInfo>>fromJson(json,
                new TypeToken<List<FwInfo>>() {
                }.getType());
        return list == null ? new ArrayList<FwInfo>() : list;
    }

    public static void save(Context context, String key, List<FwInfo> list) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, new Gson().toJson(list)).apply();
    }
}
