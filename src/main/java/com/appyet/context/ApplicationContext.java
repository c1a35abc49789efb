/*
 * Builds the app's shared objects once when the process starts and keeps them in public fields
 * that screens reach through getApplicationContext(). onCreate sets up the image pipeline first,
 * then loads the metadata, then creates the settings, theme, preferences and state holders, and
 * last the database and managers. The order matters because Settings and ThemeManager read the
 * metadata in their constructors, and Database.onCreate reads it when the tables are first made.
 */
package com.appyet.context;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.analytics.Analytics;
import com.appyet.data.Database;
import com.appyet.data.FeedCache;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.ForumManager;
import com.appyet.manager.MediaManager;
import com.appyet.manager.SyncManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.feeditem.util.Logger;

/** The application: creates the app's parts once and holds them for every screen. */
public class ApplicationContext extends Application {
    public Database database;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public Settings settings;
    public UiSettings uiSettings;
    public ThemeManager themeManager;
    public Metadata metadata;
    public ForumManager forumManager;
    public Preferences preferences;
    public ForumState forumState;
    public Analytics analytics;
    public ScreenTracker screenTracker;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public boolean adsDisabled;
    public Long playingFeedItemId;
    public int playState;
    public String syncFinishedAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // Java memory and transcoder: the image pipeline then needs no native code.
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        config.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, config.build(), null, false);
        try {
            // If loading fails, metadata stays null, and Settings and ThemeManager fall back to
            // their own defaults.
            metadata = Metadata.load(this);
        } catch (Exception ex) {
            Logger.error(ex);
        }
        // The broadcast action name is prefixed with the package name so it belongs to this
        // package.
        syncFinishedAction = getPackageName() + ".SYNC_FINISHED";
        settings = new Settings(this);
        uiSettings = new UiSettings(this);
        themeManager = new ThemeManager(this);
        preferences = new Preferences(this);
        forumState = new ForumState();
        analytics = new Analytics();
        screenTracker = new ScreenTracker();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        database = new Database(this);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        forumManager = new ForumManager(this);
        ExoDownLoadManger.init(this);
    }

    /** 0 while no sync runs, else the number of syncs running. */
    public int getSyncStatus() {
        return syncManager.getRunningCount();
    }

    /**
     * Frees only in-memory images and the shared pool of recycled row views; the image disk cache
     * and the database are left untouched.
     */
    public void clearCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
        recycledViewPool.clear();
    }
}
