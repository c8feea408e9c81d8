/*
 * Stores the user's chosen app language in the default SharedPreferences under LOCALE and builds
 * Contexts configured for it. correctLanguage maps the codes "uk", "be", "kk" and "ky" to "ru" on
 * the save and display paths. setLocale also changes the JVM default Locale, which getLanguage
 * falls back to when nothing is saved. changeLocale uses these Contexts to read template and
 * client field labels in the old and new languages and passes both sets to the services that
 * update stored data.
 */
package guru.gnom_dev.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.NotificationServices;
import guru.gnom_dev.bl.SettingsServices;

import java.util.List;
import java.util.Locale;

public class LocaleManager {

    /**
     * Return the current locale in string, ex: "en"
     */
    public static String getLanguage(Context context) {
        // Returns the saved code, or the current default Locale language when none is saved;
        // setLocale may have changed that default.
        return getPersistedData(context, Locale.getDefault().getLanguage());
    }

    public static String getLanguageFull(Context context) {
        String locale = correctLanguage(getLanguage(context));

        String[] locales = context.getResources().getStringArray(R.array.language);
        String[] languages = context.getResources().getStringArray(R.array.language_full);
        // The two arrays are parallel: the index of the code in language picks the display name in
        // language_full. For example, "uk" is first corrected to "ru" and then shown with the name
        // listed for "ru".
        int selectedIdx = TextUtilsExt.indexOf(locales, locale);
        if (selectedIdx >= 0) {
            return languages[selectedIdx];
        } else {
            return "Unknown language " + locale;
        }
    }

    /**
     * Both onAttach variants return the context unchanged and apply no locale.
     */
    public static Context onAttach(Context context) {
        return context;
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        return context;
    }


    /**
     * An empty or null language clears the saved choice and falls back to the system locale.
     */
    public static Context setLocale(Context context, String language) {
        if(TextUtils.isEmpty(language)) {
            return restoreDefault(context);
        } else {

            language = correctLanguage(language);
            persist(context, language);
            return updateResources(context, language);
        }

    }

    private static Context restoreDefault(Context context) {
        Locale locale = GnomApplication.getSystemLocale();
        persist(context, null);
        return updateResources(context, locale);
    }

    private static String getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("LOCALE", defaultLanguage);
    }

    /**
     * Null or empty removes the key, so getLanguage falls back to the default; apply writes in the
     * background.
     */
    private static void persist(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        language = correctLanguage(language);
        if(TextUtils.isEmpty(language)) {
            editor.remove("LOCALE");
        }
         else {editor.putString("LOCALE", language);}
        editor.apply();
    }

    private static String correctLanguage(String language) {
        return "uk".equals(language) || "be".equals(language)
                || "kk".equals(language) || "ky".equals(language)
                ? "ru" : language;
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        return updateResources(context, locale);
    }

    private static Context updateResources(Context context, Locale locale) {
        // Changes the process-wide default Locale as well; callers must use the returned Context
        // to get resources in the new language.
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();

        // we should set locale for layout direction detection to work properly
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        context = context.createConfigurationContext(configuration);
        return context;
    }

    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        return updateResourcesLegacy(context, locale);
    }

    /**
     * Variant that writes the locale into the existing Resources configuration in place and
     * returns the same Context.
     */
    private static Context updateResourcesLegacy(Context context, Locale locale) {
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        configuration.setLayoutDirection(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }

    public static void changeLocale(Context context, String currentLocale, String newLocale) {
        if(TextUtils.isEmpty(newLocale)) {
            return;
        }
        String[] templateFields;
        List<String> callSlots;
        // When the default language differs from currentLocale, the old labels are read through a
        // Context switched to currentLocale. That call also saves currentLocale, and the later
        // switch to newLocale overwrites it.
        if(!TextUtils.equals(Locale.getDefault().getLanguage(), currentLocale))
        {
            Context contextCurrent = LocaleManager.setLocale(context, currentLocale);

            templateFields = NotificationServices.getTemplateFields(contextCurrent);
            callSlots = ClientServices.getAllClientFieldsForCall(contextCurrent);
        }
        else {
            templateFields = NotificationServices.getTemplateFields(context);
            callSlots = ClientServices.getAllClientFieldsForCall(context);
        }

        // The new labels are read after switching; the switch saves newLocale as the chosen
        // language and makes it the default Locale.
        Context contextNew = LocaleManager.setLocale(context, newLocale);
        String[] newTemplateFields = NotificationServices.getTemplateFields(contextNew);
        List<String> newCallSlots = ClientServices.getAllClientFieldsForCall(contextNew);
        SettingsServices.set("locale", TextUtils.isEmpty(newLocale) ? GnomApplication.getSystemLocale().getLanguage() : newLocale);


        // Stored templates and call panel settings are updated with both label sets, and only then
        // are client and event fields corrected.
        NotificationServices.changeTemplateFields(templateFields, newTemplateFields);
        NotificationServices.changeCallPanelTemplateFields(callSlots, newCallSlots);
        ClientServices.correctClientFields(true);
        ClientServices.correctEventFields(true);

    }
}
