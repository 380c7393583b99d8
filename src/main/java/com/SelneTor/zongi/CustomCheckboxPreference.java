/*
 * Makes the support-library checkbox preference let long titles wrap by changing its title view
 * each time a row is bound; the constructors only pass their arguments to the base class.
 */
package com.SelneTor.zongi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomCheckboxPreference(Context context) {
		super(context);
	}
	
	
	
	@Override public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		// The base binding runs first, so the title view it has set up is changed afterwards.
		super.onBindViewHolder(holder);
		
		// Disable single-line mode on our title TextView so long titles wrap
		// instead of being truncated.
		TextView titleView = (TextView)holder.findViewById(android.R.id.title);
		// A layout with no view under the platform title id is left as it is.
		if (titleView != null) { titleView.setSingleLine(false); }
	}
}
