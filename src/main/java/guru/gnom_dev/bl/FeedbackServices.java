/*
 * Returns a fixed feedback key string from an instance getter.
 */
package guru.gnom_dev.bl;

public class FeedbackServices {

    public String getValue() {
        return "YOUR_FEEDBACK_KEY";
    }
}
