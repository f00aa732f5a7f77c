package com.lorsalix.myreader.JavaEngine.model;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a page with one book-source rule (see BookSourceBean): "css selector@what", where what is
 * "text", "ownText", "html" or an attribute name; "href" and "src" give absolute URLs. An empty
 * selector means the element itself; a rule with no "@" reads the text.
 */
public class AnalyzeRule {

    private AnalyzeRule() {
    }

    /** The elements under element that the css selector matches; none for an empty selector. */
    public static Elements getElements(Element element, String selector) {
        if (selector == null || selector.trim().isEmpty()) {
            return new Elements();
        }
        return element.select(selector);
    }

    /** The value of the first match, or "" when the rule is empty or nothing matches. */
    public static String getString(Element element, String rule) {
        List<String> values = getStrings(element, rule);
        return values.isEmpty() ? "" : values.get(0);
    }

    /** The values of every match, empty ones left out. */
    public static List<String> getStrings(Element element, String rule) {
        List<String> values = new ArrayList<>();
        if (rule == null || rule.trim().isEmpty()) {
            return values;
        }
        int at = rule.lastIndexOf('@');
        String selector = at < 0 ? rule.trim() : rule.substring(0, at).trim();
        String what = at < 0 ? "text" : rule.substring(at + 1).trim();
        Elements matches = selector.isEmpty() ? new Elements(element) : element.select(selector);
        for (Element match : matches) {
            String value;
            switch (what) {
                case "text":
                    value = match.text();
                    break;
                case "ownText":
                    value = match.ownText();
                    break;
                case "html":
                    value = match.html();
                    break;
                case "href":
                case "src":
                    value = match.hasAttr(what) ? match.absUrl(what) : "";
                    break;
                default:
                    value = match.attr(what);
            }
            value = value.trim();
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }
}
