package com.evtavio.androidaudiomobplugin;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ScriptInjector {
    /**
     * The tag name must be followed by whitespace or '>', so "<header>" is not taken for a head
     * tag. Attributes such as lang are allowed.
     */
    private static final Pattern HEAD_TAG = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_TAG = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    /**
     * Reads the whole asset as UTF-8 text. An asset that can't be read is logged and gives "".
     */
    static String loadScriptFromAssets(Context context, String path) {
        try (InputStream input = context.getAssets().open(path)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Decoding happens once, after all bytes are in, so a multi-byte character split
            // across two reads stays whole.
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Log.e("Evtavio", "Failed to read asset " + path + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Inserts the script right after the opening head tag, else right after the opening html tag,
     * else before the markup.
     */
    static String injectScriptContentIntoHtml(String scriptContent, String html) {
        // Empty input throws rather than giving unchanged markup, so callers must catch this.
        if (scriptContent == null || scriptContent.isEmpty()) {
            throw new IllegalArgumentException("Script content is null or empty");
        }
        if (html == null || html.isEmpty()) {
            throw new IllegalArgumentException("HTML is null or empty");
        }

        // The script text goes in verbatim, with no escaping.
        String scriptTag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        Matcher head = HEAD_TAG.matcher(html);
        Matcher htmlTag = HTML_TAG.matcher(html);
        // A head tag anywhere wins over the html tag. end() is just past the '>', so
        // "<html><head>" inserts at 12.
        int insertAt = head.find() ? head.end() : htmlTag.find() ? htmlTag.end() : 0;
        return html.substring(0, insertAt) + scriptTag + html.substring(insertAt);
    }
}
