package guru.gnom_dev.showview;

import android.app.Activity;
import android.view.View;

import rx.exceptions.OnErrorNotImplementedException;
import rx.functions.Action1;

/**
 * Base for helpers that react to point codes; only the pause handling is done here.
 */
public abstract class ShowcaseHelperBase {
    /**
     * pointCode создание активити
     */
    public static final String POINT_CREATE_ACTIVITY = "create";
    /**
     * pointCode возобновление активити
     */
    public static final String POINT_RESUME_ACTIVITY = "resume";
    /**
     * pointCode сворачивание активити
     */
    public static final String POINT_PAUSE_ACTIVITY = "pause";
    /**
     * pointCode активити result
     */
    public static final String POINT_ACTIVITY_RESULT = "activity_result";
    /**
     * pointCode при открытии меню
     */
    public static final String NAVIGATION_OPENED = "menu_opened";
    /**
     * pointCode при переключении вкладок
     */
    public static final String TAB_PAGE_CHANGED = "tab_changed";

    /**
     * проверка точки роста и запуск необходимого showcase или удаление указка в зависимости от события
     *
     * @param pointCode Код точки роста
     */
    public void checkPoint(Activity iActivity, String pointCode) {
        checkPoint(iActivity, pointCode, null);
    }

    /**
     * проверка точки роста и запуск необходимого showcase или удаление указка в зависимости от события
     *
     * @param pointCode Код точки роста
     * @param params    опциональные параметры
     */
    public void checkPoint(Activity activity, String pointCode, Object[] params) {
        // Only the pause code is handled here, and it removes the pointer. Any other code, and
        // params, are ignored.
        if (POINT_PAUSE_ACTIVITY.equals(pointCode))
            ShowcaseBuilder.removePointer(activity);
    }

    /**
     * получение вью по коду точки роста
     *
     * @param pointCode код точки роста
     * @return View или null
     */
    public View getShowcaseViewByKey(Activity iActivity, String pointCode) {
        // Every key fails here, so a helper that looks up views must override this. The message
        // names the unknown code.
        throw new OnErrorNotImplementedException("Unknown showcase key " + pointCode, new Throwable());
    }

    /**
     * запуск роста по ключу или продолжение активного
     *
     * @param pointCode код точки
     * @return true, если рост запущен или уже идет
     */
    protected boolean startShowcase(Activity activity, String pointCode) {
        return startShowcase(activity, pointCode, null);
    }

    /**
     * запуск роста по ключу или продолжение активного
     *
     * @param pointCode код точки
     * @return true, если рост запущен или уже идет
     */
    protected boolean startShowcase(Activity activity, String pointCode, Action1<Integer> onShowCaseCompletedListener) {
        // While any showcase is on screen this returns true without building, even for a different
        // pointCode.
        if (ShowcaseBuilder.isShown())
            return true;

        if (ShowcaseBuilder.hasActive(pointCode)) {
            // The activity must implement IShowcaseActivity, or this cast throws
            // ClassCastException.
            new ShowcaseBuilder().build((IShowcaseActivity) activity, pointCode, onShowCaseCompletedListener);
            return true;
        }
        return false;
    }
}
