/*
 * Builds storage paths for exported, media and temporary files, and runs server-side document
 * exports. doExcelExport turns IExportable rows into a compact JSON table with exportToJson and
 * posts it to the server. It then streams the response into an .xlsx file and hands the path to a
 * callback. createInvoice does the same for a PDF built from a stored template chosen via
 * selectTemplate. onExportFinished, openResult and sendResult let the user view the file or send
 * it by email through system intents.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.gpb.util.Base64;
import guru.gnom_dev.ui.activities.WebViewActivity;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.tutorial.HelpActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportUtils{
    /**
     * Up to API 28 files go into a fixed folder at the external storage root; newer versions use
     * the app-specific external files directory, which needs no storage permission. Every other
     * path helper appends a subfolder to this root.
     */
    public static String getPathToFiles(Context context){
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return Environment.getExternalStorageDirectory() + "/GnomGuru/";
        }else{
            return context.getExternalFilesDir(null) + "/";
        }

    }

    public static String getPathToExportFiles(Context context){
        return getPathToFiles(context)+"Export/";
    }

    public static String getPathToAudioRecords(Context context){
        return getPathToFiles(context)+"Media/Voice/";
    }

    public static String getPathToPictures(Context context){
        return getPathToFiles(context)+"Media/Images/";
    }

    public static String getPathToTempFiles(Context context){
        return getPathToFiles(context)+"Tmp/";
    }
    public static String getPathToMessageFiles(Context context){
        return getPathToFiles(context)+"MsgFiles/";
    }

    public static String getPathToMessageTemplatesFiles(Context context){
        return getPathToFiles(context)+"MsgTemplates/";
    }

    /**
     * A null or empty subFolder becomes "0", e.g. null gives the temp root plus "Tmp0/"; the
     * folder is created if missing, and a mkdirs failure is not reported.
     */
    public static String getPathToSpecificTempFiles(Context context, String subFolder){
        String folderName = subFolder ==null || TextUtils.isEmpty(subFolder)?"0":subFolder;
        String path = getPathToTempFiles(context)+"Tmp"+folderName+"/";
        File file = new File(path);
        if (!file.exists()) file.mkdirs();
        return path;
    }

    /**
     * Offers open and send-to-own-account, plus send-to-given-emails when emails is non-empty; the
     * Integer in each pair is the action index read back in the selection callback.
     */
    public static void onExportFinished(GnomActivityBase activity, String path, String format, List<String> emails, String mail_subj){
        List<Pair<String, Integer>> actions = new ArrayList<>();
        String[] arrays = activity.getResources().getStringArray(R.array.doc_actions);
        // Assumes the doc_actions resource array has at least three entries.
        actions.add(new Pair<>(arrays[0], 0));
        actions.add(new Pair<>(arrays[1], 1));
        if (emails.size()>0)
            actions.add(new Pair<>(arrays[2], 2));

        new CustomAlertDialog<Pair<String, Integer>>()
                .setUp(activity, actions,
                        (pair, layout) -> ((TextView)layout.findViewById(R.id.titleTextView)).setText(pair.first),
                        pairs -> {
                // Only the first selected pair is used; an empty or null selection does nothing.
                if (pairs!=null && pairs.size()>0)
                    switch (pairs.get(0).second){
                        case 0:
                            openResult(activity, path, format);
                            break;
                        case 1:
                            sendResult(activity, path, mail_subj, Collections.singletonList(AccountUtils.getAccountEmail(activity)));
                            break;
                        case 2:
                            sendResult(activity, path, mail_subj, emails);
                            break;
                    }
        }).setNeutralButton(activity.getString(R.string.setup_title), ()->{
            // The neutral button opens the templates help page in a web view instead of acting on
            // the file.
            Intent intent = new Intent (activity, WebViewActivity.class);
            intent.putExtra("target", HelpActivity.WEB_TEMPLATES_PAGE);
            activity.startActivity(intent);
        }).show();
    }

    /**
     * Uses the "message/rfc822" type so the chooser favours email apps, attaching the file through
     * GUIUtils.getUriForFile; an empty emails list leaves the recipient field blank.
     */
    public static void sendResult(Activity activity, String path, String mail_subj, List<String> emails){
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
        builder.setType("message/rfc822");
        builder.addEmailTo(emails.toArray(new String[emails.size()]));
        builder.setStream(GUIUtils.getUriForFile(path, null));
        builder.setSubject(mail_subj);
        builder.startChooser();
    }

    public static void openResult(Activity activity, String path, String documentType){
        File file = new File(path);
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(GUIUtils.getUriForFile(file, target), documentType);
        // NO_HISTORY keeps the viewer activity off the back stack once the user leaves it.
        target.setFlags(target.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

        Intent intent = Intent.createChooser(target, activity.getString(R.string.open_document));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            GUIUtils.makeSnack(activity.findViewById(android.R.id.content), R.string.no_pdf_viewer_installed, -1);
        }
    }

    /**
     * Returns null without any request when items is null or empty. Otherwise it returns the error
     * text, where null or empty means success, and calls resultAction with the saved path only on
     * success.
     */
    public static String doExcelExport(Activity activity, List<? extends IExportable> items, String fileName, rx.functions.Action1<String> resultAction){
        if (items==null || items.size() ==0) return null;
        // One-element arrays let the response lambda hand the saved path back, since captured
        // locals must be effectively final.
        String[] result = new String[]{null, null};
        String[] path = new String[1];
        JSONObject json = exportToJson(activity, items);
        TrackUtils.onActionSpecial(new ExportUtils(), "ToJsonDone");
        try {
            // The endpoint path is prefixed with the locale string resource; the response lambda
            // returns null on success or the exception message when saving fails.
            result = HttpFactory.getHelper().invokePost(DBTools.getContext().getString(R.string.locale)+"/Company/ExportReport", json.toString(), (stream) -> {
                try {
                    TrackUtils.onActionSpecial(new ExportUtils(), "RequestDone", "res", fileName);
                    path[0] = saveExportResult(activity, fileName, stream);
                    TrackUtils.onActionSpecial(new ExportUtils(), "SaveFileDone", "res", path[0]!=null?"1":"0");
                    return null;
                } catch (Exception e) {
                    ErrorServices.save(e, "Fail, title:"+ fileName);
                    e.printStackTrace();
                    return e.getMessage();
                }
            });
            TrackUtils.onActionSpecial(new ExportUtils(), "Result", "res", result[0]);
            // The callback needs all three: no error text, a saved file path and a non-null
            // action.
            if (TextUtils.isEmpty(result[0]) && path[0]!=null && resultAction!=null) resultAction.call(path[0]);
        } catch (Exception e) {
            ErrorServices.save(e);
            e.printStackTrace();
            // Network or callback exceptions become the returned error text, so callers get a
            // message rather than an exception.
            result[0] = e.getLocalizedMessage();
        }
        return result[0];
    }

    /**
     * Runs the export inside a cancelable progress dialog; a successful file goes straight to the
     * share chooser with no recipients and fileName as the subject.
     */
    public static void doExcelExportWithGUI(Activity activity, List<? extends IExportable> items, String fileName){
        new CustomProgressDialog(activity)
                .setText(activity.getString(R.string.load_data_from_server_progress))
                .setCancelableDialog(true)
                .setFactory(()->{
                    String err = null;
                    try {
                        err = doExcelExport(activity, items, fileName, (path)-> {
                            if (activity!=null) sendResult(activity, path, fileName, new ArrayList<>());
                        });
                    } finally {
                        // The finally block posts the error, if any, to the UI thread even when
                        // doExcelExport throws; err is still null then, so no snackbar appears.
                        if (activity!=null) {
                            String finalErr = err;
                            activity.runOnUiThread(()->{
                                try {
                                    //noinspection ConstantConditions
                                    if (!TextUtils.isEmpty(finalErr)) GUIUtils.makeSnack(activity, finalErr);
                                }catch (IllegalArgumentException ignored){
                                }catch (Exception e){
                                    ErrorServices.save(e);
                                }
                            });
                        }
                    }
                })
                .show();
    }

    /**
     * Posts invoiceId as the raw request body to a template-specific endpoint and saves the
     * returned stream as a PDF. The return value and callback rules match doExcelExport.
     */
    public static String createInvoice(Context context, String templateId, String fileName, String invoiceId, rx.functions.Action1<String> resultAction){
        String[] result = new String[2];
        String[] path = new String[1];
        try {
            result = HttpFactory.getHelper().invokePost(DBTools.getContext().getString(R.string.locale)+"/Company/CreateInvoice/"+templateId, invoiceId, (stream) -> {
                try {
                    path[0] = saveInvoice(context, fileName, stream);
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.getMessage();
                }
            });
            if (TextUtils.isEmpty(result[0]) && path[0]!=null && resultAction!=null) resultAction.call(path[0]);
        } catch (Exception e) {
            ErrorServices.save(e);
            e.printStackTrace();
            result[0] = e.getLocalizedMessage();
        }
        return result[0];
    }

    /**
     * Produces {"h": headers, "v": rows}. Headers come only from the first item, so items must be
     * non-empty. Each item may add several rows through getValues.
     */
    public static JSONObject exportToJson(Context context, List<? extends IExportable> items){
        IExportable entity = items.get(0);

        JSONArray headersJson = new JSONArray();
        JSONArray valuesJson = new JSONArray();

        for (IExportable.ICell header : entity.getHeaders(context)) {
            JSONObject cell = new JSONObject();
            try {
                cell.put("v", header.getValue());
                // A header with an empty value is always typed "s", whatever getType returns.
                cell.put("t", TextUtils.isEmpty(header.getValue())?"s":header.getType());
                JSONArray a = new JSONArray();
                for (String attr : header.getAttributes()) a.put(attr);
                cell.put("a", a);
            } catch (Exception e) {
                e.printStackTrace();
            }
            headersJson.put(cell);
        }

        for (int k=0; k<items.size(); k++){
            for (IExportable.ICell[] values : items.get(k).getValues(context)) {
                JSONArray valuesLine = new JSONArray();
                for (IExportable.ICell value : values) {
                    JSONObject cell = new JSONObject();
                    String v = value.getValue();
                    // Cells with empty values stay as empty JSON objects, so each row keeps its
                    // column positions.
                    if (!TextUtils.isEmpty(v)) {
                        try {
                            cell.put("v", v);
                            JSONArray a = new JSONArray();
                            for (String attr : value.getAttributes()) {
                                if (!TextUtils.isEmpty(attr)) a.put(attr);
                            }
                            // Empty attribute strings are skipped, and the "a" key is omitted when
                            // none are left, keeping the payload small.
                            if (a.length() > 0) cell.put("a", a);
                        } catch (Exception ignore) {}
                    }
                    valuesLine.put(cell);
                }
                valuesJson.put(valuesLine);
            }
        }

        JSONObject json = new JSONObject();
        try {
            json.put("h", headersJson);
            json.put("v", valuesJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Reads the "templates" setting as a JSON array of objects holding type "t", name "n" and id
     * "i". An empty setting passes "" at once.
     */
    public static void selectTemplate(Activity activity, int type, rx.functions.Action1<String> selectedTemplate){
        String s = SettingsServices.get("templates", "");
        if (TextUtils.isEmpty(s)){
            selectedTemplate.call("");
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(s);
            List<Pair<String, String>> templates = new ArrayList<>();
            for (int k=0; k<jsonArray.length(); k++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(k);
                // Objects without "t" count as type 0; a matching object without "i" throws
                // JSONException, which ends the method without calling the callback.
                if (jsonObject.optInt("t", 0) == type)
                    templates.add(new Pair<>(jsonObject.optString("n", "Invoice"), jsonObject.getString("i")));
            }

            // A chooser appears only for two or more matches; one match is passed on directly, and
            // no match passes "".
            if (templates.size()>1) {
                new CustomAlertDialog<Pair<String, String>>()
                        .setUp(activity, templates,
                                (pair, layout) -> ((TextView) layout.findViewById(R.id.titleTextView)).setText(pair.first),
                                pairs -> {
                                    if (pairs != null && pairs.size() > 0 && selectedTemplate != null)
                                        selectedTemplate.call(pairs.get(0).second);
                                }).setTitle(activity.getString(R.string.SelectTemplate))
                        .show();
            } else {
                if (selectedTemplate != null ) {
                    if (templates.size()==0)
                        selectedTemplate.call("");
                    else
                        selectedTemplate.call(templates.get(0).second);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * The name is a timestamp, "_" and fileNameS, with each run of non-word characters turned into
     * "_". For example "Sales: Q1" becomes "_Sales_Q1" after the timestamp. The result is cut to
     * 120 characters before ".xlsx" is added, so at most 125.
     */
    private static String saveExportResult(Context context, String fileNameS, InputStream response) throws IOException {
        String fileName = (DateUtils.toDateTimeForFile(System.currentTimeMillis())+"_"+fileNameS).replaceAll("\\W+", "_");
        if (fileName.length()>120)
            fileName = fileName.substring(0, 120);
        fileName += ".xlsx";

        TrackUtils.onActionSpecial(new ExportUtils(), "SaveFile", "names", fileName+":"+getPathToExportFiles(context));

        File dir = new File(getPathToExportFiles(context));
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File file = new File(dir, fileName);
        // An existing file with the same name is deleted and replaced.
        if (file.exists()) //noinspection ResultOfMethodCallIgnored
            file.delete();
        //noinspection ResultOfMethodCallIgnored
        file.createNewFile();

        FileOutputStream outputStream = null;

        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            outputStream = new FileOutputStream(file);

            // Copies the stream in 4096-byte chunks until read returns -1; the input stream is not
            // closed here.
            while ((bytesRead = response.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            // The output stream is closed even when reading or writing throws, and the IOException
            // still reaches the caller.
            if (outputStream != null) outputStream.close();
        }

        return file.getPath();
    }

    /**
     * Unlike saveExportResult, the timestamp is joined with a space and fileNameS is not
     * sanitised; the name is cut to 120 characters before ".pdf".
     */
    private static String saveInvoice(Context context, String fileNameS, InputStream response) throws IOException {
        String fileName = DateUtils.toDateTimeForFile(System.currentTimeMillis())+" "+fileNameS;
        if (fileName.length()>120)
            fileName = fileName.substring(0, 120);
        fileName += ".pdf";

        File dir = new File(getPathToExportFiles(context));
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File file = new File(dir, fileName);
        if (file.exists()) //noinspection ResultOfMethodCallIgnored
            file.delete();
        //noinspection ResultOfMethodCallIgnored
        file.createNewFile();

        FileOutputStream outputStream = null;

        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            outputStream = new FileOutputStream(file);

            while ((bytesRead = response.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            if (outputStream != null) outputStream.close();
        }

        return file.getPath();
    }

    /**
     * Each call adds one attribute, so a null attribute is stored as a list element too.
     */
    public static IExportable.ICell getCell(String value, String type, String attribute){
        IExportable.ICell c = getCell();
        c.setValue(value);
        c.setType(type);
        c.setAttribute(attribute);
        return c;
    }

    /**
     * Returns a fresh mutable cell; setAttribute appends rather than replaces, and getAttributes
     * hands out the live list.
     */
    public static IExportable.ICell getCell(){
        return new IExportable.ICell() {
            private String value;
            private String type;
            private List<String> attributes = new ArrayList<>();

            @Override
            public void setType(String t) {
                type = t;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public void setAttribute(String attribute) {
                attributes.add(attribute);
            }

            @Override
            public void setValue(String value) {
                this.value = value;
            }

            @Override
            public String getValue() {
                return value;
            }

            @Override
            public List<String> getAttributes() {
                return attributes;
            }
        };
    }

    /**
     * Returns null when the entity has no id. Otherwise t is "c" for client entities and "b" for
     * all others, and v is the Base64 of the id bytes in the platform default charset.
     */
    public static String getLink(BaseSynchEntity entity){
        String id = entity.getId();
        if (id==null) return null;
        return "https://sharing.example/Shared/?t="+(entity instanceof ClientSynchEntity?"c":"b")+"&v="+ Base64.encode(id.getBytes());
    }

}
