/*
 * App-wide switches and looks read from metadata.json; the tests change IsAllowPodcastDownload at
 * run time.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowDelete;
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowHideRead;
    public boolean IsAllowSwitchLayout;
    public String ActionBarBgColor;
    public String DefaultLayout;
}
