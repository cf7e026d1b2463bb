/*
 * One broadcast-list entry; loaders fill it field by field, so these defaults stand until set.
 */
package com.torrovia.russiatv.api;

public class LiveData {
    public int idLive;
    public int idChannel;
    public String name;
    public String subName = "";
    public String imageSrc;
    public String error = "";
    public int doubl;
    public boolean isChannel = false;
    public boolean isLive = false;
    public long timeStart;
    public long timeEnd;

}
