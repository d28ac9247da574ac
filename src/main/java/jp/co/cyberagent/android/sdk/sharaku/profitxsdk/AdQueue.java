/*
 * Holds a per-tag queue of PFXAd objects that several threads can share. addAd appends at the
 * tail. pollAd, through takeAds, first drops ads whose expiresAt time has passed and then removes
 * ads from the head. Every access locks on the ads list itself, so pruning and removal happen in
 * one critical section.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

final class AdQueue {
    /**
     * Lock object for every method; it is assigned once in the constructor, so all threads
     * synchronize on the same list.
     */
    private LinkedList<PFXAd> ads;

    Context context;
    String tagId;

    AdQueue(Context context, String tagId) {
        this.context = context;
        this.tagId = tagId;
        this.ads = new LinkedList<>();
    }


    /**
     * 期限を過ぎた広告を返す
     */
    private static LinkedList<PFXAd> selectExpired(LinkedList<PFXAd> candidates) {
        LinkedList<PFXAd> expired = new LinkedList<>();
        long current = System.currentTimeMillis();
        for (PFXAd ad : candidates) {
            // An ad whose expiresAt equals the current millisecond already counts as expired.
            if (ad.expiresAt <= current) {
                expired.add(ad);
            }
        }
        return expired;
    }

    /**
     * キューから広告を1件取得
     */
    final PFXAd pollAd() {
        synchronized (ads) {
            // Takes at most one fresh ad from the head, after expired ones are pruned.
            return takeAds(1).getFirst();
        }
    }
    
    
    /**
     * キューへの追加
     */
    final void addAd(PFXAd ad) {
        synchronized (ads) {
            ads.add(ad);
        }
    }
    
    private LinkedList<PFXAd> takeAds(Integer count) {
        synchronized (ads) {
            // Loops over the separate list returned by selectExpired, so removing from ads here
            // does not disturb the iteration.
            for (PFXAd ad : selectExpired(ads)) {
                ads.remove(ad);
            }
            if (ads.size() <= 0) {
                return new LinkedList<>();
            }

            int size = ads.size();
            // Any count of one or less, including zero or a negative value, takes a single ad.
            if (count <= 1) {
                PFXAd first = ads.getFirst();
                if (first != null) {
                    ads.removeFirst();
                    LinkedList<PFXAd> reply = new LinkedList<>();
                    reply.add(first);
                    return reply;
                }
                return new LinkedList<>();
            } else {

                // Caps the batch at the queue length: a count of 5 with 3 ads copies 3.
                int copySize = size >= count ? count : size;
                LinkedList<PFXAd> reply = new LinkedList<>(Arrays.asList(Arrays.copyOfRange(ads.toArray(new PFXAd[]{}), 0, copySize)));
                if (reply.isEmpty()) return new LinkedList<>();

                // remove from ads
                ads.removeAll(reply);

                return reply;
            }
        }
    }

    final int availableCount() {
        synchronized (ads) {
            // Counts fresh ads without removing expired ones; 4 queued with 1 expired gives 3.
            return ads.size() - selectExpired(ads).size();
        }
    }
}
