/*
 * Callback contract for a fetch: start, finish, failure message, and loaded result text.
 */
package dk.gartania.madplan.android;

public interface FetchCallback {

    void onStarted();

    void onFinished();

    void onFailed(String message);

    void onLoaded(String result);
}
