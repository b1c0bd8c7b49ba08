/*
 * Input filter for the lookup field that strips characters not allowed in a domain query. Each
 * typed or pasted character is checked against a regex of whitespace and punctuation, and only the
 * allowed ones are kept.
 */
package app.domain;

import android.text.InputFilter;
import android.text.Spanned;

import app.util.TextAppender;

import com.torrero.nettools.MainActivity;

public class DomainInputFilter implements InputFilter {

    /**
     * The activity argument is not stored.
     */
    public DomainInputFilter(MainActivity activity) {

    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        boolean keepOriginal = true;
        StringBuilder sb = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char character = source.charAt(i);
            if (isCharAllowed(character))
                sb.append(character);
            else
                keepOriginal = false;
        }
        // A null return tells Android to accept the input unchanged; otherwise the filtered text
        // replaces it. For example, pasting "a b/c" inserts "abc".
        if (keepOriginal) {
            return null;
        } else {
            return sb;
        }
    }

    private String disallowedCharactersRegexPattern = "[\\\\\\|\\/\\+()\\s,'``\"\\[\\]{} ~!@#$%\\^&*<>\\?;=]+";

    private boolean isCharAllowed(char character) {
        // Each character is tested as a one-character string, so the regex matches only when that
        // character is in the disallowed class.
        return !(TextAppender.newBuilder("").append(character).toString().matches(this.disallowedCharactersRegexPattern));
    }
}
