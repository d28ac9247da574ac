/*
 * Empty class: declares no fields, methods or constructors.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.volley.toolbox;

public class Volley {

}
