package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import org.json.JSONObject;

/**
 * One licence check: posts the stored key and the phone id as a form (key, id) to the licence
 * server (the licence_server setting) and stores what it answers, JSON with state, token and days,
 * in the "lic" preferences with "checked". A state other than paid, trial or limited (a refused
 * key) is stored as "" with no token. When the server can't be reached the stored state stays.
 */
public final class LicenceCheck {
    public static void run(Context context, SharedPreferences prefs, String state) {
        try {
            // The same phone id the car link sends, made once and kept in the "mivevex" preferences.
            SharedPreferences ids = context.getSharedPreferences("mivevex", 0);
            String id = ids.getString("phone_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                ids.edit().putString("phone_id", id).apply();
            }
            HttpURLConnection http = (HttpURLConnection) new URL(context.getString(my.mivevex.R.string.licence_server)).openConnection();
            http.setConnectTimeout(10_000);
            http.setReadTimeout(10_000);
            http.setDoOutput(true);
            String form = "key=" + URLEncoder.encode(prefs.getString("lic", ""), "UTF-8") + "&id=" + URLEncoder.encode(id, "UTF-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            JSONObject answer;
            try (InputStream in = http.getInputStream()) {
                answer = new JSONObject(new String(kotlin.io.ByteStreamsKt.readBytes(in), "UTF-8"));
            }
            String got = answer.optString("state");
            boolean known = got.equals("paid") || got.equals("trial") || got.equals("limited");
            prefs.edit()
                    .putString("state", known ? got : "")
                    .putString("token", known ? answer.optString("token") : "")
                    .putInt("days", answer.optInt("days"))
                    .putLong("checked", System.currentTimeMillis())
                    .apply();
            AppStorage.INSTANCE.log(known ? "licence: " + got + " (was \"" + state + "\")" : "licence: key refused by the server (" + got + ")");
        } catch (Throwable t) {
            AppStorage.INSTANCE.log("licence: check failed, " + t + "; state stays \"" + state + "\"");
        }
    }
}
