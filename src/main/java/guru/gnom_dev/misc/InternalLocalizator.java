/*
 * Extracts translatable text from Android string-resource XML for debug accounts and logs it as
 * one line per item, with escapes, simple markup and bracketed field tokens swapped for
 * placeholder characters. When translated lines for a locale are present, it writes them back into
 * the raw resource text and logs the rewritten text. getTextToTranslate drives the flow: getSource
 * supplies the XML, ArrayResourceParser turns string elements into TranslateItems, the description
 * and JSON checks split some items into smaller pieces, cleanUpText builds each printed line, and
 * checkAndPrint pairs translated line i with item i. The printed order and the translated line
 * count must therefore match exactly. The field-token arrays in cleanUpText, checkAndPrint and
 * getFieldsTranslations are matched by position.
 */
package guru.gnom_dev.misc;

import android.text.TextUtils;
import android.util.Log;

import java.io.StringReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Has no instance state: every field, method and nested class is static, and getTextToTranslate is
 * the one public entry point.
 */
public class InternalLocalizator {

    /**
     * Element name that marks one resource string. ArrayResourceParser compares it with
     * equalsIgnoreCase, so a differently cased tag also opens and closes an item, while any other
     * tag, such as nested markup, is passed over.
     */
    private static final String tagType = "string";

    /**
     * One unit of text to translate. It records where the text sits in the raw resource text
     * (source and type) and the one-line form sent out for translation (translated). Items are
     * matched by text, not by resource name, so two elements with identical text share one search
     * pattern and are both rewritten by the first matching item.
     */
    private static class TranslateItem {
        /**
         * Default for items built by the parser: the whole text of a string element, found between
         * ">" and "</string>".
         */
        public static final int TYPE_NONE = 0;
        /**
         * Header value taken from an escaped {\"h\":\"...\"} object inside a string element, found
         * right after the escaped h key.
         */
        public static final int TYPE_DESC_HEADER = 1;
        /**
         * Text that follows the closing brace of such a header object, up to "</string>".
         */
        public static final int TYPE_DESC_TEXT = 2;
        /**
         * A value taken from an escaped JSON key/value pair inside a string element, found right
         * after an opening quote.
         */
        public static final int TYPE_JSON_STRING = 3;

        /**
         * Kept in raw-text form, with "<" written as "&lt;", so it can be found literally in the
         * unparsed resource text.
         */
        public String source;
        /**
         * The one-line form printed for translation, produced by cleanUpText. It is read only when
         * the printed list is built; replace gets the decoded translation as an argument instead.
         */
        public String translated;
        /**
         * Chooses the context that replace searches in. A new item starts at 0, TYPE_NONE, and
         * only the two check methods change it.
         */
        public int type;

        /**
         * Used by the parser. source stays null until a TEXT event sets it, which is why parse
         * tests it with TextUtils.isEmpty before keeping the item.
         */
        public TranslateItem() {
        }

        /**
         * Used for the extra items made by the description and JSON checks, which pass the already
         * cleaned text as _translated. Escaping "<" gives these items the same raw form that the
         * parser produces, so their source can be found literally in the resource text. A null
         * _source throws NullPointerException.
         */
        public TranslateItem(String _source, String _translated) {
            source = _source.replaceAll("<", "&lt;"); // TODO: find all cases where it used
            translated = _translated;
        }

        /**
         * Returns text with every occurrence of source, in the context chosen by type, replaced by
         * translate. The context is written back unchanged, so only the inner part differs.
         * String.replace is literal, so regex characters in source need no escaping. Example for
         * TYPE_NONE: source Save with translate Guardar turns ">Save</string>" into
         * ">Guardar</string>" wherever it occurs, but leaves ">Save changes</string>" alone. If
         * source is absent, the text comes back unchanged.
         */
        public String replace(String text, String translate) {
            // Anchoring on both ">" and "</string>" limits the match to a whole element text, not
            // a piece of a longer string.
            if (type == TYPE_NONE) {
                return text.replace(">" + source + "</string>", ">" + translate + "</string>");
            } else if (type == TYPE_DESC_HEADER) {
                // The Java literal stands for \"h\":\" as written in the resource. The trailing
                // escaped quote ends the match, so a header that is only the start of a longer
                // header is not changed.
                return text.replace("\\\"h\\\":\\\"" + source + "\\\"", "\\\"h\\\":\\\"" + translate + "\\\"");
            } else if (type == TYPE_DESC_TEXT) {
                // The "}" anchor ties the match to text that directly follows the header object,
                // so the same words elsewhere in an element are not touched.
                return text.replace("}" + source + "</string>", "}" + translate + "</string>");
            } else if (type == TYPE_JSON_STRING) {
                // Only the quote before source anchors this match; nothing after source is
                // checked.
                return text.replace("\"" + source, "\"" + translate);
            }
            // Reached only when type holds a value other than the four constants. The items
            // created in this class set one of them.
            throw new IllegalArgumentException("Unknown item type");
        }
    }

    /**
     * Steps run in a fixed order: check the account, read the source, parse it, split description
     * and JSON items, clean each item, then try locales. It returns silently for a non-debug
     * account, an empty source or a parse failure. An InvalidParameterException from
     * checkAndPrint, or an IllegalArgumentException from replaceEach or a locale lookup,
     * propagates to the caller.
     */
    public static void getTextToTranslate() {
        // The AccountUtils.isDebugAccount result gates the whole routine; otherwise nothing is
        // parsed or logged.
        if (!AccountUtils.isDebugAccount()) {
            return;
        }

        // The same text is parsed here and later searched literally by replace, so its escapes
        // must stay exactly as written for the extracted sources to be found again.
        String text = getSource();
        // Nothing is logged for an empty source. A non-empty text that the parser rejects ends the
        // run at the next check.
        if (text.length() == 0) {
            return;
        }

        ArrayResourceParser parser = new ArrayResourceParser();
        if (!parser.parse(text)) {
            return;
        }

        // items is the parser's own list and is edited in place. JSON items are removed and the
        // extra items appended, so its final order is the order of the printed lines.
        ArrayList<TranslateItem> items = parser.getValues();
        // Extra items go to a separate list, so the backward loop below walks only the parsed
        // items and not the ones it creates.
        ArrayList<TranslateItem> addItems = new ArrayList<>();
        // Walking from the end lets items.remove(i) drop the current item without shifting any
        // index that is still to be visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            TranslateItem item = items.get(i);
            // Keeps the regex calls and cleanUpText below from receiving a null or empty source.
            if (TextUtils.isEmpty(item.source)) {
                continue;
            }
            // A description item stays in the list with its type and source changed, and its
            // header is added to addItems. Only items without the escaped header marker are
            // scanned for JSON values.
            if (!checkForDescriptionItemType(addItems, item)) {
                // When at least one usable JSON value was extracted, the element's full text
                // leaves the list and only the extracted values are printed and later replaced. If
                // none qualified, the item stays as a whole-element TYPE_NONE item.
                if (checkForJSONItemType(addItems, item)) {
                    items.remove(i);
                }
            }
            // Runs after the checks, so a description item gets the cleaned text after its brace,
            // not the whole element.
            item.translated = cleanUpText(item.source);
        }
        // Extra items follow all remaining parsed items. Because the loop ran backwards, values
        // from a later element come before values from an earlier one, while values from one
        // element keep their own order. The translated lines must follow this exact order.
        items.addAll(addItems);

        // One line per item, each ending in a newline. cleanUpText removed real newlines, so no
        // item spreads over two lines, which keeps line i aligned with item i.
        StringBuilder all = new StringBuilder();
        for (TranslateItem item : items) {
            all.append(item.translated).append("\n");
        }

        // Prints the text to translate while any locale is still missing its translation
        if (!checkAndPrint("AR", getTranslated("AR"), text, items)
                || !checkAndPrint("KO", getTranslated("KO"), text, items)
                || !checkAndPrint("TH", getTranslated("TH"), text, items)) {
            // The || chain stops at the first locale with no translation, and the list is logged
            // only then. Example: AR filled and KO empty logs AR's rewritten text, asks for KO,
            // logs the list and never checks TH. With all three filled, each rewritten text is
            // logged and the list is not.
            Log.d("GNOM_TRANSLATE", "\n\n" + all.toString());
        }
    }

    /**
     * Collects the text of resource string elements into TranslateItems in document order,
     * skipping elements with empty text. values is not cleared between calls, so a second parse on
     * the same instance appends to the first result.
     */
    private static class ArrayResourceParser {

        /**
         * Filled by parse and handed out by getValues as the same list object, which
         * getTextToTranslate then edits directly.
         */
        private ArrayList<TranslateItem> values = new ArrayList<>();

        /**
         * Returns the list itself, so changes made by the caller are visible through values.
         */
        public ArrayList<TranslateItem> getValues() {
            return values;
        }

        /**
         * Walks the pull parser's events. A start tag matching tagType opens a new item and sets
         * inString, text events inside it set source, and the matching end tag stores the item
         * when its source is non-empty. Returns false on any exception and true once END_DOCUMENT
         * is reached.
         */
        public boolean parse(String xmlText) {

            try {
                // XmlPullParserFactory.newInstance can throw XmlPullParserException; it lands in
                // the catch below along with any parse error, so parse reports it as false.
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                // The parser reads from the in-memory string, so no file or stream needs closing.
                parser.setInput(new StringReader(xmlText));
                // Starts as a placeholder so item is not null. Text before the first string tag
                // cannot reach it because inString is still false.
                TranslateItem item = new TranslateItem();

                // The first event is START_DOCUMENT, which none of the cases below handle, so the
                // loop simply advances past it.
                int eventType = parser.getEventType();
                // Tracks whether the position lies inside a string element. Nested markup does not
                // reset it, so text after an inner tag still counts as the element's text.
                boolean inString = false;
                // Only END_DOCUMENT stops the loop; a malformed document makes next() throw
                // instead, which ends in the catch.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName returns null for TEXT events. The comparisons below call
                    // equalsIgnoreCase on the constant, which returns false for a null argument
                    // instead of throwing.
                    String currentTag = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (tagType.equalsIgnoreCase(currentTag)) {
                                inString = true;
                                // A fresh item per element, so a source from a previous element
                                // cannot carry over into an element that has no text.
                                item = new TranslateItem();
                            }
                            break;
                        case XmlPullParser.TEXT:
                            if (inString) {
                                // The parser has already decoded "&lt;" to "<". Re-escaping
                                // restores the raw-text form that replace() searches for. Each
                                // TEXT event overwrites the previous one, so if nested tags split
                                // an element's text, only the last chunk is kept.
                                item.source = parser.getText().replaceAll("<", "&lt;");
                            }
                            break;
                        // The end tag of a nested element is ignored because its name differs from
                        // tagType, so only the closing string tag finishes the item.
                        case XmlPullParser.END_TAG:
                            if (inString && tagType.equalsIgnoreCase(currentTag)) {
                                inString = false;
                                // A self-closing or text-less element leaves source null and is
                                // dropped. Whitespace-only text is not empty and is kept.
                                if (!TextUtils.isEmpty(item.source))
                                    values.add(item);
                            }
                            break;
                    }
                    // next() resolves entities and skips comments and processing instructions, so
                    // after the first event only START_TAG, TEXT, END_TAG and END_DOCUMENT reach
                    // the switch.
                    eventType = parser.next();
                }

            } catch (Exception e) {
                // The stack trace goes to standard error. values may still hold items collected
                // before the failure, but getTextToTranslate stops on false without reading them.
                e.printStackTrace();
                return false;
            }
            // true once the whole document was read, even if no string element was found. In that
            // case the caller works with an empty list.
            return true;
        }
    }

    /**
     * Handles an element whose text holds an escaped header object, e.g. {\"h\":\"Title\"}Body.
     * The item keeps the text after the brace as TYPE_DESC_TEXT, and a new TYPE_DESC_HEADER item
     * for the header value goes into targetCollection. Returns false and changes nothing when the
     * marker is absent.
     */
    private static boolean checkForDescriptionItemType(ArrayList<TranslateItem> targetCollection, TranslateItem item) {
        // A literal test for the opening brace followed by the escaped h key, as written in the
        // resource with backslash-escaped quotes. An unescaped form of the key does not count.
        if (!item.source.contains("{\\\"h\\\":")) {
            return false;
        }

        // Captures the header value between the escaped quotes after h. Trace for
        // {\"h\":\"Title\"}Body: the greedy [^"]* first takes Title plus the backslash, then gives
        // the backslash back so [\\]+" can match, leaving desc as Title. If the pattern does not
        // match, replaceAll returns the source unchanged, and the whole text becomes the header.
        String desc = item.source.replaceAll(".*[\\\\]+\"h[\\\\]+\":[\\\\]+\"([^\"]*)[\\\\]+\".*", "$1");
        // The greedy .* before \} selects the last closing brace on the line, and everything after
        // it becomes the new source. For {\"h\":\"Title\"}Body this gives Body. If nothing follows
        // the brace, source becomes empty and the item prints as a blank line.
        item.source = item.source.replaceAll(".*\"h[\\\\]+\".*\\}(.*)", "$1").replaceAll("<", "&lt;"); // TODO: is there need to do this replacement for user comments?
        // The item is kept in the list, so replace will look for "}" plus this shorter source plus
        // "</string>" rather than the whole element.
        item.type = TranslateItem.TYPE_DESC_TEXT;
        // cleanUpText gives the header its printable line, and the constructor escapes "<" in the
        // source the same way as for parsed text.
        TranslateItem newItem = new TranslateItem(desc, cleanUpText(desc));
        newItem.type = TranslateItem.TYPE_DESC_HEADER;
        // Added to the caller's separate list, so the backward loop in getTextToTranslate does not
        // visit it.
        targetCollection.add(newItem);
        // true tells the caller to keep the item and skip the JSON scan for it.
        return true;
    }

    /**
     * Extracts string values from escaped JSON key/value pairs in item.source. It adds a
     * TYPE_JSON_STRING item for each value that has some character other than digits, backslashes,
     * "{" and "[", and no "@". Returns true if any value was added. item itself is left unchanged;
     * the caller removes it in that case.
     */
    private static boolean checkForJSONItemType(ArrayList<TranslateItem> targetCollection, TranslateItem item) {
        // Set only when an item is actually added, so a scan in which every match is skipped still
        // returns false.
        boolean wasFound = false;

        try {
            // Matches an escaped quote, colon and quote followed by a quote-free run and a closing
            // escaped quote, i.e. the value after a key. Example: {\"t\":\"Hello\",\"n\":\"5\"}
            // yields Hello and 5. Keys are not captured, because each match starts at the escape
            // just after a key.
            Regex regexp = new Regex("[\\\\]+\":[\\\\]+\"([^\"]+)[\\\\]+\"");
            // findAll from index 0 yields non-overlapping matches from left to right, so values
            // from one element are added in document order.
            for (Iterator<MatchResult> iterator = regexp.findAll(item.source, 0).iterator(); iterator.hasNext(); ) {
                MatchResult result = iterator.next();
                // Group 1 is greedy, so it keeps extra backslashes when more than one precedes the
                // closing quote; these are trimmed off. Example: with two backslashes before the
                // quote after Hi, group 1 is Hi plus one backslash, and desc is Hi.
                String desc = result.getGroupValues().get(1).replaceAll("[\\\\]+$", "");
                // Removes digits, backslashes, "{" and "[" to see whether anything else is left.
                // Example: 123 leaves nothing and is skipped, while 10 min leaves " min" and is
                // kept.
                String onlyLetters = desc.replaceAll("[\\d\\\\\\{\\[]*", "");
                // Skipped values are left untouched in the resource text, since no item is created
                // for them.
                if (onlyLetters.length() == 0) {
                    continue;
                }
                // Values containing "@" are skipped and are not sent for translation.
                if (desc.contains("@")) {
                    continue;
                }
                // desc carries no surrounding quotes; replace adds the opening quote back when it
                // searches.
                TranslateItem newItem = new TranslateItem(desc, cleanUpText(desc));
                // Marks the item for the quote-anchored search in replace.
                newItem.type = TranslateItem.TYPE_JSON_STRING;
                targetCollection.add(newItem);
                wasFound = true;
            }

        } catch (Exception e) {
            // A failure ends the scan. Items already added stay in targetCollection and wasFound
            // keeps its value, so the caller still acts on what was found up to that point.
            e.printStackTrace();
        }

        // The caller removes the whole-element item only when this is true.
        return wasFound;
    }

    /**
     * Builds the one-line text a translator sees. Real line breaks are removed, escapes and simple
     * markup are replaced by placeholder characters, and bracketed field tokens by bracketed
     * placeholders, so these parts stand apart from the words to translate. checkAndPrint reverses
     * both replacements by matching positions.
     */
    private static String cleanUpText(String text) {
        // Real newlines must go first. The printed list and the translated text are both split on
        // newlines, so a line break inside one item would shift every later translation by one.
        // The escaped two-character \n is kept here and handled next.
        String cleanText = text.replaceAll("\n", "");
        // replaceEach pairs search and replacement strings by index and scans the text once, so a
        // placeholder it inserts is not replaced again. Example: in Hi\nthere %s, the escaped \n
        // becomes one placeholder character and %s becomes №. The two arrays must have equal
        // length or replaceEach throws IllegalArgumentException.
        cleanText = StringUtils.replaceEach(
                cleanText,
                new String[]{"\\n", "%s", "\\'", "\\\"", "&lt;/b>", "&lt;b>", "&lt;br/>", "&amp;"},
                new String[]{"\uD83D\uDC61", "№", "'", "\"", "\uD83D\uDC62", "\uD83D\uDC51", "\uD83D\uDC52", "\uD83C\uDF92"}
        );
        // The brackets are part of each search string, so [Date] does not match inside [DateEnd]
        // and neither does [End]. The placeholder array here is identical to the one in
        // checkAndPrint, and each locale array in getFieldsTranslations has the same 22 entries,
        // so position k refers to one field throughout.
        cleanText = StringUtils.replaceEach(
                cleanText,
                new String[] {
                        "[Time]",
                        "[Date]",
                        "[Name]",
                        "[DateEnd]",
                        "[TimeEnd]",
                        "[Services]",
                        "[Cost]",
                        "[Client]",
                        "[Header]",
                        "[Day]",
                        "[End]",
                        "[Commodities]",
                        "[Balance]",
                        "[Phones]",
                        "[Comment]",
                        "[MyAddress]",
                        "[Address]",
                        "[Branch]",
                        "[NextEvents]",
                        "[Bonuses]",
                        "[Link]",
                        "[WebPage]",
                }, // !!! Don't forget change method getFieldsTranslations
                new String[] {
                        "[\uD83E\uDDF3]",
                        "[\uD83C\uDF02]",
                        "[\uD83E\uDDF5]",
                        "[\uD83E\uDDF6]",
                        "[\uD83D\uDC53]",
                        "[\uD83D\uDD76]",
                        "[\uD83E\uDD7D]",
                        "[\uD83E\uDD7C]",
                        "[\uD83E\uDDBA]",
                        "[\uD83D\uDC54]",
                        "[\uD83D\uDC55]",
                        "[\uD83D\uDC56]",
                        "[\uD83E\uDDE4]",
                        "[\uD83E\uDDE5]",
                        "[\uD83E\uDDE6]",
                        "[\uD83D\uDC57]",
                        "[\uD83D\uDC58]",
                        "[\uD83E\uDD7B]",
                        "[\uD83E\uDE73]",
                        "[\uD83D\uDC5A]",
                        "[\uD83D\uDC5B]",
                        "[\uD83D\uDC5C]",
                }
        );

        // The result contains no newline characters, so it fills exactly one line of the printed
        // list.
        return cleanText;
    }

    /**
     * Rewrites text with one locale's translated lines and logs it. When no translation is
     * available, it logs a request for that locale and returns false. Otherwise translated is
     * split into lines, line i is decoded back to resource escapes and the locale's field names,
     * and items.get(i).replace puts it in place of item i's source.
     */
    private static boolean checkAndPrint(String locale, String translated, String text, ArrayList<TranslateItem> items) {
        // TextUtils.isEmpty treats both null and a zero-length string from getTranslated as
        // missing.
        if (TextUtils.isEmpty(translated)) {
            Log.d("GNOM_TRANSLATE", "Please, translate locale " + locale);
            return false;
        }

        // split drops trailing empty strings, so a blank last line is not counted, while a blank
        // line in the middle is. Example: A\nB\n gives 2 entries and A\n\nB gives 3. The pattern
        // does not match \r, so a CRLF line end leaves \r on each line, which trim removes below.
        String[] translations = translated.split("\\n");
        // The counts must match exactly, or the run aborts with InvalidParameterException, which
        // is an IllegalArgumentException. Example message: "Invalid text parsing, 120!=119" when
        // one line is missing. Equal counts do not prove alignment; two swapped lines still pass.
        if (items.size() != translations.length) {
            throw new InvalidParameterException("Invalid text parsing, " + items.size() + "!=" + translations.length);
        }

        // Replacements apply in item order to an accumulating copy, so each item searches text
        // already changed by the items before it.
        String result = text;
        for (int i = 0; i < items.size(); i++) {
            // The line is trimmed. The inner replaceEach turns the first eight placeholders back
            // into the escapes that cleanUpText removed, changes "..." to a single ellipsis
            // character and deletes one further sequence. The outer one swaps field placeholders
            // for the locale's bracketed names. Plain quotes become \' and \", and № becomes %s,
            // including any the translator typed.
            result = items.get(i).replace(
                    result,
                    StringUtils.replaceEach(
                            StringUtils.replaceEach(
                                    translations[i].trim(),
                                    new String[]{"\uD83D\uDC61", "№", "'", "\"", "\uD83D\uDC62", "\uD83D\uDC51", "\uD83D\uDC52", "\uD83C\uDF92", "...", "\uD83E\uDDD5\uD83C\uDFFB"},
                                    new String[]{"\\n", "%s", "\\'", "\\\"", "&lt;/b>", "&lt;b>", "&lt;br/>", "&amp;", "…", ""}
                            ),
                            new String[] {
                                    "[\uD83E\uDDF3]",
                                    "[\uD83C\uDF02]",
                                    "[\uD83E\uDDF5]",
                                    "[\uD83E\uDDF6]",
                                    "[\uD83D\uDC53]",
                                    "[\uD83D\uDD76]",
                                    "[\uD83E\uDD7D]",
                                    "[\uD83E\uDD7C]",
                                    "[\uD83E\uDDBA]",
                                    "[\uD83D\uDC54]",
                                    "[\uD83D\uDC55]",
                                    "[\uD83D\uDC56]",
                                    "[\uD83E\uDDE4]",
                                    "[\uD83E\uDDE5]",
                                    "[\uD83E\uDDE6]",
                                    "[\uD83D\uDC57]",
                                    "[\uD83D\uDC58]",
                                    "[\uD83E\uDD7B]",
                                    "[\uD83E\uDE73]",
                                    "[\uD83D\uDC5A]",
                                    "[\uD83D\uDC5B]",
                                    "[\uD83D\uDC5C]",
                            },
                            getFieldsTranslations(locale)
                    )
            );
        }
        // Logged under the same tag as the missing-locale request and the printed list, with the
        // full rewritten resource text as one entry.
        Log.d("GNOM_TRANSLATE", "Translation for locale " + locale);
        Log.d("GNOM_TRANSLATE", result);
        // true lets the || chain in getTextToTranslate move on to the next locale.
        return true;
    }

    /**
     * Returns a locale's translated lines as one newline-separated string in the printed item
     * order. checkAndPrint treats an empty value as still needing translation. The codes accepted
     * here are the same ones getFieldsTranslations handles.
     */
    private static String getTranslated(String locale) {
        switch (locale) {
            case "AR":
                return "";
            case "DE":
                return "";
            case "ES":
                return "";
            case "FR":
                return "";
            case "PT":
                return "";
            case "PT-BR":
                return "";
            case "IT":
                return "";
            case "KO":
                return "";
            case "PL":
                return "";
            case "TH":
                return "";
            case "TR":
                return "";
            // Any other code, including a lowercase form such as ar, throws
            // IllegalArgumentException, because the switch compares strings case-sensitively.
            default:
                throw new IllegalArgumentException("Unknown locale " + locale);
        }
    }

    /**
     * Returns the bracketed field names for a locale, one per placeholder position used by
     * cleanUpText and checkAndPrint. replaceEach needs this array to match the 22 placeholders in
     * length, or it throws IllegalArgumentException. A new array is built on each call, and
     * checkAndPrint calls this once per item.
     */
    private static String[] getFieldsTranslations(String locale) {
        switch (locale) {
            // Brackets are kept in every locale, so field tokens stay bracketed after
            // substitution, just as in the source text.
            case "AR":
                return new String[]{
                        "[زمن]",
                        "[تاريخ]",
                        "[اسم]",
                        "[التاريخالنهاية]",
                        "[انتهى الوقت]",
                        "[خدمات]",
                        "[يكلف]",
                        "[عميل]",
                        "[رأس]",
                        "[يوم]",
                        "[نهاية]",
                        "[السلع]",
                        "[الرصيد]",
                        "[الهواتف]",
                        "[تعليق]",
                        "[عنواني]",
                        "[عنوان]",
                        "[فرع شجرة]",
                        "[التاليأحداث]",
                        "[المكافآت]",
                        "[وصلة]",
                        "[صفحة ويب]",
                };
            // Some DE entries repeat the English token, e.g. [Time] and [Header], so those fields
            // come out unchanged in the rewritten text.
            case "DE":
                return new String[]{
                        "[Time]",
                        "[Date]",
                        "[Name]",
                        "[DateEnd]",
                        "[TimeEnd]",
                        "[Services]",
                        "[Kosten]",
                        "[Kunde]",
                        "[Header]",
                        "[Day]",
                        "[End]",
                        "[Ware]",
                        "[Bilanz]",
                        "[Telefone]",
                        "[Komment]",
                        "[MeineAdresse]",
                        "[Adresse]",
                        "[Filiale]",
                        "[NächsteTermine]",
                        "[Boni]",
                        "[Link]",
                        "[OnlineBuchung]",
                };
            // ES also keeps a few tokens as in the source, such as [Services] and [End].
            case "ES":
                return new String[]{
                        "[Hora]",
                        "[Fecha]",
                        "[Nombre]",
                        "[FechaEnd]",
                        "[HoraEnd]",
                        "[Services]",
                        "[Costo]",
                        "[Cliente]",
                        "[Encabezado]",
                        "[Día]",
                        "[End]",
                        "[Productos]",
                        "[Saldo]",
                        "[Teléfonos]",
                        "[Coment]",
                        "[MiDirección]",
                        "[Dirección]",
                        "[Sucursal]",
                        "[PróximasCitas]",
                        "[Bonus]",
                        "[Enlace]",
                        "[ReservaEnLínea]",
                };
            case "FR":
                return new String[]{
                        "[Heure]",
                        "[Date]",
                        "[Nom]",
                        "[DateDeFin]",
                        "[HeureDeFin]",
                        "[Services]",
                        "[Coût]",
                        "[Client]",
                        "[En-tête]",
                        "[Jour]",
                        "[Fin]",
                        "[Produits]",
                        "[Solde]",
                        "[Téléphones]",
                        "[Commentaire]",
                        "[MonAdresse]",
                        "[Adresse]",
                        "[Filiale]",
                        "[ProchainsRendezvous]",
                        "[Bonus]",
                        "[Lien]",
                        "[WebPage]",
                };
            // PT falls through to PT-BR, so both codes share one list.
            case "PT":
            case "PT-BR":
                return new String[]{
                        "[Hora]",
                        "[Data]",
                        "[Nome]",
                        "[DataFim]",
                        "[HoraFim]",
                        "[Serviços]",
                        "[Custo]",
                        "[Cliente]",
                        "[Título]",
                        "[Dia]",
                        "[Fim]",
                        "[Commodities]",
                        "[Saldo]",
                        "[Telefones]",
                        "[Comente]",
                        "[MeuEndereço]",
                        "[Endereço]",
                        "[Subsidiária]",
                        "[PróximosCompromissos]",
                        "[Bônus]",
                        "[Link]",
                        "[MarcaçãoOnline]",
                };
            case "IT":
                return new String[]{
                        "[Ora]",
                        "[Data]",
                        "[Nome]",
                        "[DataFine]",
                        "[OraFine]",
                        "[Servizi]",
                        "[Costo]",
                        "[Cliente]",
                        "[Intestazione]",
                        "[Giorno]",
                        "[Fine]",
                        "[Commodities]",
                        "[Saldo]",
                        "[Telefoni]",
                        "[Commento]",
                        "[MioIndirizzo]",
                        "[Indirizzo]",
                        "[Filiale]",
                        "[ProssimiEventi]",
                        "[Bonus]",
                        "[Link]",
                        "[PaginaWeb]",
                };
            case "KO":
                return new String[]{
                        "[시간]",
                        "[날짜]",
                        "[이름]",
                        "[날짜종료]",
                        "[시간종료]",
                        "[서비스]",
                        "[비용]",
                        "[고객]",
                        "[헤더]",
                        "[낮]",
                        "[끝]",
                        "[상품]",
                        "[균형]",
                        "[전화]",
                        "[논평]",
                        "[내주소]",
                        "[주소]",
                        "[나뭇가지]",
                        "[다음이벤트]",
                        "[보너스]",
                        "[링크]",
                        "[웹페이지]",
                };
            case "PL":
                return new String[]{
                        "[Czas]",
                        "[Data]",
                        "[Nazwać]",
                        "[DataKoniec]",
                        "[CzasKoniec]",
                        "[Usługi]",
                        "[Koszt]",
                        "[Klient]",
                        "[Nagłówek]",
                        "[Dzień]",
                        "[Koniec]",
                        "[Surowce]",
                        "[Saldo]",
                        "[Telefony]",
                        "[Komentarz]",
                        "[MójAdres]",
                        "[Adres]",
                        "[Oddział]",
                        "[NastępneWydarzenia]",
                        "[Bonusy]",
                        "[Połączyć]",
                        "[StronaInternetowa]",
                };
            case "TH":
                return new String[]{
                        "[เวลา]",
                        "[วันที่]",
                        "[ชื่อ]",
                        "[วันจบ]",
                        "[เวลาจบ]",
                        "[บริการ]",
                        "[ราคา]",
                        "[ลูกค้า]",
                        "[หัวข้อ]",
                        "[วัน]",
                        "[สิ้นสุด]",
                        "[สินค้า]",
                        "[สมดุล]",
                        "[โทรศัพท์]",
                        "[ความคิดเห็น]",
                        "[\u0e17\u0e35\u0e48\u0e2d\u0e22\u0e48\u0e39\u0e09\u0e31\u0e19]",
                        "[\u0e17\u0e35\u0e48\u0e2d\u0e22\u0e48\u0e39]",
                        "[สาขา]",
                        "[นัดหมายในอนาคต]",
                        "[โบนัส]",
                        "[ลิงค์]",
                        "[จองออนไลน์]",
                };
            case "TR":
                return new String[]{
                        "[Zaman]",
                        "[Tarih]",
                        "[İsim]",
                        "[TarihBitiş]",
                        "[ZamanBitiş]",
                        "[Hizmetler]",
                        "[Maliyet]",
                        "[Müşteri]",
                        "[Başlık]",
                        "[Gün]",
                        "[Son]",
                        "[Emtialar]",
                        "[Denge]",
                        "[Telefonlar]",
                        "[Yorum]",
                        "[BenimAdresim]",
                        "[Adres]",
                        "[Dal]",
                        "[SonrakiEtkinlikler]",
                        "[Bonuslar]",
                        "[Bağlantı]",
                        "[İnternetSayfası]",
                };
            // Reached from checkAndPrint only after getTranslated accepted the same code, and each
            // code getTranslated accepts has a case here.
            default:
                throw new IllegalArgumentException("Unknown locale " + locale);
        }
    }

    /**
     * Supplies the raw string-resource XML to process; getTextToTranslate stops when it has length
     * zero. replace searches this same text literally, so it must keep its escapes exactly as they
     * appear in the resource.
     */
    private static String getSource() {

        return "";
    }

    /**
     * Returns a fragment of sibling data entries, each holding a value element, split into groups
     * by entries named SEPARATOR whose value is ++++. Markup inside values is entity-escaped, as
     * in &lt;br&gt;, and some values carry {0} format slots.
     */
    private static String getSourceForWeb1() {

        // The fragment has no enclosing root element and starts directly with the first data
        // entry. Names repeat across groups (SEPARATOR, ShowMore, ChooseMasterHint), so a name
        // alone does not identify one entry.
        return "<data name=\"AppendedToWaitList\" xml:space=\"preserve\">\n" +
                "    <value>added to waitlist</value>\n" +
                "  </data>\n" +
                "  <data name=\"AppointAt\" xml:space=\"preserve\">\n" +
                "    <value>Appointment at</value>\n" +
                "  </data>\n" +
                "  <data name=\"AppointError\" xml:space=\"preserve\">\n" +
                "    <value>Error creating an appointment</value>\n" +
                "  </data>\n" +
                "  <data name=\"CountLabel\" xml:space=\"preserve\">\n" +
                "    <value>count</value>\n" +
                "  </data>\n" +
                "  <data name=\"CountTitle\" xml:space=\"preserve\">\n" +
                "    <value>Quantity</value>\n" +
                "  </data>\n" +
                "  <data name=\"HasAlreadyReserved\" xml:space=\"preserve\">\n" +
                "    <value>Selected time is already reserved</value>\n" +
                "  </data>\n" +
                "  <data name=\"MasterNotFound\" xml:space=\"preserve\">\n" +
                "    <value>Master not found</value>\n" +
                "  </data>\n" +
                "  <data name=\"OnlineOrder\" xml:space=\"preserve\">\n" +
                "    <value>Online order</value>\n" +
                "  </data>\n" +
                "  <data name=\"OrderFrom\" xml:space=\"preserve\">\n" +
                "    <value>Online order at:</value>\n" +
                "  </data>\n" +
                "  <data name=\"Phone\" xml:space=\"preserve\">\n" +
                "    <value>phone:</value>\n" +
                "  </data>\n" +
                "  <data name=\"PhoneIsEmpty\" xml:space=\"preserve\">\n" +
                "    <value>Phone is required</value>\n" +
                "  </data>\n" +
                "  <data name=\"PreferredDate\" xml:space=\"preserve\">\n" +
                "    <value>Preferred date</value>\n" +
                "  </data>\n" +
                "  <data name=\"Received\" xml:space=\"preserve\">\n" +
                "    <value>received</value>\n" +
                "  </data>\n" +
                "  <data name=\"ReceivedAt\" xml:space=\"preserve\">\n" +
                "    <value>at</value>\n" +
                "  </data>\n" +
                "  <data name=\"Services\" xml:space=\"preserve\">\n" +
                "    <value>Services:</value>\n" +
                "  </data>\n" +
                "  <data name=\"UnknownPhone\" xml:space=\"preserve\">\n" +
                "    <value>Sorry, you are not a customer</value>\n" +
                "  </data>\n" +
                "  <data name=\"SEPARATOR\" xml:space=\"preserve\">\n" +
                "    <value>++++</value>\n" +
                "  </data>\n" +
                "<data name=\"Add\" xml:space=\"preserve\">\n" +
                "    <value>Add</value>\n" +
                "  </data>\n" +
                "  <data name=\"All\" xml:space=\"preserve\">\n" +
                "    <value>All</value>\n" +
                "  </data>\n" +
                "  <data name=\"Back\" xml:space=\"preserve\">\n" +
                "    <value>Back</value>\n" +
                "  </data>\n" +
                "  <data name=\"Book\" xml:space=\"preserve\">\n" +
                "    <value>Book</value>\n" +
                "  </data>\n" +
                "  <data name=\"Cancel\" xml:space=\"preserve\">\n" +
                "    <value>Cancel</value>\n" +
                "  </data>\n" +
                "  <data name=\"Close\" xml:space=\"preserve\">\n" +
                "    <value>Close</value>\n" +
                "  </data>\n" +
                "  <data name=\"Continue\" xml:space=\"preserve\">\n" +
                "    <value>Continue</value>\n" +
                "  </data>\n" +
                "  <data name=\"Copied\" xml:space=\"preserve\">\n" +
                "    <value>Copied</value>\n" +
                "  </data>\n" +
                "  <data name=\"Copy\" xml:space=\"preserve\">\n" +
                "    <value>Copy</value>\n" +
                "  </data>\n" +
                "  <data name=\"Create\" xml:space=\"preserve\">\n" +
                "    <value>Create</value>\n" +
                "  </data>\n" +
                "  <data name=\"DoCancel\" xml:space=\"preserve\">\n" +
                "    <value>Cancel</value>\n" +
                "  </data>\n" +
                "  <data name=\"Done\" xml:space=\"preserve\">\n" +
                "    <value>Done</value>\n" +
                "  </data>\n" +
                "  <data name=\"End\" xml:space=\"preserve\">\n" +
                "    <value>Complete</value>\n" +
                "  </data>\n" +
                "  <data name=\"Good\" xml:space=\"preserve\">\n" +
                "    <value>Thank you!</value>\n" +
                "  </data>\n" +
                "  <data name=\"Hide\" xml:space=\"preserve\">\n" +
                "    <value>Hide</value>\n" +
                "  </data>\n" +
                "  <data name=\"Next\" xml:space=\"preserve\">\n" +
                "    <value>Next</value>\n" +
                "  </data>\n" +
                "  <data name=\"NotAvailable\" xml:space=\"preserve\">\n" +
                "    <value>Invisible&lt;br&gt;for customer</value>\n" +
                "  </data>\n" +
                "  <data name=\"Pay\" xml:space=\"preserve\">\n" +
                "    <value>Pay now</value>\n" +
                "  </data>\n" +
                "  <data name=\"PayFor\" xml:space=\"preserve\">\n" +
                "    <value>Pay for</value>\n" +
                "  </data>\n" +
                "  <data name=\"Save\" xml:space=\"preserve\">\n" +
                "    <value>Save</value>\n" +
                "  </data>\n" +
                "  <data name=\"Select\" xml:space=\"preserve\">\n" +
                "    <value>Select</value>\n" +
                "  </data>\n" +
                "  <data name=\"SelectFile\" xml:space=\"preserve\">\n" +
                "    <value>Select File</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShareFB\" xml:space=\"preserve\">\n" +
                "    <value>Follow on Facebook</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShareOK\" xml:space=\"preserve\">\n" +
                "    <value>Follow on Odnoklasniki</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShareTW\" xml:space=\"preserve\">\n" +
                "    <value>Follow on Twitter</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShareVK\" xml:space=\"preserve\">\n" +
                "    <value>Folow on VKontakte</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShowMore\" xml:space=\"preserve\">\n" +
                "    <value>Show more</value>\n" +
                "  </data>\n" +
                "  <data name=\"SocFB\" xml:space=\"preserve\">\n" +
                "    <value>Facebook</value>\n" +
                "  </data>\n" +
                "  <data name=\"SocOK\" xml:space=\"preserve\">\n" +
                "    <value>Odnoklasniki</value>\n" +
                "  </data>\n" +
                "  <data name=\"SocTW\" xml:space=\"preserve\">\n" +
                "    <value>Twitter</value>\n" +
                "  </data>\n" +
                "  <data name=\"SocVK\" xml:space=\"preserve\">\n" +
                "    <value>VKontakte</value>\n" +
                "  </data>\n" +
                "  <data name=\"Subscribe\" xml:space=\"preserve\">\n" +
                "    <value>Subscribe</value>\n" +
                "  </data>\n" +
                "  <data name=\"TryAgain\" xml:space=\"preserve\">\n" +
                "    <value>Try again</value>\n" +
                "  </data>\n" +
                "  <data name=\"SEPARATOR\" xml:space=\"preserve\">\n" +
                "    <value>++++</value>\n" +
                "  </data>\n" +
                "<data name=\"AddServices\" xml:space=\"preserve\">\n" +
                "    <value>Add services</value>\n" +
                "  </data>\n" +
                "  <data name=\"Appoint\" xml:space=\"preserve\">\n" +
                "    <value>Appointment</value>\n" +
                "  </data>\n" +
                "  <data name=\"AppointResrictedNewClients\" xml:space=\"preserve\">\n" +
                "    <value>Online booking is available for current customers only</value>\n" +
                "  </data>\n" +
                "  <data name=\"AppointRestrictedWhy\" xml:space=\"preserve\">\n" +
                "    <value>You can book an appointment only if you are my customer already.</value>\n" +
                "  </data>\n" +
                "  <data name=\"Call\" xml:space=\"preserve\">\n" +
                "    <value>Make a call</value>\n" +
                "  </data>\n" +
                "  <data name=\"ChooseAnotherDay\" xml:space=\"preserve\">\n" +
                "    <value>Please choose another day</value>\n" +
                "  </data>\n" +
                "  <data name=\"ChooseAnotherDayOrService\" xml:space=\"preserve\">\n" +
                "    <value>Choose another day or select other services</value>\n" +
                "  </data>\n" +
                "  <data name=\"ChooseTime\" xml:space=\"preserve\">\n" +
                "    <value>Pick a time</value>\n" +
                "  </data>\n" +
                "  <data name=\"Contacts\" xml:space=\"preserve\">\n" +
                "    <value>Contacts</value>\n" +
                "  </data>\n" +
                "  <data name=\"ContactUs\" xml:space=\"preserve\">\n" +
                "    <value>Please, contact us</value>\n" +
                "  </data>\n" +
                "  <data name=\"CuzYouHaventServices\" xml:space=\"preserve\">\n" +
                "    <value>... because you have not created any service yet. Add services in the app!</value>\n" +
                "  </data>\n" +
                "  <data name=\"Date\" xml:space=\"preserve\">\n" +
                "    <value>Date</value>\n" +
                "  </data>\n" +
                "  <data name=\"EmptyResponse\" xml:space=\"preserve\">\n" +
                "    <value>Empty response</value>\n" +
                "  </data>\n" +
                "  <data name=\"Error\" xml:space=\"preserve\">\n" +
                "    <value>Error</value>\n" +
                "  </data>\n" +
                "  <data name=\"FastScheduleOptions\" xml:space=\"preserve\">\n" +
                "    <value>Main schedule settings</value>\n" +
                "  </data>\n" +
                "  <data name=\"ForMaterials\" xml:space=\"preserve\">\n" +
                "    <value>for materials</value>\n" +
                "  </data>\n" +
                "  <data name=\"IFacebook\" xml:space=\"preserve\">\n" +
                "    <value>My Facebook link</value>\n" +
                "  </data>\n" +
                "  <data name=\"IOdnoklassniki\" xml:space=\"preserve\">\n" +
                "    <value>My OK link</value>\n" +
                "  </data>\n" +
                "  <data name=\"IVkontakte\" xml:space=\"preserve\">\n" +
                "    <value>My VK link</value>\n" +
                "  </data>\n" +
                "  <data name=\"IWillCheckYourBook\" xml:space=\"preserve\">\n" +
                "    <value>I will check your request &lt;br class=\"hidden-xs\"&gt; and send you SMS notification</value>\n" +
                "  </data>\n" +
                "  <data name=\"LastStep\" xml:space=\"preserve\">\n" +
                "    <value>Last Step</value>\n" +
                "  </data>\n" +
                "  <data name=\"LoadPhoto\" xml:space=\"preserve\">\n" +
                "    <value>Load Photo</value>\n" +
                "  </data>\n" +
                "  <data name=\"Materials\" xml:space=\"preserve\">\n" +
                "    <value>Extra fee for additional materials</value>\n" +
                "  </data>\n" +
                "  <data name=\"MaterialsNotIncluded\" xml:space=\"preserve\">\n" +
                "    <value>Price does not include a cost of materials</value>\n" +
                "  </data>\n" +
                "  <data name=\"NoFreeTime\" xml:space=\"preserve\">\n" +
                "    <value>No available time</value>\n" +
                "  </data>\n" +
                "  <data name=\"NoServices\" xml:space=\"preserve\">\n" +
                "    <value>There are no available services</value>\n" +
                "  </data>\n" +
                "  <data name=\"Options\" xml:space=\"preserve\">\n" +
                "    <value>Settings</value>\n" +
                "  </data>\n" +
                "  <data name=\"OtherTime\" xml:space=\"preserve\">\n" +
                "    <value>Other time</value>\n" +
                "  </data>\n" +
                "  <data name=\"PageDisabled\" xml:space=\"preserve\">\n" +
                "    <value>Page is disabled</value>\n" +
                "  </data>\n" +
                "  <data name=\"PageHidden\" xml:space=\"preserve\">\n" +
                "    <value>Page is hidden</value>\n" +
                "  </data>\n" +
                "  <data name=\"PageInactive\" xml:space=\"preserve\">\n" +
                "    <value>Online appointment page not available for current tariffs. Please, &lt;a href=\"{0}\"&gt;change your subscription type&lt;/a&gt;</value>\n" +
                "  </data>\n" +
                "  <data name=\"ReadBlog\" xml:space=\"preserve\">\n" +
                "    <value>Read article &lt;a href=\"{0}\"&gt;how to add service&lt;/a&gt;.</value>\n" +
                "  </data>\n" +
                "  <data name=\"Schedule\" xml:space=\"preserve\">\n" +
                "    <value>Schedule</value>\n" +
                "  </data>\n" +
                "  <data name=\"ScheduleOnThisWeek\" xml:space=\"preserve\">\n" +
                "    <value>Current week schedule</value>\n" +
                "  </data>\n" +
                "  <data name=\"SelectedServices\" xml:space=\"preserve\">\n" +
                "    <value>You selected</value>\n" +
                "  </data>\n" +
                "  <data name=\"SelectTime\" xml:space=\"preserve\">\n" +
                "    <value>Pick a time</value>\n" +
                "  </data>\n" +
                "  <data name=\"ServiceListEditFromApp\" xml:space=\"preserve\">\n" +
                "    <value>You can change a list of services in the app</value>\n" +
                "  </data>\n" +
                "  <data name=\"ServiceOverflow\" xml:space=\"preserve\">\n" +
                "    <value>Selected services are not fit</value>\n" +
                "  </data>\n" +
                "  <data name=\"ServicesNotSelected\" xml:space=\"preserve\">\n" +
                "    <value>Nothing selected</value>\n" +
                "  </data>\n" +
                "  <data name=\"SettingsSaved\" xml:space=\"preserve\">\n" +
                "    <value>Settings saved</value>\n" +
                "  </data>\n" +
                "  <data name=\"SettingsSaving\" xml:space=\"preserve\">\n" +
                "    <value>Saving</value>\n" +
                "  </data>\n" +
                "  <data name=\"SharePage\" xml:space=\"preserve\">\n" +
                "    <value>Share this page</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShowMore\" xml:space=\"preserve\">\n" +
                "    <value>Show more</value>\n" +
                "  </data>\n" +
                "  <data name=\"SomethingWrong\" xml:space=\"preserve\">\n" +
                "    <value>Something went wrong :(</value>\n" +
                "  </data>\n" +
                "  <data name=\"Title\" xml:space=\"preserve\">\n" +
                "    <value>Booking</value>\n" +
                "  </data>\n" +
                "  <data name=\"TryCallYourself\" xml:space=\"preserve\">\n" +
                "    <value>Try to call specialist by yourself</value>\n" +
                "  </data>\n" +
                "  <data name=\"TurnOnServices\" xml:space=\"preserve\">\n" +
                "    <value>If this is yours page, please &lt;a href=\"{0}\"&gt;login&lt;/a&gt; and turn on some services</value>\n" +
                "  </data>\n" +
                "  <data name=\"TypeYourTime\" xml:space=\"preserve\">\n" +
                "    <value>select preferred time</value>\n" +
                "  </data>\n" +
                "  <data name=\"WrongFreeTime\" xml:space=\"preserve\">\n" +
                "    <value>No data about master's available time</value>\n" +
                "  </data>\n" +
                "  <data name=\"YouBooked\" xml:space=\"preserve\">\n" +
                "    <value>Request received!</value>\n" +
                "  </data>\n" +
                "  <data name=\"YouCantAppoint\" xml:space=\"preserve\">\n" +
                "    <value>Clients can not make an appointment</value>\n" +
                "  </data>\n" +
                "  <data name=\"YouReseiveSMS\" xml:space=\"preserve\">\n" +
                "    <value>You will receive an SMS confirmation</value>\n" +
                "  </data>\n" +
                "  <data name=\"YourPhoneNotInBase\" xml:space=\"preserve\">\n" +
                "    <value>Your phone must be in the specialist's database</value>\n" +
                "  </data>\n" +
                "  <data name=\"ChooseMaster\" xml:space=\"preserve\">\n" +
                "    <value>Select master</value>\n" +
                "  </data>\n" +
                "  <data name=\"ChooseMasterHint\" xml:space=\"preserve\">\n" +
                "    <value>If you want to make an appointment with your favorite master</value>\n" +
                "  </data>\n" +
                "  <data name=\"ChooseService\" xml:space=\"preserve\">\n" +
                "    <value>Select service</value>\n" +
                "  </data>\n" +
                "  <data name=\"ChooseServiceHint\" xml:space=\"preserve\">\n" +
                "    <value>If it's important to get the service at the right time</value>\n" +
                "  </data>\n" +
                "  <data name=\"Appointments\" xml:space=\"preserve\">\n" +
                "    <value>Appointments</value>\n" +
                "  </data>\n" +
                "  <data name=\"AppointmentsCount\" xml:space=\"preserve\">\n" +
                "    <value>Appointments</value>\n" +
                "  </data>\n" +
                "  <data name=\"AwaitingList\" xml:space=\"preserve\">\n" +
                "    <value>Waiting list</value>\n" +
                "  </data>\n" +
                "  <data name=\"IInstagram\" xml:space=\"preserve\">\n" +
                "    <value>My Instagram link</value>\n" +
                "  </data>\n" +
                "  <data name=\"Branches\" xml:space=\"preserve\">\n" +
                "    <value>Branches:</value>\n" +
                "  </data>\n" +
                "  <data name=\"CreateYourOwnPage\" xml:space=\"preserve\">\n" +
                "    <value>Create online booking page</value>\n" +
                "  </data>\n" +
                "  <data name=\"AvailableBookings\" xml:space=\"preserve\">\n" +
                "    <value>Available bookings</value>\n" +
                "  </data>\n" +
                "  <data name=\"DayParts\" xml:space=\"preserve\">\n" +
                "    <value>Any time;Morning;Day;Evening</value>\n" +
                "  </data>\n" +
                "  <data name=\"AndMore\" xml:space=\"preserve\">\n" +
                "    <value>and {0} more</value>\n" +
                "  </data>\n" +
                "  <data name=\"SEPARATOR\" xml:space=\"preserve\">\n" +
                "    <value>++++</value>\n" +
                "  </data>\n" +
                "<data name=\"Address\" xml:space=\"preserve\">\n" +
                "    <value>Address</value>\n" +
                "  </data>\n" +
                "  <data name=\"CaptchaIsNotValid\" xml:space=\"preserve\">\n" +
                "    <value>You are not verified</value>\n" +
                "  </data>\n" +
                "  <data name=\"City\" xml:space=\"preserve\">\n" +
                "    <value>City</value>\n" +
                "  </data>\n" +
                "  <data name=\"CodeFromPicture\" xml:space=\"preserve\">\n" +
                "    <value>Code from picture</value>\n" +
                "  </data>\n" +
                "  <data name=\"Country\" xml:space=\"preserve\">\n" +
                "    <value>Country</value>\n" +
                "  </data>\n" +
                "  <data name=\"DefaultProfession\" xml:space=\"preserve\">\n" +
                "    <value>Masseur</value>\n" +
                "  </data>\n" +
                "  <data name=\"Name\" xml:space=\"preserve\">\n" +
                "    <value>Name</value>\n" +
                "  </data>\n" +
                "  <data name=\"No\" xml:space=\"preserve\">\n" +
                "    <value>No</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShortUrlPlaceholder\" xml:space=\"preserve\">\n" +
                "    <value>john</value>\n" +
                "  </data>\n" +
                "  <data name=\"Surname\" xml:space=\"preserve\">\n" +
                "    <value>surname</value>\n" +
                "  </data>\n" +
                "  <data name=\"Yes\" xml:space=\"preserve\">\n" +
                "    <value>Yes</value>\n" +
                "  </data>\n" +
                "  <data name=\"YourAddress\" xml:space=\"preserve\">\n" +
                "    <value>Your address</value>\n" +
                "  </data>\n" +
                "  <data name=\"YourCity\" xml:space=\"preserve\">\n" +
                "    <value>Your city</value>\n" +
                "  </data>\n" +
                "  <data name=\"YourComment\" xml:space=\"preserve\">\n" +
                "    <value>Comments</value>\n" +
                "  </data>\n" +
                "  <data name=\"YourName\" xml:space=\"preserve\">\n" +
                "    <value>Your Name</value>\n" +
                "  </data>\n" +
                "  <data name=\"YourNameSurname\" xml:space=\"preserve\">\n" +
                "    <value>First and last name</value>\n" +
                "  </data>\n" +
                "  <data name=\"YourPhone\" xml:space=\"preserve\">\n" +
                "    <value>Phone</value>\n" +
                "  </data>\n" +
                "  <data name=\"SEPARATOR\" xml:space=\"preserve\">\n" +
                "    <value>++++</value>\n" +
                "  </data>\n" +
                "  <data name=\"SEPARATOR\" xml:space=\"preserve\">\n" +
                "    <value>++++</value>\n" +
                "  </data>\n" +
                "<data name=\"MessageForClients\" xml:space=\"preserve\">\n" +
                "    <value>Message&lt;br class=\"visible-xs\"&gt; for Client</value>\n" +
                "  </data>\n" +
                "  <data name=\"MessageForClientsPlaceholder\" xml:space=\"preserve\">\n" +
                "    <value>Important information: (not mandatory)</value>\n" +
                "  </data>\n" +
                "  <data name=\"NeedRealLocation\" xml:space=\"preserve\">\n" +
                "    <value>Indicate the place where you provide your services</value>\n" +
                "  </data>\n" +
                "  <data name=\"NeedRealName\" xml:space=\"preserve\">\n" +
                "    <value>Customers will trust you more if you use a real name</value>\n" +
                "  </data>\n" +
                "  <data name=\"NeedRealProfessions\" xml:space=\"preserve\">\n" +
                "    <value>Only list the services that you actually do</value>\n" +
                "  </data>\n" +
                "  <data name=\"PleaseIntroduce\" xml:space=\"preserve\">\n" +
                "    <value>Please insert</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShortLink\" xml:space=\"preserve\">\n" +
                "    <value>Insert a short link</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShortLinkFor\" xml:space=\"preserve\">\n" +
                "    <value>This is the short link of your page. You can share it with your customers.</value>\n" +
                "  </data>\n" +
                "  <data name=\"WhereAreYou\" xml:space=\"preserve\">\n" +
                "    <value>Your location</value>\n" +
                "  </data>\n" +
                "  <data name=\"YourProfession\" xml:space=\"preserve\">\n" +
                "    <value>Enter your occupation</value>\n" +
                "  </data>\n" +
                "  <data name=\"SEPARATOR\" xml:space=\"preserve\">\n" +
                "    <value>++++</value>\n" +
                "  </data>\n" +
                "<data name=\"AreYouSure\" xml:space=\"preserve\">\n" +
                "    <value>Are you sure?</value>\n" +
                "  </data>\n" +
                "  <data name=\"DeletePhoto\" xml:space=\"preserve\">\n" +
                "    <value>Delete photo</value>\n" +
                "  </data>\n" +
                "  <data name=\"EditPhoto\" xml:space=\"preserve\">\n" +
                "    <value>Edit photo</value>\n" +
                "  </data>\n" +
                "  <data name=\"MakeThumbnail\" xml:space=\"preserve\">\n" +
                "    <value>Make thumbnail</value>\n" +
                "  </data>\n" +
                "  <data name=\"NeedRealPhoto\" xml:space=\"preserve\">\n" +
                "    <value>Upload your real photo.</value>\n" +
                "  </data>\n" +
                "  <data name=\"PhotoExplain\" xml:space=\"preserve\">\n" +
                "    <value>This photo will be displayed on computers and tablets</value>\n" +
                "  </data>\n" +
                "  <data name=\"PinchIt\" xml:space=\"preserve\">\n" +
                "    <value>Pich to resize photo</value>\n" +
                "  </data>\n" +
                "  <data name=\"SelectYourFace\" xml:space=\"preserve\">\n" +
                "    <value>Select photo area with your face </value>\n" +
                "  </data>\n" +
                "  <data name=\"UploadAnother\" xml:space=\"preserve\">\n" +
                "    <value>Upload another</value>\n" +
                "  </data>\n" +
                "  <data name=\"UploadYourPhoto\" xml:space=\"preserve\">\n" +
                "    <value>Upload your photo</value>\n" +
                "  </data>";
    }

    /**
     * Uses the same data and value layout as getSourceForWeb1, but as a single group with no
     * SEPARATOR entries.
     */
    private static String getSourceForWeb2Options() {
        // Some values pack a list into one string as label ~ value pairs joined by |, e.g. By 10
        // minutes ~ 10. Others carry {0} slots or entity-escaped links. The text ends with a
        // newline after the last entry.
        return "<data name=\"AboutMeTab\" xml:space=\"preserve\">\n" +
                "    <value>About me</value>\n" +
                "  </data>\n" +
                "  <data name=\"AlgorithmTab\" xml:space=\"preserve\">\n" +
                "    <value>Time search method</value>\n" +
                "  </data>\n" +
                "  <data name=\"BookBtnTitle\" xml:space=\"preserve\">\n" +
                "    <value>Action button title</value>\n" +
                "  </data>\n" +
                "  <data name=\"CanCall\" xml:space=\"preserve\">\n" +
                "    <value>Clients can call you</value>\n" +
                "  </data>\n" +
                "  <data name=\"CanCallDesc\" xml:space=\"preserve\">\n" +
                "    <value>Your phone number is protected. It is visible only for real human.</value>\n" +
                "  </data>\n" +
                "  <data name=\"CanEmail\" xml:space=\"preserve\">\n" +
                "    <value>Show e-mail</value>\n" +
                "  </data>\n" +
                "  <data name=\"ChooseMasterHint\" xml:space=\"preserve\">\n" +
                "    <value>Hint for master's selection button</value>\n" +
                "  </data>\n" +
                "  <data name=\"ChooseMasterTitle\" xml:space=\"preserve\">\n" +
                "    <value>Title for master's selection button</value>\n" +
                "  </data>\n" +
                "  <data name=\"ChooseServiceHint\" xml:space=\"preserve\">\n" +
                "    <value>Hint for services selection button</value>\n" +
                "  </data>\n" +
                "  <data name=\"ChooseServiceTitle\" xml:space=\"preserve\">\n" +
                "    <value>Title for services selection button</value>\n" +
                "  </data>\n" +
                "  <data name=\"ClosestTime\" xml:space=\"preserve\">\n" +
                "    <value>Nearest appointment time {0}</value>\n" +
                "  </data>\n" +
                "  <data name=\"CommentHintDesc\" xml:space=\"preserve\">\n" +
                "    <value>Use this text to ask your customer additional information</value>\n" +
                "  </data>\n" +
                "  <data name=\"CommentHintTitle\" xml:space=\"preserve\">\n" +
                "    <value>Field 'Comment' hint text</value>\n" +
                "  </data>\n" +
                "  <data name=\"CommonTab\" xml:space=\"preserve\">\n" +
                "    <value>Common</value>\n" +
                "  </data>\n" +
                "  <data name=\"CompleteBookingMessage\" xml:space=\"preserve\">\n" +
                "    <value>Information message after appointment is created</value>\n" +
                "  </data>\n" +
                "  <data name=\"CompleteBookingUrl\" xml:space=\"preserve\">\n" +
                "    <value>Optional link after appointment is created</value>\n" +
                "  </data>\n" +
                "  <data name=\"CompleteBookingUrlTitle\" xml:space=\"preserve\">\n" +
                "    <value>Title for link after appointment is created</value>\n" +
                "  </data>\n" +
                "  <data name=\"ContactEmailPlaceholder\" xml:space=\"preserve\">\n" +
                "    <value>Contact Email</value>\n" +
                "  </data>\n" +
                "  <data name=\"ContactPhone\" xml:space=\"preserve\">\n" +
                "    <value>Phone</value>\n" +
                "  </data>\n" +
                "  <data name=\"ContactPhonePlaceholder\" xml:space=\"preserve\">\n" +
                "    <value>Your contact phone</value>\n" +
                "  </data>\n" +
                "  <data name=\"ContactsTab\" xml:space=\"preserve\">\n" +
                "    <value>Contacts</value>\n" +
                "  </data>\n" +
                "  <data name=\"Currency\" xml:space=\"preserve\">\n" +
                "    <value>Currency</value>\n" +
                "  </data>\n" +
                "  <data name=\"CutEdgeBegin\" xml:space=\"preserve\">\n" +
                "    <value>Leave {0} at the &lt;u&gt;begining&lt;/u&gt; of working day</value>\n" +
                "  </data>\n" +
                "  <data name=\"CutEdgeEnd\" xml:space=\"preserve\">\n" +
                "    <value>Leave {0} at the &lt;u&gt;end&lt;/u&gt; of working day</value>\n" +
                "  </data>\n" +
                "  <data name=\"DialCode\" xml:space=\"preserve\">\n" +
                "    <value>Dial code</value>\n" +
                "  </data>\n" +
                "  <data name=\"ExSiteLinkText\" xml:space=\"preserve\">\n" +
                "    <value>Button text</value>\n" +
                "  </data>\n" +
                "  <data name=\"ExSiteLinkTextHint\" xml:space=\"preserve\">\n" +
                "    <value>Additional info</value>\n" +
                "  </data>\n" +
                "  <data name=\"ExSiteLinkUrl\" xml:space=\"preserve\">\n" +
                "    <value>Link URL</value>\n" +
                "  </data>\n" +
                "  <data name=\"ExtrasTab\" xml:space=\"preserve\">\n" +
                "    <value>Extra</value>\n" +
                "  </data>\n" +
                "  <data name=\"Facebook\" xml:space=\"preserve\">\n" +
                "    <value>Facebook</value>\n" +
                "  </data>\n" +
                "  <data name=\"FacebookPlaceholder\" xml:space=\"preserve\">\n" +
                "    <value>Your Facebook ID</value>\n" +
                "  </data>\n" +
                "  <data name=\"FixDialCode\" xml:space=\"preserve\">\n" +
                "    <value>Fix dial code</value>\n" +
                "  </data>\n" +
                "  <data name=\"FixDialCodeDescription\" xml:space=\"preserve\">\n" +
                "    <value>Fix country dial code for client's contact phone</value>\n" +
                "  </data>\n" +
                "  <data name=\"FlexGrid\" xml:space=\"preserve\">\n" +
                "    <value>Flex grid</value>\n" +
                "  </data>\n" +
                "  <data name=\"FlexGridDesc\" xml:space=\"preserve\">\n" +
                "    <value>Recording slots are \"pressed\" to already created appointments so that there are no interruptions</value>\n" +
                "  </data>\n" +
                "  <data name=\"Gap\" xml:space=\"preserve\">\n" +
                "    <value>Technical break between appointments {0}</value>\n" +
                "  </data>\n" +
                "  <data name=\"GapDesc\" xml:space=\"preserve\">\n" +
                "    <value>A time you need to prepare your workspace for the next customer</value>\n" +
                "  </data>\n" +
                "  <data name=\"GapNotEdit\" xml:space=\"preserve\">\n" +
                "    <value>This parameter can be edited in the app only</value>\n" +
                "  </data>\n" +
                "  <data name=\"GridMode\" xml:space=\"preserve\">\n" +
                "    <value>Grid</value>\n" +
                "  </data>\n" +
                "  <data name=\"HowWidgetLooks\" xml:space=\"preserve\">\n" +
                "    <value>Widget appearance</value>\n" +
                "  </data>\n" +
                "  <data name=\"HtmlTitle\" xml:space=\"preserve\">\n" +
                "    <value>Page html title </value>\n" +
                "  </data>\n" +
                "  <data name=\"Instagram\" xml:space=\"preserve\">\n" +
                "    <value>Instagram</value>\n" +
                "  </data>\n" +
                "  <data name=\"InstagramPlaceholder\" xml:space=\"preserve\">\n" +
                "    <value>Your Instagram ID</value>\n" +
                "  </data>\n" +
                "  <data name=\"Language\" xml:space=\"preserve\">\n" +
                "    <value>Page Language</value>\n" +
                "  </data>\n" +
                "  <data name=\"LastTime\" xml:space=\"preserve\">\n" +
                "    <value>Booking period {0}</value>\n" +
                "  </data>\n" +
                "  <data name=\"ListOfEmails\" xml:space=\"preserve\">\n" +
                "    <value>List of e-mail (separated by commas) for sending notifications</value>\n" +
                "  </data>\n" +
                "  <data name=\"MakeFirstHoursFree\" xml:space=\"preserve\">\n" +
                "    <value>Last hours are preferrable for appointment (I want to sleep late)</value>\n" +
                "  </data>\n" +
                "  <data name=\"MakeLastHoursFree\" xml:space=\"preserve\">\n" +
                "    <value>First hours are preferrable for appointment (I want to leave work early)</value>\n" +
                "  </data>\n" +
                "  <data name=\"MasterRequired\" xml:space=\"preserve\">\n" +
                "    <value>Specialist selection is required</value>\n" +
                "  </data>\n" +
                "  <data name=\"Message\" xml:space=\"preserve\">\n" +
                "    <value>Message for clients</value>\n" +
                "  </data>\n" +
                "  <data name=\"Mode\" xml:space=\"preserve\">\n" +
                "    <value>Time searching mode</value>\n" +
                "  </data>\n" +
                "  <data name=\"NotificationsTab\" xml:space=\"preserve\">\n" +
                "    <value>Notifications</value>\n" +
                "  </data>\n" +
                "  <data name=\"NotifyByEmail\" xml:space=\"preserve\">\n" +
                "    <value>Notify me by email about new orders</value>\n" +
                "  </data>\n" +
                "  <data name=\"Odnoklassniki\" xml:space=\"preserve\">\n" +
                "    <value>Odnoklassniki</value>\n" +
                "  </data>\n" +
                "  <data name=\"OdnoklassnikiPlaceholder\" xml:space=\"preserve\">\n" +
                "    <value>Your Odnoklassniki ID</value>\n" +
                "  </data>\n" +
                "  <data name=\"OnlineWidget\" xml:space=\"preserve\">\n" +
                "    <value>Online booking widget</value>\n" +
                "  </data>\n" +
                "  <data name=\"OnlyOldClients\" xml:space=\"preserve\">\n" +
                "    <value>Forbid new clients to make appointment</value>\n" +
                "  </data>\n" +
                "  <data name=\"OnlyOldClientsDesc\" xml:space=\"preserve\">\n" +
                "    <value>Only clients from your database can book an appointment.</value>\n" +
                "  </data>\n" +
                "  <data name=\"OpenPage\" xml:space=\"preserve\">\n" +
                "    <value>Preview page</value>\n" +
                "  </data>\n" +
                "  <data name=\"PageColor\" xml:space=\"preserve\">\n" +
                "    <value>Page color</value>\n" +
                "  </data>\n" +
                "  <data name=\"PasteCode\" xml:space=\"preserve\">\n" +
                "    <value>Paste this code into your website page</value>\n" +
                "  </data>\n" +
                "  <data name=\"Preferred\" xml:space=\"preserve\">\n" +
                "    <value>Preferred appointment time</value>\n" +
                "  </data>\n" +
                "  <data name=\"PreferredTimeList\" xml:space=\"preserve\">\n" +
                "    <value>Any ~ 0 | The begining of a work day ~ 1 | The middle of a work day ~ 2 | The end of a work day ~ 3</value>\n" +
                "  </data>\n" +
                "  <data name=\"Required\" xml:space=\"preserve\">\n" +
                "    <value>Required</value>\n" +
                "  </data>\n" +
                "  <data name=\"Reserve\" xml:space=\"preserve\">\n" +
                "    <value>Use a time reservation for a new appointments</value>\n" +
                "  </data>\n" +
                "  <data name=\"ReserveDesc\" xml:space=\"preserve\">\n" +
                "    <value>Appointment time is reserved until you process a request</value>\n" +
                "  </data>\n" +
                "  <data name=\"SaveFailed\" xml:space=\"preserve\">\n" +
                "    <value>Can't save settings. Check the form</value>\n" +
                "  </data>\n" +
                "  <data name=\"SaveSuccess\" xml:space=\"preserve\">\n" +
                "    <value>Settings saved</value>\n" +
                "  </data>\n" +
                "  <data name=\"SelectOnlyOneService\" xml:space=\"preserve\">\n" +
                "    <value>Select only one service</value>\n" +
                "  </data>\n" +
                "  <data name=\"ServiceListTitle\" xml:space=\"preserve\">\n" +
                "    <value>Title for services list</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShowDuration\" xml:space=\"preserve\">\n" +
                "    <value>Show appointment duration</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShowPage\" xml:space=\"preserve\">\n" +
                "    <value>Page is published</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShowPrice\" xml:space=\"preserve\">\n" +
                "    <value>Show prices</value>\n" +
                "  </data>\n" +
                "  <data name=\"ShowSchedule\" xml:space=\"preserve\">\n" +
                "    <value>Show schedule</value>\n" +
                "  </data>\n" +
                "  <data name=\"SmartMode\" xml:space=\"preserve\">\n" +
                "    <value>Smart</value>\n" +
                "  </data>\n" +
                "  <data name=\"Specialisation\" xml:space=\"preserve\">\n" +
                "    <value>Professions</value>\n" +
                "  </data>\n" +
                "  <data name=\"StackMode\" xml:space=\"preserve\">\n" +
                "    <value>Stack only</value>\n" +
                "  </data>\n" +
                "  <data name=\"StackOnly\" xml:space=\"preserve\">\n" +
                "    <value>Create appointments with no gaps</value>\n" +
                "  </data>\n" +
                "  <data name=\"Step\" xml:space=\"preserve\">\n" +
                "    <value>Step by</value>\n" +
                "  </data>\n" +
                "  <data name=\"StepList\" xml:space=\"preserve\">\n" +
                "    <value>By 10 minutes ~ 10 | By 15 minutes ~ 15 | By 20 minutes ~ 20 | By 30 minutes ~ 30 | By 1 hour ~ 60 | By 2 hours ~ 120 | By 3 hours ~ 180 | By 4 hours ~ 240</value>\n" +
                "  </data>\n" +
                "  <data name=\"Title\" xml:space=\"preserve\">\n" +
                "    <value>Page settings</value>\n" +
                "  </data>\n" +
                "  <data name=\"UrlAlreadyUsed\" xml:space=\"preserve\">\n" +
                "    <value>Name is already in use</value>\n" +
                "  </data>\n" +
                "  <data name=\"UrlBadFormat\" xml:space=\"preserve\">\n" +
                "    <value>Name should consist only of Latin characters, digits, underscores and begin with a letter</value>\n" +
                "  </data>\n" +
                "  <data name=\"UrlName\" xml:space=\"preserve\">\n" +
                "    <value>URL</value>\n" +
                "  </data>\n" +
                "  <data name=\"Use24HourFormat\" xml:space=\"preserve\">\n" +
                "    <value>Use 24-hour format</value>\n" +
                "  </data>\n" +
                "  <data name=\"UseEmail\" xml:space=\"preserve\">\n" +
                "    <value>Show Email field</value>\n" +
                "  </data>\n" +
                "  <data name=\"UseExSiteLink\" xml:space=\"preserve\">\n" +
                "    <value>External web site link</value>\n" +
                "  </data>\n" +
                "  <data name=\"UseExSiteLinkDesc\" xml:space=\"preserve\">\n" +
                "    <value>Link to external page (business card site, documentation, portfolio, etc.)</value>\n" +
                "  </data>\n" +
                "  <data name=\"UseSurname\" xml:space=\"preserve\">\n" +
                "    <value>Require last name</value>\n" +
                "  </data>\n" +
                "  <data name=\"UseWaitList\" xml:space=\"preserve\">\n" +
                "    <value>Use the waiting list</value>\n" +
                "  </data>\n" +
                "  <data name=\"UseWaitListDescr\" xml:space=\"preserve\">\n" +
                "    <value>A customer can be added to the waiting list if there is no available time</value>\n" +
                "  </data>\n" +
                "  <data name=\"Vkontakte\" xml:space=\"preserve\">\n" +
                "    <value>VKontakte</value>\n" +
                "  </data>\n" +
                "  <data name=\"VkontaktePlaceholder\" xml:space=\"preserve\">\n" +
                "    <value>Your VKontakte ID</value>\n" +
                "  </data>\n" +
                "  <data name=\"WaitlistInactive\" xml:space=\"preserve\">\n" +
                "    <value>Not available.  &lt;a href=\"{0}\"&gt;Please, change your tariff&lt;/a&gt;</value>\n" +
                "  </data>\n" +
                "  <data name=\"WeParseSocialLinks\" xml:space=\"preserve\">\n" +
                "    <value>Copy and paste your social network page link</value>\n" +
                "  </data>\n" +
                "  <data name=\"Widget\" xml:space=\"preserve\">\n" +
                "    <value>Widget</value>\n" +
                "  </data>\n" +
                "  <data name=\"WidgetCode\" xml:space=\"preserve\">\n" +
                "    <value>Widget code</value>\n" +
                "  </data>\n" +
                "  <data name=\"WidgetColor\" xml:space=\"preserve\">\n" +
                "    <value>Widget color</value>\n" +
                "  </data>\n" +
                "  <data name=\"WidgetDescription\" xml:space=\"preserve\">\n" +
                "    <value>Pass this code to the developer of your website to integrate online bookings  on your website\u2019s page</value>\n" +
                "  </data>\n" +
                "  <data name=\"WidgetHeader\" xml:space=\"preserve\">\n" +
                "    <value>Widget code for integrating online bookings  on your website</value>\n" +
                "  </data>\n" +
                "  <data name=\"WidgetInactive\" xml:space=\"preserve\">\n" +
                "    <value>Not available.  &lt;a href=\"{0}\"&gt;Please, change your tariff&lt;/a&gt;</value>\n" +
                "  </data>\n" +
                "  <data name=\"WidgetInsert\" xml:space=\"preserve\">\n" +
                "    <value>Add widget to my website</value>\n" +
                "  </data>\n" +
                "  <data name=\"WidgetTab\" xml:space=\"preserve\">\n" +
                "    <value>Widget</value>\n" +
                "  </data>\n" +
                "  <data name=\"YourClientWillBeStacked\" xml:space=\"preserve\">\n" +
                "    <value>Your appointments will be created with no gaps</value>\n" +
                "  </data>\n";
    }
}
