/*
 * Size, visibility and reset operations that a view implementation exposes.
 */
package com.PrireRel.SafestSms.sbTelephony;

public interface ViewInterface {
    void reset();

    void setVisibility(boolean visible);

    int getWidth();

    int getHeight();
}
