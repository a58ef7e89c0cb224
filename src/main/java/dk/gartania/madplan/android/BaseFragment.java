/*
 * Gives fragments shared helpers for loading images with the screen width, choosing a theme colour
 * from preferences, locking orientation, showing dialogs and toasts, and sending analytics events.
 * The attached context is stored in onAttach and cleared in onDetach, and getAppContext falls back
 * to the application instance while the fragment is detached. The FetchCallback methods are empty
 * hooks for subclasses to override, except onFailed, which is final.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;

import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.util.ImageLoader;

public class BaseFragment extends Fragment implements FetchCallback {

	private Context attachedContext;
    
	protected void loadImage(ImageView imageView, String uuid, long updated, String updatedTime) {
		// Padding is cleared before loading, and the default display's width is passed along as
		// the loader's last argument.
		imageView.setPadding(0, 0, 0, 0);
		ImageLoader.loadImage(imageView, uuid, updated, updatedTime, getActivity().getWindowManager().getDefaultDisplay().getWidth());
	}
	
	public Context getAppContext() {
		return attachedContext!=null ? attachedContext : FoodPlannerApplication.getInstance();
	}

	protected int getThemeColor(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The "dark_theme" preference defaults to false, which gives light grey in dark mode and
		// dark grey otherwise.
		boolean darkMode = sharedPrefs.getBoolean("dark_theme", false);
		return darkMode ? Color.LTGRAY : Color.DKGRAY;
	}
	
	protected void lockCurrentOrientation () {
		// Landscape stays landscape; any other reported orientation, including square or
		// undefined, is locked to portrait.
		int currentOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        getActivity().setRequestedOrientation(currentOrientation); 
	}
	
	protected void allowSensorRotation() {
		// Undoes lockCurrentOrientation by letting the sensor choose the orientation again.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	@Override
	public void onStarted() {
	}

	@Override
	public void onLoaded(String message) {
	}

	@Override
	public final void onFailed(String message) {
	}

	@Override
	public void onFinished() {
	}

	
	protected void showMessageDialog (String title, String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
		
        builder.show();
	}
	
	public void showToast(Context ctx, int resourceMessage, int length) {
		// Tries the given context first. If resolving the string or showing the toast throws, it
		// retries with the hosting activity. A second failure is ignored, so the caller never sees
		// an exception.
		try{
			FoodPlannerUtils.showToast(ctx, getResources().getString(resourceMessage), length);
		}catch (Exception e) {
			try{
				FoodPlannerUtils.showToast(getActivity(), getResources().getString(resourceMessage), length);
			}catch (Exception e2) {
				
			}
		}
		
	}

	public void showToast(Context ctx, String message, int length) {
		// Uses the same two-step fallback as the resource variant, without the string lookup.
		try{
			FoodPlannerUtils.showToast(ctx, message, length);
		}catch (Exception e) {
			try{
				FoodPlannerUtils.showToast(getActivity(), message, length);
			}catch (Exception e2) {
				
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.attachedContext = null;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.attachedContext = activity;
	}

	
	protected void trackContextClick(String actionName) {
		// Sends only when both the application instance and its tracker exist, and drops the event
		// silently otherwise.
		if (FoodPlannerApplication.getInstance()!=null && FoodPlannerApplication.getInstance().getTracker()!=null) {
			FoodPlannerApplication.getInstance().getTracker().send(new HitBuilders.EventBuilder()
			.setCategory("ContextClick")
			.setAction(actionName)
			.build());
		}
	}
	
	protected void trackOptionClick(String actionName) {
		if (FoodPlannerApplication.getInstance()!=null && FoodPlannerApplication.getInstance().getTracker()!=null) {
			FoodPlannerApplication.getInstance().getTracker().send(new HitBuilders.EventBuilder()
			.setCategory("OptionClick")
			.setAction(actionName)
			.build());
		}
	}
}
