/*
 * Describes one navigation entry: its id, Guid, name, kind, chosen layout and kind-specific JSON
 * settings.
 */
package com.appyet.data;

/** A module of the app's navigation: a feed list, a group, a query, the downloads or a forum. */
public class Module {
    public Long ModuleId;
    public String Guid;
    public String Name;
    /** "Feed", "FeedQuery", "FeedGroup", "Media", "Download" or "Forum". */
    public String Type;
    public String Layout;
    /**
     * For a forum module, ForumManager reads the server address from this object's "url" key.
     */
    public String JsonData;

    public Long getModuleId() { return ModuleId; }
    public String getGuid() { return Guid; }
    public String getName() { return Name; }
    public String getType() { return Type; }
    public String getLayout() { return Layout; }
    public void setLayout(String layout) { Layout = layout; }
    public String getJsonData() { return JsonData; }
}
