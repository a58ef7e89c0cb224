/*
 * Builds the navigation drawer: a list of titles from the nav_drawer_labels string array, shown in
 * a RecyclerView whose taps go to a host-supplied listener before the drawer closes. The host
 * activity must call setDrawerItemListener and setupDrawerToggle before the user can tap an item,
 * because the tap handler uses the listener, drawer layout and drawer view those calls store.
 * setupDrawerToggle ties the drawer to the toolbar. It also refreshes the options menu on open and
 * close, fades the toolbar while sliding, and refreshes the logo on close.
 */
package dk.gartania.madplan.android.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.gartania.madplan.android.BaseFragment;
import dk.gartania.madplan.android.FoodPlannerApplication;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.adapter.NavDrawerAdapter;
import dk.gartania.madplan.android.pojo.NavDrawerItem;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentDrawer extends BaseFragment {

    /**
     * Static, so it is shared by all instances and stays null until the first onCreate fills it.
     */
    private static String[] navTitles = null;
    private ImageView logoView;

    public FragmentDrawer() {

    }


    /**
     * Makes one item per title, in array order, with only the title set; it must run after
     * onCreate, since navTitles is null before that.
     */
    public static List<NavDrawerItem> getNavDrawerItems() {
        List<NavDrawerItem> data = new ArrayList<>();

        for (int i = 0; i < navTitles.length; i++) {
            NavDrawerItem navItem = new NavDrawerItem();
            navItem.setTitle(navTitles[i]);
            data.add(navItem);
        }
        return data;
    }

    /**
     * Changes the logo only for unlocked users: a subscriber gets one image and other unlocked
     * users the other, while everyone else keeps the layout's image. It runs on each drawer close,
     * so a new purchase shows the next time the drawer shuts.
     */
    private void updateLogo(){
        boolean islicensed = FoodPlannerUtils.isProUnlocked(FoodPlannerApplication.getInstance());
        if (islicensed) {
            boolean isSubscribed = FoodPlannerUtils.hasProSubscription();
            if (isSubscribed) {
                logoView.setImageDrawable(FoodPlannerApplication.getInstance().getResources().getDrawable(R.drawable.souschef));
            } else {
                logoView.setImageDrawable(FoodPlannerApplication.getInstance().getResources().getDrawable(R.drawable.proicon));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so that getNavDrawerItems, called from onCreateView, finds the titles
        // already set.
        navTitles = getAppContext().getResources().getStringArray(R.array.nav_drawer_labels);

    }

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private RecyclerView recyclerView;
    private NavDrawerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.drawerList);
        logoView = (ImageView)rootView.findViewById(R.id.iv_logo);
        adapter = new NavDrawerAdapter(getAppContext(), getNavDrawerItems());

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getAppContext()));

        // Taps are forwarded and long presses are ignored.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The host hears the tap first, then the drawer closes; listener, drawerLayout and
                // drawerView stay null until setDrawerItemListener and setupDrawerToggle have run.
                listener.onItemClick(view, position);
                drawerLayout.closeDrawer(drawerView);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        return rootView;
    }

    public static interface RecyclerClickListener {

        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

    // Turns taps and long presses on list children into click callbacks.
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private FragmentDrawer.RecyclerClickListener listener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final FragmentDrawer.RecyclerClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses arrive through this detector callback rather than the intercept
                    // check; a press outside any child is dropped.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });


        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // Because of the short-circuit order, the detector sees a touch only when it lands on
            // a child and a listener is set, and a click fires only when it reports a single tap.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildPosition(child));


            }
            // Returning false never claims the gesture, so the list still scrolls and its rows
            // still get touches, which is why onTouchEvent can stay empty.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    private OnItemClickListener listener;

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Stores the callback used by the tap handler, replacing any earlier one.
     */
    public void setDrawerItemListener(OnItemClickListener listener) {
        this.listener = listener;

    }

    public void setupDrawerToggle(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar)
    {
        // fragmentId is the id of this drawer's view in the activity layout; it is the view the
        // tap handler later closes.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Each open and close makes the activity rebuild its options menu, so the menu can
                // depend on drawer state.
                if (Build.VERSION.SDK_INT<=10) {
                    getActivity().supportInvalidateOptionsMenu();
                } else {
                    getActivity().invalidateOptionsMenu();
                }
                updateLogo();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (Build.VERSION.SDK_INT<=10) {
                    getActivity().supportInvalidateOptionsMenu();
                } else {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    // slideOffset runs from 0 when closed to 1 when open, so alpha goes from 1 to
                    // 0.5; half open, an offset of 0.5 gives 0.75.
                    toolbar.setAlpha(1 - slideOffset / 2);
                }
            }
        };
        this.drawerLayout.setDrawerListener(drawerToggle);
        // Posting defers syncState until the layout has handled pending work, so the toggle
        // indicator matches whether the drawer is actually open.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

    }
}
