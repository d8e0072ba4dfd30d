/*
 * Shows a non-cancellable progress dialog while the route view prepares a path, then reports the
 * outcome. The path work runs in onPreExecute on the UI thread through preCalculatePath, and the
 * background step does nothing. onPostExecute dismisses the dialog, redraws the route and either
 * toasts that no route was found or notifies the delegate.
 */
package com.meldavo.map.navigation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.map.MapViewFragment;

public class CalculateNavigationTask extends AsyncTask<Void, Void, Void> {

    public MapViewFragment.CalculateNavigationTaskResponse delegate = null;
	
	ProgressDialog dialog;
	MapNavigationRouteView mapNavigationRouteView;
	Context context;
	
	public CalculateNavigationTask(
			Context context,
			MapNavigationRouteView mapNavigationRouteView,
            MapViewFragment.CalculateNavigationTaskResponse delegate) {
		
		this.context = context;
		this.mapNavigationRouteView = mapNavigationRouteView;
		this.delegate = delegate;

		
		this.dialog = new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_Black));
		
		// Consuming every key, back included, together with the two settings below, leaves
		// onPostExecute as the only place that closes the dialog.
		this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
			    //Prevent dialog close on back press button
			    return true;
			  }
			}); 
		
		this.dialog.setCanceledOnTouchOutside(false);
		this.dialog.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		
		dialog.setMessage(LocalizationManager.getString("loading"));      
	    if (mapNavigationRouteView != null) {
	        mapNavigationRouteView.preCalculatePath();
	    }
	    
	    // The dialog appears only when both a start and an end vertex are set.
	    if(mapNavigationRouteView != null && mapNavigationRouteView.getStartVertex() != null && mapNavigationRouteView.getEndVertex() != null) {
	    	dialog.show();
	    }
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
    protected void onPostExecute(Void result) {
		
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();       
			// Nulled after dismissal, so the check above dismisses at most once.
			dialog = null;
		}
				
		if(mapNavigationRouteView != null) {
			mapNavigationRouteView.invalidate();
			
		    // The delegate hears only of a found route; a missing route gets the toast instead.
		    if (mapNavigationRouteView.routeNotFound) {
		    	Toast.makeText(context, LocalizationManager.getString("route_not_found"), Toast.LENGTH_SHORT).show();
		    } 
		    else if(delegate != null) {
		    	delegate.onCalculateNavigationTaskResponseCompleted();
		    }	
		}		
	}
	
}
