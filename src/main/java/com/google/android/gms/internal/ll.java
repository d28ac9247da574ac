/*
 * Immutable value holder whose seven final fields are set once by the constructor; nested
 * interface a declares two callback overloads, one taking an lt and one an int code.
 */
package com.google.android.gms.internal;

@oc
public final class ll
{
  public final lg b;
  public final lr c;
  public final String d;
  public final lj e;
  public final int a;
  public final lt f;
  public final long g;
  
  /**
   * Error-only form: every reference field is null and the long field is 0L, so only a carries
   * information.
   */
  public ll(int errorCode)
  {
    this(null, null, null, null, errorCode, null, 0L);
  }
  
  public ll(lg request, lr response, String url, lj config, int errorCode, lt result, long timestamp)
  {
    b = request;
    c = response;
    d = url;
    e = config;
    a = errorCode;
    f = result;
    g = timestamp;
  }
  
  public static abstract interface a
  {
    public abstract void a(lt result);
    
    public abstract void a(int errorCode);
  }
}
