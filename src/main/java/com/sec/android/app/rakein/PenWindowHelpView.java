/*
 * Shows a dimmed pen window guide with a "do not show again" checkbox. Pressing OK stores the
 * checkbox state as 1 or 0 in a system setting, then calls the owning service's showSpenView.
 * Tapping the label text toggles the checkbox.
 */
package com.sec.android.app.rakein;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PenWindowHelpView extends LinearLayout{
    private static final String TAG = "PenWindowHelpView";

    private Context mContext = null;
    private RakeInService mParentService = null;

    public PenWindowHelpView(Context context) {
        super(context);
        mContext = context;
        // mParentService stays null unless the context is a RakeInService, and the OK handler
        // calls through it.
        if(context instanceof RakeInService)
            mParentService = (RakeInService)context;

        LayoutInflater.from(context).inflate(R.layout.help_pen_window_view, this, true);
        // ARGB 0x7f000000 is black at about half opacity.
        setBackground(new ColorDrawable(0x7f000000));
        initeView();
    }

    /**
     * Only the Context constructor inflates the layout and wires the listeners, so this
     * constructor and the next leave the view empty.
     */
    public PenWindowHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PenWindowHelpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initeView(){
        final Button helpPopupOK = (Button)findViewById(R.id.help_popup_ok_btn);
        final CheckBox checkBox = (CheckBox)findViewById(R.id.scrapbook_guide_do_not_show_again);
        helpPopupOK.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(checkBox.isChecked()){
                    // Both branches write the key, so unchecking the box on a later showing resets
                    // an earlier 1 to 0.
                    Settings.System.putInt(mContext.getContentResolver(),
                            "do_not_show_guidepopup_pen", 1 );
                }
                else{
                    Settings.System.putInt(mContext.getContentResolver(),
                            "do_not_show_guidepopup_pen", 0 );
                    Log.d(TAG,"penwindow help guide pop up check state :"+ checkBox.isChecked());
                }
                mParentService.showSpenView();
            }
        });
        TextView checkBoxText = (TextView)findViewById(R.id.scrapbook_checkbox_text);
        checkBoxText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checkbox is read only when OK is pressed, so toggling it here saves nothing
                // yet.
                checkBox.toggle();
            }
        });
    }
}
