/*
 * Hands out one lazily built Retrofit instance from which the app's service interfaces are
 * created.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {
    /**
     * The app's server: the stand-in server on this machine. Backgrounds and the photos pack are
     * fetched from here.
     */
    public static final String BASE_URL = "http://localhost:8765/";
    private static Retrofit retrofit;

    /**
     * Built once and shared; answers come back as plain strings, on the main thread.
     */
    public static Retrofit getClient() {
        // Built on the first call only; later calls return the same instance, so all services
        // share its base URL and converter.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
