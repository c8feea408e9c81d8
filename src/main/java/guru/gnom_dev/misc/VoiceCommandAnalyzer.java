/*
 * Splits a recognized phrase on single spaces and merges consecutive numeric words, so "call 12 34
 * now" becomes ["call", "1234", "now"].
 */
package guru.gnom_dev.misc;

import java.util.ArrayList;

public class VoiceCommandAnalyzer {
    public static ArrayList<String> parseToValuablePieces(String value) {
        ArrayList<String> result = new ArrayList<>();
        String pieces[] = value.split(" ");
        String prev = "";
        boolean prevIsNum = false;
        for(int i=0; i<pieces.length; i++) {
            String piece = pieces[i];
            boolean isNum = false;
            // A piece is numeric when Integer.parseInt accepts it, so signed forms like "-5"
            // qualify; repeated spaces give empty pieces, which are kept as words.
            try{
                Integer.parseInt(piece);
                // a number right after a number is glued to the last piece
                if(prevIsNum) {
                    result.set(result.size() - 1, result.get(result.size() - 1) + piece);
                } else {
                    result.add(piece);
                }
                isNum = true;
            }catch (Exception e) {
                result.add(piece);
            }
            prev = piece;
            prevIsNum = isNum;
        }
        return result;
    }
}
