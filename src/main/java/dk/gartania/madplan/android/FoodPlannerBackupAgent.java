/*
 * Backup agent that adds the app's default SharedPreferences file to Android backup under the key
 * "prefs". The helper is registered in onCreate, and onBackup and onRestore pass straight to
 * BackupAgentHelper, which runs each registered helper.
 */
package dk.gartania.madplan.android;

import android.annotation.SuppressLint;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

@SuppressLint("NewApi")
public class FoodPlannerBackupAgent extends BackupAgentHelper {

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onCreate() {

        // The file name is the package name plus "_preferences", the name PreferenceManager uses
        // for default preferences.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                "dk.gartania.madplan.android_preferences");
        addHelper("prefs", helper);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
    }
}
