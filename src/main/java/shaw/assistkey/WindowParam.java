/*
 * Application object holding one LayoutParams instance, which KeyService fetches, fills and uses
 * to place its floating key.
 */
package shaw.assistkey;

import android.app.Activity;
import android.app.Application;
import android.view.WindowManager;

public class WindowParam extends Application {
		
		private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		private Activity refActivity = null; 
		
		public WindowManager.LayoutParams getMywmParams(){
			return wmParams;
		}

}
