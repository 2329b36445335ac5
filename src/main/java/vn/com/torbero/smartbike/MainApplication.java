package vn.com.torbero.smartbike;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.joanzapata.iconify.Iconify;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.widget.SmartBikeIcons;

/**
 * The app's Application: the context for PrefUtil and the Retrofit clients of the tracking server.
 */
public class MainApplication extends Application {
    /**
     * The server's base URL; the string resource server_url unless this setting holds another.
     */
    public static final String PREF_SERVER_URL = Constants.PRE_PACKAGE_PREFS + ".server_url";

    /** One client for the normal calls, so that they share its connections and threads. */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(Constants.MAX_HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(Constants.MAX_HTTP_WRITE_SECONDS, TimeUnit.SECONDS)
            .readTimeout(Constants.MAX_HTTP_READ_NORMAL_SECONDS, TimeUnit.SECONDS)
            .build();

    private static Context sContext;
    private static final Map<String, String> sDevicesNameByDevicesId = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        Iconify.with(new SmartBikeIcons.Module());
    }

    public static Context getContext() {
        return sContext;
    }

    public static Map<String, String> getDevicesNameByDevicesIdMap() {
        return sDevicesNameByDevicesId;
    }

    public static Retrofit getRetrofit() {
        return getRetrofit(HTTP_CLIENT);
    }

    public static Retrofit getRetrofit(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(PrefUtil.getString(PREF_SERVER_URL, sContext.getString(R.string.server_url)))
                .client(client)
                // as Retrofit does on a device: enqueue callbacks run on the main thread
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
    }

    public static OkHttpClient getSafeHttpClientForReport() {
        return new OkHttpClient.Builder()
                .connectTimeout(Constants.MAX_HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(Constants.MAX_HTTP_WRITE_SECONDS, TimeUnit.SECONDS)
                .readTimeout(Constants.MAX_HTTP_READ_REPORT_SECONDS, TimeUnit.SECONDS)
                .build();
    }
}
