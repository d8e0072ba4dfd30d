/*
 * Fetches a LinkedIn OAuth authorization URL on a background thread and then either opens it
 * through the app's link handler or, when app-level login is enabled, shows it in a WebView
 * dialog. The dialog's WebView client loads each redirect itself. When a URL contains "code=", it
 * tries to start a LinkedIn import with the parsed code and closes the dialog only if that import
 * actually started. Every dismissal sends the import-cancel broadcast. The context is weakly held.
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

public class OpenLinkedinLoginPageTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Weak, so the task does not pin the activity; get() can turn null between steps.
     */
    private WeakReference<Context> context;
    private String authorizationUrl;
    private OAuth20Service linkedinOAuthService;

    public OpenLinkedinLoginPageTask(Context context, OAuth20Service linkedinOAuthService)
    {
        this.context = new WeakReference<Context>(context);
        this.linkedinOAuthService = linkedinOAuthService;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        try
        {
            // On any exception the URL stays null, and onPostExecute then does nothing.
            authorizationUrl = linkedinOAuthService.getAuthorizationUrl();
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
        // Only the URL is checked here. When it is missing, because the fetch failed, no page or
        // dialog opens.
        if (authorizationUrl != null)
        {
            if (!EventsManager.getInstance().isAppLevelLoginEnabled())
            {
                // Without app-level login, the last networking fragment is popped before the URL
                // goes to the app's link handler.
                FragmentUtils.removeLastNetworkingFragmentFromStack((FragmentActivity) this.context.get());
                FragmentLauncher.handleMeglink((FragmentActivity) this.context.get(), "", Uri.parse(authorizationUrl).toString(), 0, null);
            } else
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
            builder.setTitle(LocalizationManager.getString("import_linkedin_profile"));

            // Claims text-editor status so an input method can attach to the login form's fields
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

            // Also runs after the cancel() that follows a started import, so the cancel broadcast
            // is sent on success as well.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    sendCancelBroadcast();
                }
            });
            // The final dialog reference is captured by the WebView client below.
            final AlertDialog alertDialog = builder.show();

            // Clears cached resources and back history before the first load, so the login page is
            // fetched fresh in this WebView.
            wv.clearCache(true);
            wv.clearHistory();
            wv.loadUrl(authorizationUrl);
            wv.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Loading the URL here and returning true keeps each navigation inside the
                    // dialog's WebView.
                    view.loadUrl(url);
                    // The OAuth redirect carries the authorization code
                    if (url != null && url.contains("code=")) {
                        // The "code=" test is only a text match. If the parsed parameters then
                        // have no "code" entry, triggerImport returns false and the dialog stays
                        // open.
                        boolean imported = triggerImport(url);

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
     * Returns true only when the parameters parse, the context is alive, and a "code" value
     * exists. That flag alone decides whether the dialog closes.
     */
    private boolean triggerImport(String url)
    {
        Hashtable<String, String> megLinkParameters = MeglinkUtils.getMegLinkParameters(url);
        if (megLinkParameters != null && this.context.get() != null)
        {
            String verifierCode = megLinkParameters.get("code");
            if( verifierCode != null){
                NativeNetworkingManager.getInstance(this.context.get()).loginAndImportWithLinkedIn(this.context.get(), verifierCode, NativeNetworkingManager.NetworkingAuthenticationType.IMPORT);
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
            // Broadcast on every dismissal of the login dialog.
            Intent intent = new Intent("BROADCAST_IMPORT_CANCEL");
            this.context.get().sendBroadcast(intent);
        }
    }
}
