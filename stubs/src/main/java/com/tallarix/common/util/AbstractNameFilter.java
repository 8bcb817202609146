// Stand-in for the maker's common library (com.tallarix.common), written from its callers in this project.
package com.tallarix.common.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A document filter for names: text being inserted or replaced loses every match of
 * filteredTokens, and goes in only if what is left matches regex. Subclasses set both.
 */
public abstract class AbstractNameFilter extends DocumentFilter {

    protected String regex;
    protected String filteredTokens;

    @Override
    public void insertString(FilterBypass bypass, int offset, String text, AttributeSet attributes)
            throws BadLocationException {
        replace(bypass, offset, 0, text, attributes);
    }

    @Override
    public void replace(FilterBypass bypass, int offset, int length, String text, AttributeSet attributes)
            throws BadLocationException {
        String filtered = text == null ? "" : text.replaceAll(filteredTokens, "");
        if (filtered.matches(regex)) {
            super.replace(bypass, offset, length, filtered, attributes);
        }
    }
}
