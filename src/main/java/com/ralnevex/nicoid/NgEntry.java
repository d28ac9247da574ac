/*
 * Builds one NG entry from a type, source and register-time string triple, as parsed from the NG
 * list reply or created after an add.
 */
package com.ralnevex.nicoid;

import org.apache.commons.lang.StringEscapeUtils;

public final class NgEntry {
    public String type;
    public int kind;//0:word, 1:command, 2:id, -1:unknown
    public String source;
    public int registerTime;

    /**
     * The type name is matched case-insensitively. For example, {"Command", "&amp;x", "5"} gives
     * kind 1, source "&x" after HTML unescaping, and registerTime 5. A null third element leaves
     * registerTime at 0.
     */
    public NgEntry(String[] data) {
        type = data[0];
        if (data[0].equalsIgnoreCase("word")) {
            kind = 0;
        } else if (data[0].equalsIgnoreCase("command")) {
            kind = 1;
        } else if (data[0].equalsIgnoreCase("id")) {
            kind = 2;
        } else {
            kind = -1;
        }
        source = StringEscapeUtils.unescapeHtml(data[1]);
        if (data[2] != null) {
            registerTime = Integer.parseInt(data[2]);
        }
    }
}
