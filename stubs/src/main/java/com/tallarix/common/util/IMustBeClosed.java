// Stand-in for the maker's common library (com.tallarix.common), written from its callers in this project.
package com.tallarix.common.util;

/**
 * Something its owner must close when done with it.
 */
public interface IMustBeClosed {

    void close();
}
