package com.evtavio.androidaudiomobplugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ScriptInjectorTest {
    /**
     * This is exactly how the injector wraps "s()".
     */
    private static final String SCRIPT = "<script type=\"text/javascript\">s()</script>";

    @Test
    public void insertsAfterHeadThenHtmlThenAtTheFront() {
        // Mixed-case tags with attributes still match. The script lands after the whole opening
        // tag.
        assertEquals("<HTML><Head lang=\"en\">" + SCRIPT + "<title>t</title></Head></HTML>",
                ScriptInjector.injectScriptContentIntoHtml("s()", "<HTML><Head lang=\"en\"><title>t</title></Head></HTML>"));
        assertEquals("<html lang=\"en\">" + SCRIPT + "<body>b</body></html>",
                ScriptInjector.injectScriptContentIntoHtml("s()", "<html lang=\"en\"><body>b</body></html>"));
        // With neither head nor html tag, the script is inserted at index 0.
        assertEquals(SCRIPT + "<div>ad</div>", ScriptInjector.injectScriptContentIntoHtml("s()", "<div>ad</div>"));
    }

    @Test
    public void emptyScriptOrMarkupThrows() {
        assertThrows(IllegalArgumentException.class, () -> ScriptInjector.injectScriptContentIntoHtml("", "<p>ad</p>"));
        assertThrows(IllegalArgumentException.class, () -> ScriptInjector.injectScriptContentIntoHtml("s()", ""));
    }

    @Test
    public void missingAssetGivesEmptyText() {
        // A missing asset is logged and gives "", rather than throwing.
        assertEquals("", ScriptInjector.loadScriptFromAssets(RuntimeEnvironment.getApplication(), "omsdk/missing.js"));
    }
}
