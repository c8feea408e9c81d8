/*
 * Declares a class whose only member is a private instance string field.
 */
package guru.gnom_dev.misc;

public class YandexDriveHelper {
    private String DEBUG_TOKEN = "YOUR_YANDEX_DISK_TOKEN";
}
