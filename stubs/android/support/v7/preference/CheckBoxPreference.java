/*
 * Stand-in for the v7 CheckBoxPreference, which no served package holds: the platform's
 * CheckBoxPreference, whose binding of its view reaches onBindViewHolder.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
