/*
 * Declares ZipHelper as an empty class with no fields or methods.
 */
package com.PrireRel.SafestSms;

public class ZipHelper {}
