package dk.gartania.madplan.android.util;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit instance behind MadplanApi. Every call passes its full URL (@Url) and
 * reads the body as a String, so only the scalars converter is needed.
 */
public class ApiServiceFactory {

    public static Retrofit create() {
        return new Retrofit.Builder()
                .baseUrl(FoodPlannerUtils.serverUrl("https://www.mealsite.example/api/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }
}
