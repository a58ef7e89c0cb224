/*
 * Shows the countdown of the running TimerService and lets the user cancel it. On create, the
 * views are filled from the service's static state. A receiver is then registered for COUNTDOWN
 * broadcasts; each broadcast overwrites the time and title. onDestroy unregisters the receiver.
 * Cancel stops the service, and the service's onDestroy clears the stored timers.
 */
package dk.gartania.madplan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class TimerActivity extends MyActivity {
	
	private TextView timeView, titleView2;
	private Button cancelButton;
	
	private final TimerReceiver timerReceiver = new TimerReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_timer);
			
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), TimerService.class);
				stopService(intent);
				timeView.setText("Cancelled");
			}
		});
		
		timeView = (TextView) findViewById(R.id.timer);
		titleView2 = (TextView) findViewById(R.id.title);
		
		// When no timer runs, only a toast appears and the views keep their layout text; the
		// receiver is still registered, so a later broadcast fills them.
		if (!TimerService.isRunning()) {
			showMessage(this, "No timer running", Toast.LENGTH_LONG);
		} else {
			titleView2.setText(getIntent().getStringExtra("title"));
			this.timeView.setText(TimerService.getRemainingText());
		}
		
		
		IntentFilter intentFilter = new IntentFilter("dk.gartania.madplan.android.COUNTDOWN");
		registerReceiver(timerReceiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(timerReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
	}
	
	private class TimerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("BroadcastRecieved in activity: "+intent.getStringExtra("remaining"));
			TimerActivity.this.timeView.setText(intent.getStringExtra("remaining"));
			TimerActivity.this.titleView2.setText(intent.getStringExtra("title"));
		}
		
	}
	
}
