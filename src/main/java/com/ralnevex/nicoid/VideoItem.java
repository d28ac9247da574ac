/*
 * Holds one list row, either a video or an ad, as public fields: ids and URLs as strings, display
 * text as Spanned, counts as ints, cache sizes as longs, and ad views. Rows are built empty and
 * then filled directly or through setValue with lowercase string keys and read through getValue.
 * The copy constructor duplicates a row, and CREATOR rebuilds one from a Parcel whose values must
 * appear in the fixed order the Parcel constructor reads.
 */
package com.ralnevex.nicoid;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.widget.LinearLayout;

import com.google.android.gms.ads.NativeExpressAdView;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeListItem;

public final class VideoItem {
      public String videoId;
      public String thumbnail;
      public android.text.Spanned length;
      public android.text.Spanned videoInfo;
      public android.text.Spanned postTime;
      public String rank;
      public String title;
      /**
       * Boxed Booleans, so setValue can store null here, while isMarked and selected are
       * primitives that default to false.
       */
      public Boolean isSelected = false;
      public Boolean isAd = false;
      public int rawPlay;
      public int rawRes;
      public int rawMylis;
      public android.text.Spanned firstRetrieve;
      public int itemId;
      public long cacheSize;
      public long cached;
      public PFXNativeListItem adView;
      public String	videoUrl;
      public boolean isMarked = false;
      public boolean selected = false;
      public LinearLayout layout;
      public com.google.android.gms.ads.NativeExpressAdView nativeAdView;

      public VideoItem() {
      }

      /**
       * Reads values strictly in this order, starting with videoUrl, so the writer must use the
       * same sequence. layout, isMarked and selected are not read and keep their defaults; a null
       * read into an int or long field throws NullPointerException on unboxing.
       */
      public VideoItem(Parcel in) {
            this.videoUrl = (String) in.readValue(String.class.getClassLoader());
            this.videoId = (String) in.readValue(String.class.getClassLoader());
            this.thumbnail = (String) in.readValue(String.class.getClassLoader());
            this.length = (Spanned) in.readValue(Spanned.class.getClassLoader());
            this.videoInfo = (Spanned) in.readValue(Spanned.class.getClassLoader());
            this.postTime = (Spanned) in.readValue(Spanned.class.getClassLoader());
            this.rank = (String) in.readValue(String.class.getClassLoader());
            this.title = (String) in.readValue(String.class.getClassLoader());
            this.isSelected = (Boolean) in.readValue(Boolean.class.getClassLoader());
            this.isAd = (Boolean) in.readValue(Boolean.class.getClassLoader());
            this.rawPlay = (int) in.readValue(int.class.getClassLoader());
            this.rawRes = (int) in.readValue(int.class.getClassLoader());
            this.rawMylis = (int) in.readValue(int.class.getClassLoader());
            this.firstRetrieve = (android.text.Spanned) in.readValue(Spanned.class.getClassLoader());
            this.itemId = (int) in.readValue(int.class.getClassLoader());
            this.cacheSize = (long) in.readValue(long.class.getClassLoader());
            this.cached = (long) in.readValue(long.class.getClassLoader());
            this.adView = (PFXNativeListItem) in.readValue(PFXNativeListItem.class.getClassLoader());
            this.nativeAdView = (com.google.android.gms.ads.NativeExpressAdView) in.readValue(com.google.android.gms.ads.NativeExpressAdView.class.getClassLoader());
      }

      /**
       * A shallow copy: Spanned texts, ad views and layout are shared with the source, and
       * isMarked and selected are not copied, so they start false.
       */
      public VideoItem(VideoItem item) {
            this.videoId = item.videoId;
            this.thumbnail = item.thumbnail;
            this.length = item.length;
            this.videoInfo = item.videoInfo;
            this.postTime = item.postTime;
            this.rank = item.rank;
            this.title = item.title;
            this.isSelected = item.isSelected;
            this.isAd = item.isAd;
            this.rawPlay = item.rawPlay;
            this.rawRes = item.rawRes;
            this.rawMylis = item.rawMylis;
            this.firstRetrieve = item.firstRetrieve;
            this.itemId = item.itemId;
            this.cacheSize = item.cacheSize;
            this.cached = item.cached;
            this.adView = item.adView;
            this.videoUrl = item.videoUrl;
            this.layout = item.layout;
            this.nativeAdView = item.nativeAdView;
      }

      /**
       * Keys are lowercase and matched exactly. An unknown key returns null, a null key throws
       * NullPointerException from the string switch, ints and longs come back boxed, and layout,
       * nativeAdView, isMarked and selected have no key.
       */
      public final Object getValue (String key) {
            Object value = null;
            switch (key) {
                  case "videoid":     value = this.videoId; break;
                  case "videourl":     value = this.videoUrl; break;
                  case "thumbnail":   value = this.thumbnail; break;
                  case "length":      value = this.length; break;
                  case "videoinfo":   value = this.videoInfo; break;
                  case "posttime":    value = this.postTime; break;
                  case "rank":        value = this.rank; break;
                  case "title":       value = this.title; break;
                  case "isselect":    value = this.isSelected; break;
                  case "isad":        value = this.isAd; break;
                  case "rawplay":     value = this.rawPlay; break;
                  case "rawres":      value = this.rawRes; break;
                  case "rawmylis":    value = this.rawMylis; break;
                  case "first_retrieve":     value = this.firstRetrieve; break;
                  case "item_id":    value = this.itemId; break;
                  case "cachesize":    value = this.cacheSize; break;
                  case "cached":    value = this.cached; break;
                  case "adview":    value = this.adView; break;
            }
            return value;
      }

      /**
       * An unknown key is ignored. A value of the wrong type throws ClassCastException, so
       * cachesize needs a Long: setValue("cachesize", 12) throws, while 12L stores 12. A null
       * value for an int or long key throws NullPointerException on unboxing.
       */
      public final void setValue (String key, Object value) {
            switch (key) {
                  case "videoid":     this.videoId = (String) value; break;
                  case "videourl":     this.videoUrl = (String) value; break;
                  case "thumbnail":   this.thumbnail = (String) value; break;
                  case "length":      this.length = (android.text.Spanned) value; break;
                  case "videoinfo":   this.videoInfo = (android.text.Spanned) value; break;
                  case "posttime":    this.postTime = (android.text.Spanned) value; break;
                  case "rank":        this.rank = (String) value; break;
                  case "title":       this.title = (String) value; break;
                  case "isselect":    this.isSelected = (Boolean) value; break;
                  case "isad":        this.isAd = (Boolean) value; break;
                  case "rawplay":     this.rawPlay = (int) value; break;
                  case "rawres":      this.rawRes = (int) value; break;
                  case "rawmylis":    this.rawMylis = (int) value; break;
                  case "first_retrieve": this.firstRetrieve = (android.text.Spanned) value; break;
                  case "item_id":    this.itemId = (int) value; break;
                  case "cachesize":    this.cacheSize = (long) value; break;
                  case "cached":    this.cached = (long) value; break;
                  case "adview":    this.adView = (PFXNativeListItem) value; break;
            }
      }

      /**
       * createFromParcel delegates to the Parcel constructor, and newArray returns an array of
       * nulls of the requested size.
       */
      public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
            @Override
            public VideoItem createFromParcel(Parcel in) {
                  return new VideoItem(in);
            }

            @Override
            public VideoItem[] newArray(int size) {
                  return new VideoItem[size];
            }
      };
}
