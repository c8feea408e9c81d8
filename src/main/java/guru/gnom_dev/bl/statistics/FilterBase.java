package guru.gnom_dev.bl.statistics;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.core.util.Pair;

import guru.gnom_dev.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Базовый класс для любого "фильтра"
 */
public class FilterBase {

    /**
     * Какие типы фильтров предусмотрены
     */
    public static final int INPUT_TYPE_TEXT = 0;
    public static final int INPUT_TYPE_INT = 1;
    public static final int INPUT_TYPE_DOUBLE = 2;
    public static final int INPUT_TYPE_DATE = 3;
    public static final int INPUT_TYPE_BOOLEAN = 4;
    public static final int INPUT_TYPE_COLOR = 5;

    //спец. типы, не для реал. фильтров, а для спец. элементов в списке
    public static final int INPUT_TYPE_NONE = 1000;
    /**
     * Special types start at 1000 so they never collide with the real filter types 0–5. They mark
     * service rows in the list, not filters.
     */
    public static final int INPUT_TYPE_STATUS = 1001;
    public static final int INPUT_TYPE_HEADER = 1002;
    public static final int INPUT_TYPE_LIST = 1003;

    /**
     * Константы для фильтров по событиям
     */
    public static final String STATISTICS_FILTER_ID_EVENT_CREATED_DATE = "b.createdDt";
    /**
     * Every id here needs a matching case in getFilterTitle, otherwise the filter is shown as
     * "Unknown".
     */
    public static final String STATISTICS_FILTER_ID_EVENT_STATUS = "b.status";
    public static final String STATISTICS_FILTER_ID_EVENT_HEADER = "b.header";
    public static final String STATISTICS_FILTER_ID_EVENT_COLOR = "b.color";
    public static final String STATISTICS_FILTER_ID_EVENT_GOODS = "b.goods";
    public static final String STATISTICS_FILTER_ID_EVENT_MATERIALS = "b.materials";

    public static final String STATISTICS_FILTER_ID_EVENT_HEADER_TEXT = "b.header_text";
    public static final String STATISTICS_FILTER_ID_EVENT_SERVICE = "b.service";
    public static final String STATISTICS_FILTER_ID_EVENT_COMMENTS_TEXT = "b.comment_text";
    public static final String STATISTICS_FILTER_ID_EVENT_RESULT_TEXT = "b.result_text";

    /**
     * Идентификатор фильтра
     */
    private final String id;

    /**
     * Заголовок фильтра для пользователя
     */
    private final String title;

    /**
     * Тип фильтра, через который определяется - какая разметка будет использоваться
     */
    private final int inputType;

    /**
     * inputType should be one of the INPUT_TYPE_* constants; it decides which markup the filter
     * gets.
     */
    public FilterBase(String id, String title, int inputType) {
        this.id = id;
        this.title = title;
        this.inputType = inputType;
    }

    /**
     * Заполнить по доп. свойствам фильтра контейнер - те, которые будут в карточке для создания собственно фильтра
     * @param activity активити, из которой могут открываться диалоги при выборе значений
     * @param filterContainerLayout контейнер с параметрами для данного фильтра
     * @param objFilter ранее сохраненное значение фильтра
     */
    public void fillContainer(Activity activity,
                              ViewGroup filterContainerLayout,
                              JSONObject objFilter, boolean addFilterButtonVisible) {
    }

    /**
     * Добавить вариант искомого выражения, когда в фильтре предусмотрена возможность самому задать несколько
     * составляющих фильтра
     *
     * @param filterContainerLayout контейнер с параметрами для данного фильтра, сюда будет добавляться новый элемент
     */
    public void onAddNewFilter(ViewGroup filterContainerLayout){
        //nothing todo
    }

    public String getId() {
        return id;
    }

    protected String getTitle() {
        return title;
    }

    /**
     * Создать простой список фильтров
     *
     * @param lst список фильтров
     * @return возвращает коллекцию пар <Индекс, Заголовок>
     */
    public static List<Pair<Integer, String>> getPairs(List<FilterBase> lst) {
        // The pair key is the position in lst, not the filter id, so it is valid only for this
        // list order. For example [status, color] gives (0, status title), (1, color title).
        List<Pair<Integer, String>> res = new ArrayList<>();
        for (int i = 0; i < lst.size(); i++) {
            FilterBase w = lst.get(i);
            Pair<Integer, String> p = new Pair<>(i, w.title);
            res.add(p);
        }
        return res;
    }

    /**
     * Возвращает строку с заголовком выбранного фильтра
     *
     * @param activeFilter выбранный фильтр
     * @return строка заголовка для фильтра
     */
    public static String getFilterTitle(Context ctx, String activeFilter) {
        // activeFilter must not be null: a switch on a null String throws NullPointerException.
        switch (activeFilter) {
            case STATISTICS_FILTER_ID_EVENT_CREATED_DATE: return ctx.getString(R.string.created1);
            case STATISTICS_FILTER_ID_EVENT_STATUS: return ctx.getString(R.string.status);
            case STATISTICS_FILTER_ID_EVENT_HEADER: return ctx.getString(R.string.header_title);
            case STATISTICS_FILTER_ID_EVENT_COLOR: return ctx.getString(R.string.color);
            case STATISTICS_FILTER_ID_EVENT_GOODS: return ctx.getString(R.string.goods);
            case STATISTICS_FILTER_ID_EVENT_MATERIALS: return ctx.getString(R.string.materials);

            // Text variants reuse the base title plus the word "text", e.g. header title + ", " +
            // text. This tells them apart from the list filter on the same subject.
            case STATISTICS_FILTER_ID_EVENT_HEADER_TEXT: return ctx.getString(R.string.header_title) + ", " + ctx.getString(R.string.text);
            case STATISTICS_FILTER_ID_EVENT_SERVICE: return ctx.getString(R.string.services);
            case STATISTICS_FILTER_ID_EVENT_COMMENTS_TEXT: return ctx.getString(R.string.comments_text) + ", " + ctx.getString(R.string.text);
            case STATISTICS_FILTER_ID_EVENT_RESULT_TEXT: return ctx.getString(R.string.booking_result_text) + ", " + ctx.getString(R.string.text);

            // Unknown ids fall back to a fixed, untranslated string instead of failing.
            default: return "Unknown";
        }
    }
}
