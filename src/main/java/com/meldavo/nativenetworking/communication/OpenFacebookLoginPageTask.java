/*
 * Fetches a Facebook OAuth authorization URL on a background thread and then, on the main thread,
 * either opens that URL through the app's link handler or shows it in a WebView inside a dialog,
 * depending on whether app-level login is enabled. In the dialog path, the WebView client checks
 * every navigation for a redirect whose parsed parameters hold a "code" value. It passes that code
 * to NativeNetworkingManager as an import login and cancels the dialog. Dismissing the dialog in
 * any way sends the import-cancel broadcast. The context is weakly held and checked before use, so
 * the task stops short once it has been released.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.artifex.mupdf.AsyncTask;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class OpenFacebookLoginPageTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Weak, so a pending task does not keep the activity alive; get() may return null at any later
     * step, which is why every use re-reads and checks it.
     */
    private WeakReference<Context> context;
    private String authorizationUrl;
    private OAuth20Service facebookOAuthService;

    public OpenFacebookLoginPageTask(Context context, OAuth20Service facebookOAuthService)
    {
        this.context = new WeakReference<Context>(context);
        this.facebookOAuthService = facebookOAuthService;
    }

    @Override
    protected void onPreExecute()
    {

    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        try
        {
            // Runs off the main thread. On any exception the URL stays null, so onPostExecute
            // shows nothing.
            authorizationUrl = facebookOAuthService.getAuthorizationUrl();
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
        // Needs both a URL and a live context. If either is missing, the task ends with no UI and
        // no broadcast.
        if (authorizationUrl != null && this.context.get() != null)
        {
            if (!EventsManager.getInstance().isAppLevelLoginEnabled())
            {
                // Without app-level login, the last networking fragment is popped before the
                // authorization URL goes to the app's link handler instead of a dialog; the
                // context must be a FragmentActivity for these casts.
                FragmentUtils.removeLastNetworkingFragmentFromStack((FragmentActivity)this.context.get());
                FragmentLauncher.handleMeglink((FragmentActivity)this.context.get(), "", Uri.parse(authorizationUrl).toString(), 0, null);
            }
            else
            {
                openLoginDialog();
            }
        }

    }

    private void openLoginDialog()
    {
        if (this.context.get() != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context.get());
            builder.setTitle(LocalizationManager.getString("import_facebook_profile"));

            // Reports the view as a text editor so an input method can attach to the login page's
            // fields while the WebView sits inside the dialog.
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

            // Runs on every dismissal, including the Cancel button and the cancel() call after a
            // code is found, so the cancel broadcast follows a completed login too.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    sendCancelBroadcast();
                }
            });
            // show() both builds and displays the dialog. The final reference lets the WebView
            // client close it later.
            final AlertDialog alertDialog = builder.show();

            wv.loadUrl(authorizationUrl);
            wv.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {

                    // The client loads each URL into this same view itself and returns true, so
                    // every redirect stays inside the dialog where it can be inspected.
                    view.loadUrl(url);
                    // The OAuth redirect carries the authorization code
                    Hashtable<String, String> redirectParameters = url != null ? MeglinkUtils.getMegLinkParameters(url) : null;
                    // Matches on the parsed "code" parameter rather than on URL text. A null URL
                    // yields no parameters and is ignored.
                    if (redirectParameters != null && redirectParameters.get("code") != null) {
                        triggerLogin(url);
                        if(alertDialog != null){
                            // Closes the dialog once a code value was parsed from the redirect.
                            alertDialog.cancel();
                        }

                    }
                    return true;
                }

            });
        }

    }

    private void triggerLogin(String url)
    {
        // Parses the URL a second time. The login starts only if parsing succeeds and the context
        // is still alive.
        Hashtable<String, String> megLinkParameters = MeglinkUtils.getMegLinkParameters(url);
        if (megLinkParameters != null && this.context.get() != null)
        {
            // The caller has checked that the URL carries a "code" parameter.
            String verifierCode = megLinkParameters.get("code");
            NativeNetworkingManager.getInstance(this.context.get()).loginAndImportWithFacebook(this.context.get(), verifierCode, NativeNetworkingManager.NetworkingAuthenticationType.IMPORT);
        }
    }

    private void sendCancelBroadcast()
    {
        if (this.context.get() != null)
        {
            // Sent from the dismiss listener, so receivers of this action see every dialog close,
            // whatever caused it.
            Intent intent = new Intent("BROADCAST_IMPORT_CANCEL");
            this.context.get().sendBroadcast(intent);
        }
    }
}
