/*
 * Lists four intent sources, one of which is NONE.
 */
package net.raltavo.intellitrack;

enum IntentSource {NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE}
