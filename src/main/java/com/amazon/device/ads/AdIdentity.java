package com.amazon.device.ads;

class AdIdentity {

    private String source = "app";
    private String adId;
    private String appId;
    private boolean dirty;

    /**
     * Gets the ad ID, which a debug property may override.
     *
     * @return the ad ID
     */
    public String getDebugAdId() {
        // A "debug.adid" property, when set, wins over the stored ID.
        return DebugProperties.getDebugString("debug.adid", adId);
    }

    /**
     * Gets the app ID, which a debug property may override.
     *
     * @return the app ID
     */
    public String getDebugAppId() {
        return DebugProperties.getDebugString("debug.appid", appId);
    }

    /**
     * Gets the source of the identity.
     *
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * Sets a new AdId and stores it.
     */
    public void setAdId(String newAdId) {
        // newAdId must be non-null or this throws NullPointerException. The stored adId may still
        // be null, so the first real ID always gets stored.
        if (!newAdId.equals(adId)) {
            PersistentStore.getInstance().putString("amzn-ad-id", newAdId);
            adId = newAdId;
            // Pass the new ad id on to the shared holder.
            AdIdHolder.getInstance().setAdId(adId);
        }

        // The dirty flag is cleared even when the ID is unchanged.
        setDirty(false);
    }

    /**
     * Loads the stored AdId.
     */
    public void loadAdId() {
        // Null when no ID has been stored yet.
        adId = PersistentStore.getInstance().getString("amzn-ad-id", null);
    }

    public void setDirty(boolean isDirty) {
        dirty = isDirty;
    }

    public boolean isDirty() {
        return dirty;
    }


    /**
     * Default constructor.
     */
    public AdIdentity() {
    }
}
