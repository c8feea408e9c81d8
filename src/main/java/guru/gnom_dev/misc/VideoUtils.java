/*
 * Opens intro video links. The int overload picks a link by the locale string resource through
 * getLink, records that the intro was shown for VIDEO_WHY_AND_HOW, and passes the link to the URL
 * overload. That overload logs the action through TrackUtils and tries the vnd.youtube scheme
 * first, then a plain ACTION_VIEW of the URL, and finally shows a snack and opens the page in a
 * browser after a delay. Other exceptions are saved through ErrorServices.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;

import java.util.HashMap;
import java.util.Map;

public class VideoUtils {
    public static final int VIDEO_WHY_AND_HOW = 0;

    private static final String[] video_ru = new String[]{"https://www.youtube.com/watch?v=_evxOZ7pUe0"};
    private static final String[] video_en = new String[]{"https://www.youtube.com/watch?v=0LtMn4YlcEk"};
    private static final String[] video_de = new String[]{"https://www.youtube.com/watch?v=_j_Mpt5JkoU"};
    private static final String[] video_es = new String[]{"https://www.youtube.com/watch?v=NPgeeGfyhBI"};
    private static final String[] video_pt = new String[]{"https://www.youtube.com/watch?v=dU2lpJl1NxM"};

    public static void showYouTubeVideo(Activity act, int num){
        // A negative number means no video yet and only shows the coming-soon snack.
        if (num < 0){
            GUIUtils.makeSnack(act, R.string.coming_soon);
        }else {
            if(num == VIDEO_WHY_AND_HOW){ //привязан к интро видео
                ExtendedPreferences.setInt("INTRO_VIDEO_SHOWN", 1);
            }
            String url = getLink(act, num);
            showYouTubeVideo(act, url);
        }
    }

    public static boolean showYouTubeVideo(final Activity act, String url){
        String correctedPath = "";
        try {
            correctedPath = url.replace("https://","").replace("http://","");
            Map<String, String> args = new HashMap<>();
            args.put("correctedPath", correctedPath);
            TrackUtils.onAction(act,"GoToYoutube", args);

            Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + correctedPath));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                act.startActivity(intent) ;
            } catch (Exception e) {
                try {
                    GUIUtils.makeSnack(act, R.string.unable_open_youtube);
                    // Copied into a final local so the lambda can capture it; the page opens 2000
                    // ms later on the thread that created the Handler.
                    final String finalCorrectedPath = correctedPath;
                    new Handler().postDelayed(() -> {
                        try {
                            GUIUtils.goToWebPage(act, "http://" + finalCorrectedPath);
                        }catch (Exception ig){
                            //ignore
                        }
                    }, 2000);
                } catch (Exception e2) {
                    ErrorServices.save(e2);
                }
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
        // Always true, whatever path was taken, so the result does not report success.
        return true;
    }

    public static String getLink(Context context, int num) {
        // Picks the list by R.string.locale and falls back to the English list for any other
        // value. Each list has a single entry, so 0 is the only valid num.
        String locale = context.getString(R.string.locale);
        String[] video = video_en;
        if("ru".equals(locale)){
            video = video_ru;
        }else if("de".equals(locale)){
            video = video_de;
        }else if("es".equals(locale)){
            video = video_es;
        }else if("pt".equals(locale)){
            video = video_pt;
        }
        return video[num];
    }
}
