/*
 * Masks the phrases listed in ServerData.maskedWords. A phrase matches ignoring case, as the
 * filter's remove command does, wherever it stands as whole words; each matched character becomes
 * an asterisk, so the length of the text is kept.
 */
package dev.karim.newchat.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WordMask {
    private WordMask() {}

    public static String mask(String text) {
        ServerData data = ServerData.get();
        if (text == null || text.isEmpty() || data == null) return text;
        String out = text;
        for (String phrase : data.maskedWords) {
            if (phrase == null || phrase.isBlank()) continue;
            Pattern pattern = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(phrase.strip()) + "(?![\\p{L}\\p{N}])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcher = pattern.matcher(out);
            StringBuilder masked = new StringBuilder();
            while (matcher.find()) matcher.appendReplacement(masked, "*".repeat(matcher.group().length()));
            matcher.appendTail(masked);
            out = masked.toString();
        }
        return out;
    }
}
