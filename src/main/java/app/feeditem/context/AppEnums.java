/*
 * Groups two enums: the display types and the single view type.
 */
package app.feeditem.context;

public class AppEnums {
    public enum DisplayType { All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media }

    public enum ViewType { FeedArticleView }
}
