/*
 * Static string helpers: null-tolerant case changes, truncation, joining and splitting of
 * delimited lists, deep comparison of org.json trees, and edits to ';'-delimited id strings. The
 * JSON string comparers parse their text and hand off to the two recursive equals overloads, which
 * call each other for nested objects and arrays. The integer parsers go through split, which
 * memoizes results for short inputs in the shared splitValues map. split is synchronized, so that
 * map is only read or written under the class lock.
 */
package guru.gnom_dev.misc;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;

public class TextUtilsExt {
    /**
     * Memo for split, keyed by value + ":?:" + delimiter; nothing in this class removes entries.
     * The cached array itself is returned on later hits, so callers must not write into an array
     * that split returns.
     */
    private static HashMap<String, String[]> splitValues = new HashMap<String, String[]>();

    public static CharSequence toUpperCase(CharSequence input) {
		// Null and empty input come back as the same reference; any other CharSequence is turned
		// into a String, so spans are lost. Upper-casing uses the default locale.
		return !TextUtils.isEmpty(input) ? input.toString().toUpperCase() : input;
	}

    /**
     * Returns the first argument that is neither null nor empty, or null when every argument is
     * null or empty or none is given.
     */
    public static CharSequence firstNotEmpty(String... inputs){
        for (String st : inputs)
            if (!TextUtils.isEmpty(st))
                return st;
        return null;
    }

    /**
     * Counts from the start and appends an ellipsis.
     */
    public static String cutToLength(String string, int length) {
        return cutToLength(string, length, true, true);
    }
    /**
     * Plain char-count cut with no weighting: ("abcdef", 3, true) gives "abc…". A null or
     * short-enough string comes back unchanged.
     */
    public static String cutToLength2(String string, int length, boolean addEllipsis){
        if (string != null && string.length() > length)
            return string.substring(0, length)+(addEllipsis ? "…" : "");
        return string;
    }

    /**
     * Copies chars until length weighted units are reached; surrogate halves, other-symbol,
     * control and format chars weigh zero, so emoji and invisible marks come along without using
     * the budget. The ellipsis is added only when the loop stops at the limit, never when it runs
     * off the end. Example: ("abcdef", 3, true, true) copies a, b, c and returns "abc…";
     * ("abcdef", 3, true, false) starts at index 3 and returns "def…".
     */
    public static String cutToLength(String string, int length, boolean addEllipsis, boolean start) {
        if (string != null && string.length() > length) {
            StringBuffer sb = new StringBuffer();
            double lunits = 0;
            int i = start ? 0 : string.length() - length;
            while (i >= 0 && i < string.length()) {
                int type = Character.getType(string.charAt(i));
                // surrogate halves, symbols, control and format chars do not count towards the length
                if (type != Character.SURROGATE
                 && type != Character.OTHER_SYMBOL
                 && type != Character.CONTROL
                 && type != Character.FORMAT)
                    lunits += 1;
                sb.append(string.charAt(i));
                // Checked after appending, so the char that reaches the limit is kept; with length
                // 0 the first char is still copied before the break.
                if (lunits >= length) {
                    if (addEllipsis) sb.append('…');
                    break;
                }
                i++;
            }
            return sb.toString();
        } else
            return string;
    }

    /**
     * In wordwise mode the string is split on whitespace runs, each word gets an upper-case first
     * char and a lower-case rest, and words are rejoined with single spaces, so tabs and repeated
     * spaces collapse: "hELLO   wORLD" becomes "Hello World". Otherwise only the first char is
     * upper-cased and the rest is kept.
     */
    public static String capitalize(String string, boolean wordwise) {
		if (TextUtils.isEmpty(string))
			return string;
		if (wordwise) {
			StringBuilder ret = new StringBuilder();
			String[] words = string.split("\\s+");
			for (String word : words) {
				// split keeps a leading empty element when the string starts with whitespace;
				// skipping it keeps substring(0, 1) from throwing.
				if (word.length() == 0)
					continue;
				ret.append(word.substring(0, 1).toUpperCase());
				ret.append(word.substring(1).toLowerCase());
				ret.append(" ");
			}
			// Drops the trailing space; an all-whitespace input leaves ret empty and returns "".
			if (ret.length() > 0)
				ret.delete(ret.length() - 1, ret.length());
			return ret.toString();
		} else {
			return string.substring(0, 1).toUpperCase() + (string.length() > 1 ? string.substring(1) : "");
		}
	}
    /**
     * Mirror of capitalize that lower-cases only the first char of each word and leaves the rest
     * of every word as it is; wordwise mode still collapses whitespace to single spaces.
     */
    public static String decapitalize(String string, boolean wordwise) {
        if (TextUtils.isEmpty(string))
            return string;
        if (wordwise) {
            StringBuilder ret = new StringBuilder();
            String[] words = string.split("\\s+");
            for (String word : words) {
                if (word.length() == 0)
                    continue;
                ret.append(word.substring(0, 1).toLowerCase());
                ret.append(word.substring(1));
                ret.append(" ");
            }
            if (ret.length() > 0)
                ret.delete(ret.length() - 1, ret.length());
            return ret.toString();
        } else {
            return string.substring(0, 1).toLowerCase() + (string.length() > 1 ? string.substring(1) : "");
        }
    }

    /**
     * Null, empty and "[]" all stand for the empty object "{}", so "[]" equals "" and "{}".
     * Identical text matches at once; otherwise both sides are parsed as objects and compared
     * deeply. A parse failure, such as a non-empty array on either side, gives false rather than
     * an exception.
     */
    public static boolean equalsIgnoreNullForJSON(String string1, String string2){
		if(TextUtils.isEmpty(string1) || "[]".equals(string1)){
			string1 = "{}";
		}
		if(TextUtils.isEmpty(string2) || "[]".equals(string2)){
			string2 = "{}";
		}
		if(equalsIgnoreNull(string1, string2)){
			return true;
		}

		try {
			JSONObject json1 = new JSONObject(string1);
			JSONObject json2 = new JSONObject(string2);
			return equals(json1, json2);
		}catch (Exception ignored){ }
		return false;
	}
	/**
	 * Проверяет 2 строки на равенство, неразличая <code>Null<code/> и пустую строку.
	 * @return true, если совпали.
	 */
	public static boolean equalsIgnoreNull(String value1, String value2){
		return TextUtils.equals(value1 == null ? "" : value1, value2 == null ? "" : value2);
	}

	/**
	 * Key order does not matter: sizes must match and every left key needs an equal right value,
	 * which with equal sizes also rules out extra right keys. Plain values use equals, so
	 * different boxed types such as Integer 1 and Double 1.0 count as different.
	 */
	public static boolean equals(final JSONObject lhs, final JSONObject rhs)
			throws JSONException {
		// Eliminate the obvious
		if (lhs == rhs)
			return true;

		// null == notnull, notnull == null, unalike sized maps.
		if ((lhs == null || rhs == null) || (lhs.length() != rhs.length()))
			return false;

		// Iterate over the left hand elements and test against the right
		// hand map
		final Iterator<?> keys = lhs.keys();
		while (keys.hasNext()) {
			final String key = (String) keys.next();
			// A key missing on the right gives null from opt, which fails every branch below, so
			// it counts as a difference.
			final Object lhsValue = lhs.opt(key);
			final Object rhsValue = rhs.opt(key);
			// Deep check value types
			if (lhsValue == null) {
				if (rhsValue != null) // not both null
					return false;
			} else if (lhsValue instanceof JSONObject) {
				if (!(rhsValue instanceof JSONObject) || !equals((JSONObject)lhsValue, (JSONObject)rhsValue)) // not both JSONObjects equal
					return false;
			} else if (lhsValue instanceof JSONArray) {
				if (!(rhsValue instanceof JSONArray) || !equals((JSONArray)lhsValue, (JSONArray)rhsValue)) // not both JSONArrays equal
					return false;
			} else
				if (!lhsValue.equals(rhsValue))
					return false;
		}

		return true;
	}

	/**
	 * Elements are compared in order after a size check; nested objects and arrays deeply, others
	 * with their own equals.
	 */
	public static boolean equals(final JSONArray lhs, final JSONArray rhs)
			throws JSONException {
		// Eliminate the obvious
		if (lhs == rhs)
			return true;

		// null == notnull, notnull == null, unalike sized maps.
		if ((lhs == null || rhs == null) || (lhs.length() != rhs.length()))
			return false;

		// Quick exit when the library's own equals already reports a match; the loop below does
		// the order-sensitive deep check.
		if (lhs.equals(rhs))
			return true;

		// Iterate over the left hand elements and test against the right
		// hand list
		for (int i = 0; i < lhs.length(); i++) {
			// Both arrays have the same length here, so get never sees an out-of-range index.
			final Object lhsValue = lhs.get(i);
			final Object rhsValue = rhs.get(i);
			// Deep check value types
			if (lhsValue == null) {
				return false;
			} else if (lhsValue instanceof JSONObject) {
				if (!(rhsValue instanceof JSONObject) || !equals((JSONObject)lhsValue, (JSONObject)rhsValue))
					return false;
			} else if (lhsValue instanceof JSONArray) {
				if (!(rhsValue instanceof JSONArray) || !equals((JSONArray)lhsValue, (JSONArray)rhsValue))
					return false;
			} else
				if (!lhsValue.equals(rhsValue))
					return false;
		}

		return true;
	}

	/**
	 * Maps null to "" instead of passing it through as toUpperCase does; uses the default locale.
	 */
	public static String toLowerCase(String str) {
		if (str == null)
			return "";
		return str.toLowerCase();
	}
	
	/**
	 * Whole values print without a fraction, e.g. 12.0 gives "12"; other values go through
	 * MathUtils.round to two places and are turned into text by concatenation.
	 */
	public static String toMoneyText(double value){
		long longValue = (long) value;
		if(value == longValue){
			return String.format("%d", longValue);
    	}else{
    		return "" + MathUtils.round(value, 2);
    	}		
	}

	/**
	 * Same as toMoneyText, but the number of places for MathUtils.round is chosen by the caller.
	 */
	public static String toDoubleText(double value, int roundSize){
		long longValue = (long) value;
		if(value == longValue){
			return String.format("%d", longValue);
		}else{
			return "" + MathUtils.round(value, roundSize);
		}
	}

	/**
	 * Doubles each single quote so the text can sit inside a '...' SQL literal: it's becomes
	 * it''s. Null stays null.
	 */
	public static String prepareForSQL(String input){
		if (input == null)
			return null;
		else 
			return input.replaceAll("'", "''");		
	}
	
	/**
	 * Compares with equals; a null array or null value gives false, and null elements never match.
	 */
	public static boolean contains(String[] array, String value){
		if(array != null && value != null){			
			for (String v : array) {
				if(value.equals(v)){
					return true;
				}
			}
		}//array
		return false;
	}
	
	/**
	 * Index of the first equal element, or -1 for no match, a null array or a null value.
	 */
	public static int indexOf(String[] array, String value){
		if(array != null && value != null){			
			for(int i=0; i<array.length; i++){
				if(value.equals(array[i])){
					return i;
				}
			}
		}//array
		return -1;
	}
	
	public static boolean contains(int[] array, int value){
		if(array == null){
			return false;
		}
		for(int v: array){
			if(value == v){
				return true;
			}
		}
		return false;
	}
	
	public static int indexOf(int[] array, int value){
		if(array == null){
			return -1;
		}
		for(int i=0; i<array.length; i++){
			if(value == array[i]){
				return i;
			}
		}
		return -1;
	}
	 
	/**
	 * Appends each number followed by split, then cuts the last split off by its length: {1, 2, 3}
	 * with "," gives "1,2,3", and an empty array gives "".
	 */
	public static String join(int[] array, String split){
		if(array == null){
			return "";
		}
		StringBuilder result = new StringBuilder();
		for(int a: array){
			result.append(a).append(split);
		}
		if(result.length() > 0){
			result.setLength(result.length()-split.length());
		}
		return result.toString();
	}
	/**
	 * Null and empty elements are skipped entirely, so {"a", null, "b"} with "," gives "a,b" with
	 * no empty gap.
	 */
	public static String join(String[] array, String split){
		if(array == null){
			return "";
		}
		StringBuilder result = new StringBuilder();
		for(String a: array){
			if (TextUtils.isEmpty(a)) continue;
			result.append(a).append(split);
		}
		if(result.length() > 0){
			result.setLength(result.length()-split.length());
		}
		return result.toString();
	}
	public static <T> String join(List<T> array, String split){
		return join(array, split, null);
	}
	/**
	 * Skips null items and items whose text, from converter or from toString when converter is
	 * null, is null or empty.
	 */
	public static <T> String join(List<T> array, String split, Func1<T, String> converter){
		if(array == null){
			return "";
		}
		StringBuilder result = new StringBuilder();
		for(T item: array){
			if (item == null) continue;
			String text = converter == null ? item.toString() : converter.call(item);
			if (TextUtils.isEmpty(text)) continue;
			result.append(text).append(split);
		}
		if(result.length() > 0){
			result.setLength(result.length()-split.length());
		}
		return result.toString();
	}

	/**
	 * Nested loop, so the cost is a.length times b.length; null or empty on either side gives
	 * false.
	 */
	public static boolean intersect(int[] a, int[] b) {
		if (a == null || a.length == 0 || b == null || b.length == 0) return false;
		for (int ai: a)
			for (int bi: b)
				if (ai == bi)
					return true;
		return false;
	}

	/**
	 * Null or empty input yields a new empty array.
	 */
	public static int[] splitToIntArray(String values){
		return splitToIntArray(values, new int[]{});
	}
	/**
	 * Parses ';'-separated integers. The first bad piece ends parsing and the numbers read so far
	 * are kept: "1;x;3" gives [1].
	 */
	public static List<Integer> splitToIntList(String values){
		List<Integer> result = new ArrayList<>();
		if(TextUtils.isEmpty(values)) return result;
		try{
			String split[] = split(values,";");
			for(String val: split){
				if(!TextUtils.isEmpty(val)){
					result.add(Integer.parseInt(val));
				}
			}
		}catch(Exception e){
		}
		return result;
	}
	/**
	 * Unlike splitToIntList, any unparsable piece discards everything: "1;x;3" gives
	 * defaultResult, while "1;;3" gives {1, 3}. Empty input returns the defaultResult instance
	 * itself.
	 */
	public static int[] splitToIntArray(String values, int[] defaultResult){
		if(TextUtils.isEmpty(values)) return defaultResult;
		try{
			String split[] = split(values,";");
			// Sized for every piece; i counts the filled slots and the copy below trims the unused
			// tail.
			int[] result = new int[split.length];
			int i = 0;
			for(String val: split){
				if(!TextUtils.isEmpty(val)){
					result[i] = Integer.parseInt(val);
					i++;
				}
			}
			int result2[] = new int[i];
			System.arraycopy(result, 0, result2, 0, i);
			return result2;
		}catch(Exception e){
			return defaultResult;
		}
	}
	// Splits by delimiter, skipping empty parts; short inputs are cached
	public static synchronized String[] split(String value, String delimiter) {
		// Null or empty value or delimiter returns a one-element array holding "", not an empty
		// array.
		if (value == null || value.length() == 0 || delimiter == null || delimiter.length() == 0)
			return new String[]{""};
		int lengthMax = value.length();
		int delimiterLength = delimiter.length();
		String[] result;
		if (lengthMax < 200){
			result = splitValues.get(value+":?:"+delimiter);
			if(result != null){
				return result;
			}
		}
		// Upper bound on the number of pieces: with empty parts skipped and a delimiter of at
		// least one char, n chars hold at most n/2+1 parts, e.g. "a;b;c" has 3 parts and 5/2+1 =
		// 3.
		result = new String[lengthMax / 2 + 1];
		int rLength = 0;
		char firstDelimiterChar = delimiter.charAt(0);
		// Last index where a whole delimiter can still start; for "a;b" with ";" it is 2.
		int lastChar = lengthMax - delimiterLength;
		int start = 0;
		for (int i=0; i<=lastChar; i++) {
			// Ищем первый символ разделителя
			if (value.charAt(i) != firstDelimiterChar) {
				do i++; while (i<=lastChar && value.charAt(i) != firstDelimiterChar);
			}
			// Проверяем все остальные символы разделителя
			if (i<=lastChar) {
				int j = i+1;
				int lengthDel = i+delimiterLength;
				for (int k=1; j<lengthDel && value.charAt(j) == delimiter.charAt(k); j++, k++) {}
				// Если разделитель совпал, добавляем значение в массив
				if (j == lengthDel) {
					if (i>start)
						result[rLength++] = value.substring(start, i);
					start = i+delimiterLength;
				}
			}
		}
		// Добавляем последнее значение к массиву
		if (start<lengthMax)
			result[rLength++] = value.substring(start);
		// Trims the working array to the pieces found. A value made only of delimiters yields a
		// zero-length array here, whereas null or empty input gave {""} above.
		String[] copy = new String[rLength];
		System.arraycopy(result, 0, copy, 0, rLength);
		result = copy;
		// Caches only inputs under 200 chars and only while the map holds fewer than 500 entries;
		// later short inputs are computed every time.
		if (lengthMax < 200 && splitValues.size() < 500)
			splitValues.put(value+":?:"+delimiter, result);
		return result;
	}

	/**
	 * Adds ", " only when sb already holds text, so the first value has no separator; a null sb or
	 * empty value does nothing.
	 */
	public static void appendByComma(StringBuilder sb, String value){
		if(sb != null && !TextUtils.isEmpty(value)){
			if(sb.length() > 0){
				sb.append(", ");
			}
			sb.append(value);
		}
	}

	/**
	 * Uses splitter only when both sides have text; otherwise returns the side that has text, or
	 * result when neither does.
	 */
	public static String append(String original, String result, String splitter){
		if(TextUtils.isEmpty(original)){
			return result;
		}
		if(TextUtils.isEmpty(result)){
			return original;
		}
		return original+splitter+result;
	}

	/**
	 * get only numbers and plus simbol
	 * @return null if there are characters from A to Z
	 */
	public static synchronized String getNumbersOnly(String badNumber){
		// Keeps '+' and ASCII digits and drops other chars such as spaces, dashes and brackets,
		// but an ASCII letter returns null at once: "+1 (234) 56" gives "+123456", and "12a" gives
		// null. Letters outside ASCII are dropped, not rejected, and a null argument throws
		// NullPointerException.
		StringBuilder numberBuuilder = new StringBuilder(badNumber.length());
		for (char c: badNumber.toCharArray()){
			if (c == '+' || (c >= '0' && c <= '9')){
				numberBuuilder.append(c);
			}else if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')){
				return null;
			}
		}
		return numberBuuilder.toString();
	}

	/**
	 * Null and empty equal each other but no text; identical text matches without parsing.
	 * Otherwise both must start with the same bracket and are compared deeply, so object key order
	 * does not matter but array element order does. Leading whitespace, mixed kinds or a parse
	 * error give false.
	 */
	public static boolean equalsJsonString(String data1, String data2){
		if(TextUtils.isEmpty(data1) && TextUtils.isEmpty(data2)){
			return true;
		}
		if(TextUtils.isEmpty(data1) || TextUtils.isEmpty(data2)){
			return false;
		}
		if(TextUtils.equals(data1, data2)){
			return true;
		}
		try{
			if(data1.startsWith("[") && data2.startsWith("[")){
				JSONArray json1 = new JSONArray(data1);
				JSONArray json2 = new JSONArray(data2);
				return equals(json1, json2);
			}else if(data1.startsWith("{") && data2.startsWith("{")){
				JSONObject json1 = new JSONObject(data1);
				JSONObject json2 = new JSONObject(data2);
				return equals(json1, json2);
			}
		}catch(JSONException ignored){}
		return false;
	}

	/**
	 * Делает имя копии: увеличивает счётчик "(N)" в конце названия или добавляет "(1)".
	 */
	public static String getCopyTitle(String title){
		title = title == null ? "" : title;
		title = title.trim();
		// Needs at least one char before the bracketed number, so "(3)" alone becomes "(3)(1)";
		// the trim above lets "Doc(2) " still match.
		if(title.matches(".+\\(\\d+\\)$")){
			// Greedy .+ makes the capture the last bracketed number: "A(2)" gives count 2 and the
			// result "A(3)".
			String countString = title.replaceAll(".+\\((\\d+)\\)$", "$1");
			int count = Integer.parseInt(countString);
			count++;
			return title.replaceAll("\\(\\d+\\)$", "("+count+")");
		}
		// No space is inserted: "Report" becomes "Report(1)".
		return title+"(1)";
	}

	/**
	 * With clear true the ids in value are merged into the id string; with false they are removed.
	 * Ids are read as digit runs closed by any non-digit, so input is expected in the ";1;2;"
	 * shape this method produces, with a closing ';'. Example: ";1;2;3;" with [2] and clear false
	 * gives ";1;3;", keeping the original order.
	 */
	public static String updateIdStringWithListFast(String idString, List<Integer> value, boolean clear) {
		if(idString == null) {
			idString = "";
		}
		if(value == null || value.isEmpty()) {
			return idString;
		}
		// Быстрый парсинг idString с использованием целочисленной арифметики
		if (clear) {
			// Парсим с помощью StringBuilder и HashSet
			java.util.HashSet<Integer> resultSet = new java.util.HashSet<>(idString.length()/2);
			int length = idString.length();
			// Переменные для сборки числа
			int num = 0;
			boolean digitFound = false;
			for(int i=0; i<length; i++) {
				char ch = idString.charAt(i);
				// Builds the decimal value of consecutive digits; the first non-digit after a run
				// stores it.
				if(ch >= '0' && ch <= '9') {
					num = num * 10 + (ch - '0');
					digitFound = true;
				} else {
					if(digitFound) {
						resultSet.add(num);
						num = 0;
						digitFound = false;
					}
				}
			}
			// Добавляем новые числа из value
			for(int i=0, size=value.size(); i<size; i++) {
				Integer v = value.get(i);
				resultSet.add(v);
			}
			// Если ничего не осталось, возвращаем пустую строку
			if(resultSet.isEmpty()) {
				return "";
			}
			// Формируем новую строку
			StringBuilder sb = new StringBuilder(idString.length() + value.size() * 6);
			// Output always starts and ends with ';'. Duplicates collapse, and the order follows
			// HashSet iteration, not the input.
			sb.append(';');
			for(Integer id : resultSet) {
				if (id == null) continue;
				sb.append(id).append(';');
			}
			return sb.toString();
		} else {
			// Парсим value в HashSet
			java.util.HashSet<Integer> valueSet = new java.util.HashSet<>(value.size()*2);
			for(int i=0, size=value.size(); i<size; i++) {
				Integer v = value.get(i);
				if (v != null){
					valueSet.add(v);
				}
			}
			// Если нечего удалять, возвращаем исходную строку
			if(valueSet.isEmpty()) {
				return idString;
			}
			StringBuilder sb = new StringBuilder(idString.length());
			sb.append(';');
			boolean added = false;
			// Быстрый парсинг idString
			int length = idString.length();
			int num = 0;
			boolean digitFound = false;
			for(int i=0; i<length; i++) {
				char ch = idString.charAt(i);
				if(ch >= '0' && ch <= '9') {
					num = num * 10 + (ch - '0');
					digitFound = true;
				} else {
					if(digitFound) {
						if(!valueSet.contains(num)) {
							sb.append(num).append(';');
							added = true;
						}
						num = 0;
						digitFound = false;
					}
				}
			}
			// Если ничего не добавлено, возвращаем пустую строку
			if(!added) {
				return "";
			}
			return sb.toString();
		}
	}
}
