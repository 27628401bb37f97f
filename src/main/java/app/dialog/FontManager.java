/*
 * Holds shared font state: fontMap, filled from DONGSAN/FONTS by loadFonts, and the color radio
 * ids whose positions are the stored colorInfo values.
 */
package app.dialog;

import java.util.HashMap;

import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class FontManager {
    static public void loadFonts() {
        fontMap = Util.loadFonts("/DONGSAN/FONTS");
    }

    public static HashMap<String, String> fontMap = null;
    public static final int[] colorRadioIds = new int[] {
            R.id.backWhite,
            R.id.backTrans,
            R.id.backNoFrame
    };
}
