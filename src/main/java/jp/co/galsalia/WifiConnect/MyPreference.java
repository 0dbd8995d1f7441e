/*
 * A Preference that only swaps in the imageview layout and otherwise behaves as the base class
 * does.
 */
package jp.co.galsalia.WifiConnect;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MyPreference extends Preference {
    
    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.imageview);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }
}
