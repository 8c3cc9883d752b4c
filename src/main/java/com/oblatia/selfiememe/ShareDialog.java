/*
 * A dialog of share buttons that hands each choice back to MainActivity. Each invite button calls
 * the matching share method on the activity with a null View argument, and the close button
 * dismisses the dialog. The dialog holds no sharing logic of its own; it only routes taps to the
 * activity.
 */
package com.oblatia.selfiememe;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

public class ShareDialog extends DialogFragment {
	
	/**
	 * Set by newInstance, and again from the activity the dialog is attached to when its view is
	 * made, so a dialog the system recreates uses the new activity.
	 */
	private MainActivity mParentActivity;	
	
	public static ShareDialog newInstance(MainActivity activity)
	{
		ShareDialog f = new ShareDialog();			
		f.mParentActivity=activity;		
		return f;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // No title bar, styled with R.style.RateDialog, and the user may cancel it.
	    setStyle(STYLE_NO_TITLE, R.style.RateDialog);
	    setCancelable(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mView = inflater.inflate(R.layout.share_dialog, container, false);
		// The cast requires the host to be a MainActivity; this value replaces the one set by
		// newInstance.
		mParentActivity = (MainActivity) getActivity();
		
		Button buttonInviteWhatsApp = (Button) mView.findViewById(R.id.buttonInviteWhatsApp);
		Button buttonInviteFacebook = (Button) mView.findViewById(R.id.buttonInviteFacebook);
		Button buttonInviteTwitter = (Button) mView.findViewById(R.id.buttonInviteTwitter);
		Button buttonInviteLine = (Button) mView.findViewById(R.id.buttonInviteLine);
		
		ImageButton closeButton = (ImageButton) mView.findViewById(R.id.closeButton);
		
		closeButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	dismiss();
		    }
		});
		
		buttonInviteWhatsApp.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	// Each invite button forwards to its share method on the activity, passing null
		    	// where a View is expected, as do the three below.
		    	mParentActivity.shareWhatsappButton(null);
		    }
		});
		
		buttonInviteFacebook.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	mParentActivity.shareFacebookClicked(null);
		    }
		});
		
		buttonInviteTwitter.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	mParentActivity.shareTwitterButton(null);
		    }
		});
		
		buttonInviteLine.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	mParentActivity.shareLineButton(null);
		    }
		});		
		
		return mView;
	}
}
