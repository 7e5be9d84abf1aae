/*
 * Shows a transparent pin mode guide from help_pinmode_view, with Help and OK buttons and a "do
 * not show again" checkbox. Both buttons store the checkbox state as 1 or 0 in the
 * "do_not_show_guidepopup" system setting. Help also launches the pin mode help activity and then
 * stops the owning service. OK instead calls the service's showSpenView. The owning service is
 * known only when the context passed in is a RakeInService.
 */
package com.sec.android.app.rakein;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class RakeInHelpView extends LinearLayout{
    private static final String TAG = "RakeInHelpView";

    private Context mContext = null;
    private Button mhelpPopupHelp = null;
    private Button mhelpPopupOK = null;
    private CheckBox mCheckBox = null;
    private RakeInService mParentService = null;

    /**
     * This action string builds an implicit Intent, so the system picks the activity that answers
     * it at launch.
     */
    private String PINMODE_HELP_ACTIVITY = "com.samsung.android.app.Pinboard.Help.PinMode";

    public RakeInHelpView(Context context) {
        super(context);
        mContext = context;
        if(context instanceof RakeInService)
            mParentService = (RakeInService)context;
        LayoutInflater.from(context).inflate(R.layout.help_pinmode_view, this, true);
        // 0x0 is fully transparent, so nothing behind the overlay is dimmed.
        setBackgroundColor(0x0);
        initeView();
    }

    /**
     * Layout inflation and listener wiring happen only in the Context constructor, so this
     * constructor and the next leave the view empty.
     */
    public RakeInHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RakeInHelpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initeView(){
        mCheckBox = (CheckBox)findViewById(R.id.scrapbook_guide_do_not_show_again);
        mCheckBox.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {

            }
        });

        // Opens the pin mode help activity
        mhelpPopupHelp = (Button)findViewById(R.id.help_popup_help_btn);
        mhelpPopupHelp.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent i = new Intent(PINMODE_HELP_ACTIVITY);
                // FLAG_ACTIVITY_NEW_TASK is needed because mContext can be a Service, which has no
                // task of its own to start an activity in.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                // The preference is saved before the service is stopped, so the user's choice is
                // kept.
                if(mCheckBox.isChecked()){
                    Settings.System.putInt(mContext.getContentResolver(),
                            "do_not_show_guidepopup", 1 );
                }
                else{
                    Settings.System.putInt(mContext.getContentResolver(),
                            "do_not_show_guidepopup", 0 );
                }
                mParentService.stopService();
            }

        });
        mhelpPopupOK = (Button)findViewById(R.id.help_popup_ok_btn);
        mhelpPopupOK.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(mCheckBox.isChecked()){
                    Settings.System.putInt(mContext.getContentResolver(),
                            "do_not_show_guidepopup", 1 );
                }
                else{
                    Settings.System.putInt(mContext.getContentResolver(),
                            "do_not_show_guidepopup", 0 );
                }
                mParentService.showSpenView();
            }
        });
    }
}
