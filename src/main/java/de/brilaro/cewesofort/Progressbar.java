/*
 * Shows and hides a non-cancellable, dimming spinner HUD. The instance and its context are static,
 * so the whole app shares one HUD, rebuilt whenever a different context asks for it.
 */
package de.brilaro.cewesofort;

import android.content.Context;

import com.kaopiz.kprogresshud.KProgressHUD;

public class Progressbar {

    private static Context mContext = null;
    private static Progressbar mProgressbar = null;
    private KProgressHUD mHud;

    public static Progressbar getInstance(Context context){
        if (mContext == null){
            mProgressbar = new Progressbar(context);
        } else {
            // The context is compared by reference. A new one replaces the HUD, because each HUD
            // is built for the context that created it.
            if (mContext != context){
                mProgressbar = new Progressbar(context);
            }
        }
        return mProgressbar;
    }

    /**
     * Constructor
     * @param context
     */
    private Progressbar(Context context){
        mContext = context;
        mHud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
    }


    public void show(){
        try{
            mHud.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void dismiss(){
        if(mHud != null) {
            // Dismissing only a HUD that is showing makes repeated dismiss calls harmless.
            if (mHud.isShowing()){
                mHud.dismiss();
            }
        }
    }
}
