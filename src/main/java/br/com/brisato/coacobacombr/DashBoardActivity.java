/*
 * Hosts the site in a full-screen WebView, starting at a default address or at a page left by a
 * push notification, and sends pages outside the app's path to an external app. onCreate reads the
 * stored notification link, checks it with isAppUrl, removes it, configures the WebView and loads
 * the chosen URL. isAppUrl also decides which origins get geolocation, and BrisatoWebViewClient
 * swaps the page and a progress bar while each page loads and keeps navigation on the app path.
 */
package br.com.brisato.coacobacombr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class DashBoardActivity extends Activity {

    private WebView dashboardWebView;
    private ProgressBar loadingProgressBar;
    private String link;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        // Asks the system for fine location on every creation; request code 1 only tags the
        // request.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        dashboardWebView = findViewById(R.id.dashboard);
        dashboardWebView.setWebViewClient(new BrisatoWebViewClient());
        dashboardWebView.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation only to origins that isAppUrl accepts; retain is false, so
                // the WebView asks again on a later request from the same origin.
                callback.invoke(origin, isAppUrl(origin), false);
            }
        });

        loadingProgressBar = findViewById(R.id.loading);

        link = getResources().getString(R.string.dominio_com_http);

        // verifica se tem link pra abrir de uma notificação recebida
        SharedPreferences settings = getSharedPreferences(getString(R.string.arquivo_preferencia_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String linkNotificacao = settings.getString(getString(R.string.arquivo_preferencia_push_link), "");
        if(!TextUtils.isEmpty(linkNotificacao)){
            String linkPush = link.replace("apps/home", linkNotificacao);
            if (isAppUrl(linkPush)) {
                link = linkPush;
            }
            // The stored link is removed whether or not it passed the check, so each notification
            // link is tried at most once.
            editor.remove(getString(R.string.arquivo_preferencia_push_link));
            editor.commit();
        }

        // configurações do webView
        WebSettings webSettings = dashboardWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);

        // Runs only on versions newer than KitKat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            CookieManager.getInstance().setAcceptThirdPartyCookies(dashboardWebView, true);

        dashboardWebView.loadUrl(link);
    }

    /**
     * Accepts only https URLs on the fixed host, with scheme and host compared case-insensitively;
     * a null or scheme-less string returns false.
     */
    private boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && "apps.vendor.example".equalsIgnoreCase(uri.getHost());
    }

    // metodo apertar o botao voltar
    @Override
    public void onBackPressed() {
        // Back steps through the WebView's own history first and leaves the activity only when no
        // page is left.
        if (dashboardWebView.canGoBack()) {
            dashboardWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // configurações da WebViewClient
    private class BrisatoWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The WebView stays hidden for every load, redirects included, until onPageFinished
            // shows it again.
            dashboardWebView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dashboardWebView.setVisibility(View.VISIBLE);
            loadingProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This host comparison is exact and case-sensitive; URLs that pass it load in the
            // WebView only when they also start with the apps path followed by the domain
            // resource.
            if ("apps.vendor.example".equals(Uri.parse(url).getHost())) {
                if (url.startsWith("https://apps.vendor.example/apps/" + getResources().getString(R.string.dominio_sem_http))) {
                    // Essa é a página que se procura
                    return false;
                }
            }
            // Toda outra url abre o as páginas no navegador do celular; sem app que a abra, fica onde está
            Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(openBrowser);
            } catch (ActivityNotFoundException e) {
            }
            // Returning true stops the WebView from loading the URL whether or not an external app
            // was started.
            return true;
        }
    }

}
