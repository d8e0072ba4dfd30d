/*
 * Fetches a Xing OAuth authorization URL off the main thread, then always shows it in a WebView
 * dialog; there is no link-handler branch. The WebView client keeps each navigation in the dialog.
 * When a URL contains "code=" and its parsed "code" parameter exists, it starts a Xing import
 * through NativeNetworkingManager and cancels the dialog. Every dismissal, including that cancel,
 * sends the import-cancel broadcast. It uses the platform AsyncTask, and the context is weakly
 * held.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.github.scribejava.core.oauth.OAuth20Service;
import com.meldavo.LocalizationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.utils.MeglinkUtils;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class OpenXingLoginPageTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Weak, so an open dialog flow does not keep the activity alive; every use re-checks get().
     */
    private WeakReference<Context> context;
    private String authorizationUrl;
    private OAuth20Service xingOAuthService;

    public OpenXingLoginPageTask(Context context, OAuth20Service xingOAuthService)
    {
        this.context = new WeakReference<Context>(context);
        this.xingOAuthService = xingOAuthService;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        try
        {
            // Any exception leaves the URL null.
            authorizationUrl = xingOAuthService.getAuthorizationUrl();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused)
    {
        super.onPostExecute(unused);
        // With no URL, no dialog opens and no broadcast is sent.
        if (authorizationUrl != null) { openLoginDialog(); }
    }

    private void openLoginDialog()
    {
        if (this.context.get() != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context.get());
            builder.setTitle(LocalizationManager.getString("import_xing_profile"));

            // Marks the view as a text editor so an input method can attach to its form fields
            // inside the dialog.
            WebView wv = new WebView(this.context.get())
            {
                @Override
                public boolean onCheckIsTextEditor()
                {
                    return true;
                }
            };
            builder.setView(wv);

            builder.setNegativeButton(LocalizationManager.getString("cancel"), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            // Fires for Cancel, back-press, and the cancel() after a started import alike.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface) { sendCancelBroadcast(); }
            });

            final AlertDialog alertDialog = builder.show();

            // Drops cached resources and history so each login attempt starts from a fresh page
            // load.
            wv.clearCache(true);
            wv.clearHistory();
            wv.loadUrl(authorizationUrl);
            wv.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Returning true after loading the URL here keeps redirects in this WebView,
                    // where the code can be read.
                    view.loadUrl(url);
                    // The OAuth redirect carries the authorization code
                    if (url != null && url.contains("code=")) {
                        boolean imported = triggerImport(url);

                        // A URL with "code=" in its text but no parsed "code" parameter gives
                        // false, so the dialog stays open for further navigation.
                        if(alertDialog != null && imported){
                            alertDialog.cancel();
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * True only when the parameters parse, the context is alive, and a code is present.
     */
    private boolean triggerImport(String url)
    {
        Hashtable<String, String> megLinkParameters = MeglinkUtils.getMegLinkParameters(url);
        if (megLinkParameters != null && this.context.get() != null)
        {
            String verifierCode = megLinkParameters.get("code");
            if( verifierCode != null){
                NativeNetworkingManager.getInstance(this.context.get()).loginAndImportWithXing(this.context.get(), verifierCode, NativeNetworkingManager.NetworkingAuthenticationType.IMPORT);
                return true;
            }
            return false;
        }
        return false;
    }

    private void sendCancelBroadcast()
    {
        if (this.context.get() != null)
        {
            // Receivers of this action are told about every dismissal of the dialog.
            Intent intent = new Intent("BROADCAST_IMPORT_CANCEL");
            this.context.get().sendBroadcast(intent);
        }
    }
}
