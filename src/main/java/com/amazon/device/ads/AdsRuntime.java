package com.amazon.device.ads;

import android.content.Context;

import java.io.File;

/**
 * The runtime which prepares and creates the infrastructure for the integrating application to use
 * the SDK.
 */
class AdsRuntime implements SdkRuntime {

    /**
     * Singleton instance of the runtime.
     */
    private static SdkRuntime INSTANCE = new AdsRuntime();

    private File filesDir;
    private Settings settings;
    private Preferences preferences;
    private CheckinTask runner;
    private boolean ready = false;
    private AdIdentity identity;
    protected Context appContext;
    private boolean initialized;

    private long backoffUntil;
    private int backoffAttempts;

    /**
     * @return the singleton instance for this runtime.
     */
    public static SdkRuntime getInstance() {
        return INSTANCE;
    }

    /**
     * @return the files directory
     */
    @Override
    public File getFilesDir() {
    	return filesDir;
    }

    @Override
    public AdIdentity getIdentity() {
        return identity;
    }

    @Override
    public int getRemainingBackoff() {
        // No backoff is in force unless both an attempt count and an end time are set.
        if (backoffAttempts == 0 || backoffUntil == 0) {
            return 0;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime < backoffUntil) {
            // Milliseconds left: backoffUntil 10,000 at time 7,500 gives 2,500.
            return (int) (backoffUntil - currentTime);
        } else {
            // Once the end time has passed, both fields reset, so later calls return 0 at once.
            backoffAttempts = 0;
            backoffUntil = 0;
            return 0;
        }
    }


    @Override
    public synchronized void initialize(Context context) {
        // Only the first call sets up the runtime; later contexts are ignored. The method is
        // synchronized so two threads cannot both run the setup.
        if (!initialized) {
            initialized = true;

            setAppContext(context);
            setFilesDir(context);
            PersistentStore.getInstance().initialize(context);

            createSettings(context);
            createPreferences(context);
        }
    }

    /**
     * @return the preferences
     */
  	@Override
    public Preferences getPreferences() {
		return preferences;
	}

  	/**
  	 * Runs a check-in, creating the task on first use.
  	 */
  	@Override
    public void start() {
        // The task is built once, with whatever settings and preferences exist at that moment.
        // Call initialize first, or the task keeps null values.
        if (runner == null) {
            this.runner = new CheckinTask(this.settings, this.preferences, this.identity);
        }
        this.runner.checkinNow();
  	}
    
    @Override
    public Settings getSettings() {
        return settings;
    }

  	@Override
    public boolean isReady() {
        return (ready);
    }

  	@Override
    public Context getContext() {
        return appContext;
    }

    /**
     * Constructor -- protected so that it can be overridden.
     */
    protected AdsRuntime() {
        // Runs when the class loads, through the static INSTANCE, so debug properties are read
        // before any getter is used.
        DebugProperties.readDebugProperties();
        MobileAdsInfoStore.getInstance();
        identity = new AdIdentity();
    }

    /**
     * Creates a new instance of Settings.
     *
     * @param context Context
     */
    protected void createSettings(final Context context) {
		settings = new Settings(context);
	}

    /**
     * Creates a new instance of Preferences.
     * @param context Context
     */
    protected void createPreferences(final Context context) {
		preferences = new Preferences(context);
	}

	/**
	 * Sets the application context.
	 *
	 * @param context the app context
	 */
	protected void setAppContext(Context context) {
        // Keeps the application context rather than the caller's, so no Activity is held by this
        // singleton.
        this.appContext = context.getApplicationContext();
    }

	/**
	 * Sets the files relative directory.
	 *
	 * @param context the app context handler
	 */
	protected void setFilesDir(Context context) {
        this.filesDir = context.getFilesDir();
    }

}
