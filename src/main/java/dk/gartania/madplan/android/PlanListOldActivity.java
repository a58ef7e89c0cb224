package dk.gartania.madplan.android;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.Calendar;

/**
 * The plan calendar: one week of days through PlanWeekFragment, with buttons to the weeks before
 * and after. The extra "cal_date" (yyyyMMdd) picks the week to show; without it the current week
 * is shown. A day tap opens PlanListOldAddMealPlanActivity for that day.
 */
public class PlanListOldActivity extends MyActivity {
	private int weekOffset;

	/**
	 * Whole weeks from the current week, aligned by list_weekstart as PlanWeekFragment does, to the
	 * week holding dateKey. Dates before the current week give negative offsets.
	 */
	static int weekOffsetOf(Context context, int dateKey) {
		int weekstart = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("list_weekstart", "2"));
		Calendar start = Calendar.getInstance();
		if (weekstart > 0) {
			int diff = start.get(Calendar.DAY_OF_WEEK) - weekstart;
			if (diff < 0) diff += 7;
			start.add(Calendar.DATE, -diff);
		}
		long startDay = FoodPlannerUtils.dateFromDateKey(FoodPlannerUtils.toDateKey(start.getTime())).getTime();
		// Rounded, so a daylight saving change inside the span does not lose a day
		long days = Math.round((FoodPlannerUtils.dateFromDateKey(dateKey).getTime() - startDay) / 86400000.0);
		return (int) Math.floorDiv(days, 7L);
	}

	private void showWeek() {
		PlanWeekFragment fragment = new PlanWeekFragment();
		Bundle args = new Bundle();
		args.putInt("WEEK_OFFSET", weekOffset);
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.plan_week, fragment).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_planlistold);
		setupToolbar();
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setToolbarTitle(R.string.dashboard_plan);

		if (savedInstanceState != null) {
			// The fragment of the shown week is restored by the fragment manager
			weekOffset = savedInstanceState.getInt("WEEK_OFFSET");
		} else {
			String calDate = getIntent().getStringExtra("cal_date");
			if (calDate != null && calDate.length() > 0) {
				weekOffset = weekOffsetOf(this, Integer.parseInt(calDate));
			}
			showWeek();
		}

		findViewById(R.id.btn_prev_week).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				weekOffset--;
				showWeek();
			}
		});
		findViewById(R.id.btn_next_week).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				weekOffset++;
				showWeek();
			}
		});
	}

	/** Plans may have changed here: the widgets are redrawn, which skips their sync for this screen. */
	@Override
	protected void onPause() {
		super.onPause();
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		new FoodPlannerWidgetProvider().onUpdate(this, manager, manager.getAppWidgetIds(new ComponentName(this, FoodPlannerWidgetProvider.class)));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("WEEK_OFFSET", weekOffset);
	}
}
