/*
 * Sets up process-wide services once in onCreate and exposes them as static fields. These are the
 * image loader, a Gson instance, two Retrofit API clients sharing one logging error handler, a
 * cookie store installed as the default cookie handler, crash reporting and an analytics tracker.
 * The static helpers use the context saved in onCreate, so they work only after the application
 * has been created.
 */
package com.synorio.headquarters;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.synorio.headquarters.data.Config;
import com.synorio.headquarters.data.UClient;
import com.synorio.headquarters.services.PushService_;
import com.synorio.headquarters.social.wot.data.WotClient;
import com.synorio.headquarters.utils.PersistentCookieManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class UApplication extends Application {

    public static UClient apiClient;
    public static WotClient wotClient;
    public static Gson gson;
    public static ImageLoader imageLoader;
    public static ErrorHandler errorHandler;
    /**
     * Application context kept for showError, isConnectionAvailable and isPushServiceRunning.
     */
    private static Context ctx;
    public static Tracker googleTracker;

    private final String APIKEY = "YOUR_BUGSENSE_API_KEY";

    @Override
    public void onCreate() {
        super.onCreate();

        // Default font for text views, looked up through the fontPath attribute.
        CalligraphyConfig.initDefault("HeliosCond_Bold.ttf",  R.attr.fontPath);

        ctx = getApplicationContext();
        BugSenseHandler.initAndStartSession(ctx, APIKEY);
        BugSenseHandler.setLogging(true);

        imageLoader = ImageLoader.getInstance();

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnFail(R.drawable.ic_menu_report_image)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheOnDisk(true)
                .build();

        // Disk cache of 50 MB (52,428,800 bytes) with MD5-hashed file names. LIFO loads the most
        // recently requested image first, on 3 threads at priority 4, one below normal.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .memoryCache(new WeakMemoryCache())
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(1 * 1024 * 1024)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        imageLoader.init(config);

        CookieManager cookieManager = new PersistentCookieManager(getApplicationContext());

        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // Installed as the process default so HTTP clients that consult CookieHandler store and
        // send cookies through it; ACCEPT_ALL accepts cookies from every server.
        CookieHandler.setDefault(cookieManager);

        errorHandler = new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {
                // Concatenating with an empty string turns a null message into the text null,
                // since Log.e rejects a null message. Returning the cause makes the API call throw
                // the same RetrofitError that callers catch.
                Log.e("Retrofit", ""+cause.getMessage());
                return cause;
            }
        };

        gson = new GsonBuilder()
                .create();

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(Config.restUrl)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient())
                .setErrorHandler(errorHandler);

        // Retrofit turns the UClient interface into an implementation; MainActivity calls it
        // synchronously from its background methods.
        apiClient = builder.build().create(UClient.class);

        // Second client with a fixed endpoint, sharing the log level, HTTP client type and error
        // handler.
        RestAdapter.Builder wotbuilder = new RestAdapter.Builder()
                .setEndpoint("https://api.worldoftanks.ru")
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient())
                .setErrorHandler(errorHandler);

        wotClient = wotbuilder.build().create(WotClient.class);

        googleTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.google_tracker);
        // The tracker is configured from an XML resource, and advertising id collection is turned
        // on for it.
        googleTracker.enableAdvertisingIdCollection(true);
    }

    public static void showError(RetrofitError err) {

        // Needs onCreate to have set ctx; a null message shows as the text null.
        Toast.makeText(ctx, "" + err.getMessage(), Toast.LENGTH_LONG).show();
    }

    public static Boolean isConnectionAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // False when there is no active network or it is not connected.
        return  (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected());
    }

    public static boolean isPushServiceRunning()
    {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists every running service; the match is on the PushService_ class
        // name, the service MainActivity starts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PushService_.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
