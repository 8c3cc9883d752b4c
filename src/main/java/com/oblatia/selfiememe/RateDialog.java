/*
 * Inflates R.layout.rate_dialog and wires two buttons. One marks the app voted, opens the app's
 * store page and closes; the other only closes.
 */
package com.oblatia.selfiememe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * No-title dialog that asks the user to rate the app. Each showing is recorded, so reminders count
 * from the last one.
 */
public class RateDialog extends DialogFragment {

	public static RateDialog newInstance()
	{
		return new RateDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The style has to be set in onCreate, before the dialog is built, for STYLE_NO_TITLE to
	    // take effect.
	    setStyle(STYLE_NO_TITLE, R.style.RateDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mView = inflater.inflate(R.layout.rate_dialog, container, false);
		// Runs on every view creation, including a re-creation, so each one moves the reminder
		// count forward.
		GlobalData.setRateDialogShown();

		Button rateButton = (Button) mView.findViewById(R.id.rateButton);
		Button laterButton = (Button) mView.findViewById(R.id.laterButton);

		rateButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v)
		    {
		    	// Set before leaving for the store, so the vote is stored at the click itself.
		    	GlobalData.setAppVoted();
		    	// The market URI names the running package, so it always points at the installed
		    	// app's own page.
		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
		    	dismiss();
		    }
		});

		laterButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v)
		    {
		    	dismiss();
		    }
		});

		return mView;
	}
}
