package com.obvorix.app;


/**
 * One entry of an AudioCacheMap: where the audio file is cached, whether it is, and how its
 * download stands.
 */
public class CacheItem {


    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }


    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;


    // stands for a key that has no entry
    public static CacheItem empty ()
    {
        return new CacheItem();
        }


}
