/*
 * Kinds of token a JSON stream reader reports, from structure markers through values to
 * END_DOCUMENT.
 */
package app.json;

public enum JsonToken {
    BEGIN_ARRAY,
    END_ARRAY,
    BEGIN_OBJECT,
    END_OBJECT,
    NAME,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    END_DOCUMENT
}
