package dk.gartania.madplan.android;

import android.os.Bundle;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a JSON document on a background thread on create and reads its "title" field. The
 * result is neither shown nor kept, and failures are only printed.
 */
public class TestActivity extends MyActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		new Thread(new Runnable() {
			public void run() {
				try {
					String data = FoodPlannerUtils.downloadText("http://app-host.example/recipes.json","UTF-8");
					JSONObject json = new JSONObject(data);
					String title = "Downloaded "+json.getString("title");
					data = json.toString();
			
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
}
