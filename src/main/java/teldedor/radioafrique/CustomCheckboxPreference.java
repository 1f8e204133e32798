/*
 * A checkbox preference whose title may wrap onto several lines instead of being held to one; the
 * constructors only forward to CheckBoxPreference.
 */
package teldedor.radioafrique;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The four-argument superclass constructor exists only from Lollipop on.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomCheckboxPreference(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes){
		super(context,attrs,defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
		super.onBindViewHolder(viewHolder);
		
		// The title is found by the framework id and may be absent from a custom layout, hence the
		// null check before enabling wrapping.
		TextView titleView = (TextView)viewHolder.findViewById(android.R.id.title);
		if(titleView != null){
			titleView.setSingleLine(false);
		}
	}
}
