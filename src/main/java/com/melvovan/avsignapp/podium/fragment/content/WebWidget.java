/*
 * Shows the page named by the "url" argument in a WebView that is built in code on the application
 * context and added to the inflated frame. Rotated zones turn the WebView 270 degrees and swap the
 * zone sizes. Settings are applied after the load call, and several of them are set by name
 * through reflection. onDetach clears the child fragment manager field, then removes and destroys
 * the WebView.
 */
package com.melvovan.avsignapp.podium.fragment.content;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.melvovan.avsignapp.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class WebWidget extends Fragment {

    private Integer HEIGHT, WIDTH;
    private WebView webView;
    private boolean isROTATE = false, BG_TRANSPARENT = false;
    private FrameLayout mView;

    @SuppressLint({"SetJavaScriptEnabled", "SdCardPath"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (FrameLayout) inflater.inflate(R.layout.fragment_web_widget, container, false);

        HEIGHT = getArguments().getInt("zone_height_px");
        WIDTH = getArguments().getInt("zone_width_px");
        isROTATE = getArguments().getBoolean("isRotate");

        // The WebView is made from the application context, not the activity.
        webView = new WebView(getActivity().getApplicationContext());

        if (isROTATE) {
            // Sizes are swapped before the turn: a 1080 by 200 px zone lays the WebView out 200
            // wide and 1080 tall.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(HEIGHT, WIDTH);
            params.gravity = Gravity.CENTER;
            webView.setRotation(270);
            webView.setLayoutParams(params);
        }
        mView.addView(webView);

        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("url"));
        // Only the string "true", in any case, makes the background transparent; a missing key
        // gives null, for which equalsIgnoreCase returns false.
        if ("true".equalsIgnoreCase(getArguments().getString("bg_transparent"))) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        WebSettings mWebSettings;
        mWebSettings = this.webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDisplayZoomControls(false);
        mWebSettings.setJavaScriptEnabled(true);
        // A cached copy is used whenever one exists, even if it has expired, and the network only
        // when nothing is cached.
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        mWebSettings.setUseWideViewPort(false);
        // The six settings are looked up by name inside one try, so a missing method is logged and
        // every setting after it is skipped.
        try {
            WebSettings.class
                    .getMethod("setDomStorageEnabled", Boolean.TYPE)
                    .invoke(mWebSettings, Boolean.TRUE);
            WebSettings.class
                    .getMethod("setDatabaseEnabled", Boolean.TYPE)
                    .invoke(mWebSettings, Boolean.TRUE);
            WebSettings.class
                    .getMethod("setDatabasePath", String.class)
                    .invoke(mWebSettings, "/data/data/" + getActivity().getPackageName() + "/databases/");
            // The int argument is widened by reflection to the method's long parameter.
            WebSettings.class
                    .getMethod("setAppCacheMaxSize", Long.TYPE)
                    .invoke(mWebSettings, 8388608);
            WebSettings.class
                    .getMethod("setAppCachePath", String.class)
                    .invoke(mWebSettings, "/data/data/" + getActivity().getPackageName() + "/cache/");
            WebSettings.class
                    .getMethod("setAppCacheEnabled", Boolean.TYPE)
                    .invoke(mWebSettings, Boolean.TRUE);
        } catch (NoSuchMethodException ex) {
            Log.e(getActivity().getPackageName(), "Error with Webview: ", ex);
        } catch (InvocationTargetException ex) {
            Log.e(getActivity().getPackageName(), "Error with Webview: ", ex);
        } catch (IllegalAccessException ex) {
            Log.e(getActivity().getPackageName(), "Error with Webview: ", ex);
        }
        return mView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        //to clear all the views and release the WebView
        mView.removeAllViews();
        webView.removeAllViews();
        webView.destroy();
    }
}
