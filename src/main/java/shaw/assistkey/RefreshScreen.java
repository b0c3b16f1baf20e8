/*
 * Opens a window set to the system brightness setting, then closes itself about 100 ms later.
 */
package shaw.assistkey;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

public class RefreshScreen extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
    	super.onCreate(savedInstanceState);
        try {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // The system setting is an integer from 0 to 255 and the window field is a
                // fraction; for example, 128 becomes about 0.502.
                lp.screenBrightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
                getWindow().setAttributes(lp);
                Thread t = new Thread( new Runnable() {
                        @Override
                        public void run()
                        {
                        	try{Thread.sleep(100);}catch(Exception ex){}
		                   	// Runs on the background thread after the sleep.
		                   	RefreshScreen.this.finish();
                        }
                });
                t.start();
        }
        catch( Exception e ){}
    }

}
