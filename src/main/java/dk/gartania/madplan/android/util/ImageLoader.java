package dk.gartania.madplan.android.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Shows an entity's picture: the local copy &lt;entity&gt;-&lt;id&gt;.jpg in the app folder (the
 * name SyncHelper.uploadImages reads) when it exists, otherwise the given URL or URI.
 */
public class ImageLoader {

    public static void loadImage(ImageView view, String entity, long id, String url, int size) {
        File local = FoodPlannerUtils.getAppFile(entity + "-" + id + ".jpg");
        Object source = local.isFile() ? local : url;
        if (source == null || source.toString().length() == 0)
            return;
        Glide.with(view.getContext()).load(source).override(size).into(view);
    }
}
