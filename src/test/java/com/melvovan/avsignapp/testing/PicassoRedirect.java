package com.melvovan.avsignapp.testing;

import android.content.Context;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import java.net.URL;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Picasso downloads with OkHttp, which opens its own sockets: URL's stream handler factory never
 * sees those requests. Give Picasso (once per sandbox: setSingletonInstance throws on a second call,
 * and must happen before app code calls Picasso.get()) an OkHttp client that applies the same
 * System-property routing as {@link HttpsRedirect}. If app code in this sandbox already called
 * Picasso.get(), setSingletonInstance throws; the existing singleton is then replaced by reflection.
 */
public final class PicassoRedirect {
    private static boolean done; // per sandbox, like Picasso's singleton

    private PicassoRedirect() {}

    public static synchronized void install(Context app) {
        if (done) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request r = chain.request();
            URL target = r.url().isHttps() ? HttpsRedirect.target(r.url().url()) : null;
            return chain.proceed(target == null ? r : r.newBuilder().url(HttpUrl.get(target)).build());
        }).build();
        Picasso redirected = new Picasso.Builder(app).downloader(new OkHttp3Downloader(client)).build();
        try {
            Picasso.setSingletonInstance(redirected);
        } catch (IllegalStateException alreadyCreated) { // "Singleton instance already exists."
            try {
                java.lang.reflect.Field f = Picasso.class.getDeclaredField("singleton");
                f.setAccessible(true);
                f.set(null, redirected);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        done = true;
    }
}
