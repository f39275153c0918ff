// Stand-in for the host's HR base layer: helpers of the import forms.
package kd.hr.hbp.formplugin.web.imp;

public class ImportHelper {

    private ImportHelper() {
    }

    /**
     * The column width (in 1/256 of a character) that shows the text: two units for a wide (e.g.
     * Chinese) character, one for others, plus two; at least minWidth, at most 255 characters.
     */
    public static int calcColumnWidth(String text, int minWidth) {
        int chars = 2;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                chars += text.charAt(i) > 0xFF ? 2 : 1;
            }
        }
        return Math.max(minWidth, Math.min(chars, 255) * 256);
    }
}
