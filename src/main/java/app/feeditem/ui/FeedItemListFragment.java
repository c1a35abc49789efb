package app.feeditem.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.feeditem.base.BaseBottomSheetDialog;
import app.feeditem.base.FragmentCallbacks;
import app.feeditem.context.AppEnums.DisplayType;
import app.feeditem.context.AppEnums.ViewType;
import app.feeditem.data.LocaleHelper;
import app.feeditem.feed.parser.AtomFeedParser;
import app.feeditem.feed.parser.FeedParseResult;
import app.feeditem.feed.parser.RdfFeedParser;
import app.feeditem.feed.parser.RssFeedParser;
import app.feeditem.helper.MenuTintHelper;
import app.feeditem.helper.TextHelper;
import app.feeditem.helper.ViewUtils;
import app.feeditem.model.FeedGroupData;
import app.feeditem.receiver.SyncListener;
import app.feeditem.receiver.SyncReceiver;
import app.feeditem.ui.adapter.FeedItemAdapter;
import app.feeditem.util.ColorUtils;
import app.common.BackgroundTask;
import app.feeditem.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment implements each listener interface itself, so it passes this as the callback for
 * the search view, the swipe layout, the observable recycler, sync broadcasts and the layout
 * chooser.
 */
public class FeedItemListFragment extends Fragment implements SyncListener,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		SearchView.OnSuggestionListener, SwipeRefreshLayout.OnRefreshListener,
		ObservableScrollViewCallbacks, FragmentCallbacks,
		LayoutChooserDialog.OnLayoutSelectedListener {

	public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");

	/**
	 * Bundle keys for pauseOnScroll and pauseOnFling, written in onSaveInstanceState and read back
	 * in onActivityCreated only when present.
	 */
	public static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
	public static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
	// the key pointing to the parcelable that stores our listview state
	private static final String LIST_STATE_KEY = "LIST_STATE_KEY";

	/**
	 * A new receiver is created on every onResume and unregistered in onPause, so registration and
	 * unregistration always come in pairs.
	 */
	public SyncReceiver syncReceiver;
	/**
	 * Set from the "ModuleId" argument whenever a "DisplayType" argument exists; Bundle.getLong
	 * gives 0 when the key is absent, so such a fragment holds 0 here rather than null.
	 */
	public Long moduleId = null;
	public MenuItem searchMenuItem = null;
	/**
	 * Looked up again from modulesById on every refresh; in Preview mode RefreshTask replaces it
	 * with a blank Module.
	 */
	public Module module;
	public ApplicationContext appContext;
	public boolean pauseOnScroll = false;
	public boolean pauseOnFling = true;
	public String searchTerm;
	/**
	 * Built on the background thread by RefreshTask and also published to
	 * appContext.feedCache.feedsById; the adapter receives these tables when it is constructed.
	 */
	public Hashtable<Long, Feed> feedsById;
	public Hashtable<Long, Module> modulesById;

	public SearchView searchView;
	public EndlessScrollListener scrollListener;
	/**
	 * Number of rows the first query covers; LoadMoreTask starts its offsets right after it.
	 * RefreshTask sets it to 50 or the current row count, whichever is larger, and
	 * setupScrollListener may reset it to the count of real items.
	 */
	public long pageSize;
	public FeedItemListener listener;
	public RelativeLayout tabFrame;
	public TextView emptyView;
	public TextView appBarSearchView;

	public AppBarLayout appBarLayout;
	public TabLayout tabLayout;
	public ObservableRecyclerView recyclerView;
	public MultiSwipeRefreshLayout swipeRefreshLayout;

	public FeedItemAdapter adapter;
	public String previewLink;
	public String previewTitle;
	public List<String> previewImages;
	/**
	 * Held so refreshAll starts a new RefreshTask only when none exists or the last one has
	 * finished; onPostExecute clears it.
	 */
	public RefreshTask refreshTask;
	/**
	 * Count of real items from the last refresh, before slots and header are added; after a
	 * load-more it holds the adapter's full row count instead.
	 */
	public int loadedItemCount = 0;

	/**
	 * columnWidth is 130 or 150 dp in pixels, set in onCreate; itemSpacing feeds the screen-width
	 * thresholds in configureLayout and insertPlaceholders.
	 */
	public int columnWidth;
	public int itemSpacing;
	public int edgeSpacing;
	/**
	 * Last orientation the layout was built for; -1 until onActivityCreated, then compared in
	 * onConfigurationChanged and onResume to detect a change.
	 */
	public int orientation = -1;

	/**
	 * Layout-manager state kept across pause, rotation and view recreation; configureLayout
	 * consumes it once when it builds a layout manager and then sets it back to null.
	 */
	public Parcelable savedListState;

	public final Handler mainHandler = new Handler();
	public MainActivity mainActivity;

	/**
	 * Starts true but onCreate sets it false; LoadMoreTask sets it true when a page comes back
	 * short or empty, and RefreshTask clears it again.
	 */
	public boolean noMoreItems = true;
	/**
	 * Number of extra 50-item pages appended since the last refresh; RefreshTask resets it to 0
	 * and LoadMoreTask increments it before each query.
	 */
	public int pageNumber = 0;

	public DisplayType displayType;

	public LoadMoreTask loadMoreTask = null;

	public ReloadTask reloadTask;

	/**
	 * Number of loads started since the spinner was last stopped; showRefreshIndicatorNow
	 * increments it and finishRefresh sets it to 0.
	 */
	public int pendingLoadCount = 0;

	public boolean hideTabStrip = true;

	/**
	 * Set in onPause and checked in onResume, which then runs ReloadTask to pick up changes made
	 * while the list was hidden.
	 */
	public boolean paused = false;

	/**
	 * Feed item id of the first fully visible row, captured in onConfigurationChanged;
	 * scrollToSavedItem looks it up and always clears it.
	 */
	public Long scrollAnchorId;

	public Handler delayHandler = new Handler();
	/**
	 * Entry point of the polling loop: onResume posts it after one second and updateVisibleItems
	 * re-posts it through delayHandler.
	 */
	public final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			updateVisibleItems();
		}
	};

	/**
	 * Registered on the activity's bottom sheet in onResume and removed in onPause; closing the
	 * sheet (hidden or collapsed) triggers a full refresh so changes made from the sheet show in
	 * the list.
	 */
	public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
		@Override
		public void onStateChanged(View bottomSheet, int newState) {
			try {
				if (newState == BottomSheetBehavior.STATE_HIDDEN) {
					refreshAll();
				} else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
					refreshAll();
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public void onSlide(View bottomSheet, float slideOffset) {
		}
	};

	/**
	 * Binds the searchable configuration of the host activity when the search service is
	 * available, then routes query, close and suggestion events back to this fragment.
	 */
	public final void setupSearchView() {
		searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getString(com.horse.racing.news.R.string.search));
		SearchManager searchManager = (SearchManager) appContext
				.getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			SearchableInfo info = searchManager.getSearchableInfo(getActivity()
					.getComponentName());
			searchView.setSearchableInfo(info);
		}

		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		searchView.setOnSuggestionListener(this);
	}

	/**
	 * Delays the spinner by 500 ms and shows it only if a load is still pending, so finishRefresh
	 * running within that window (which zeroes the count) means a quick load never flashes the
	 * spinner.
	 */
	public final void showRefreshIndicatorNow() {
		pendingLoadCount++;
		swipeRefreshLayout.postDelayed(new Runnable() {
			@Override public void run() {
				if (pendingLoadCount > 0) {
					swipeRefreshLayout.setRefreshing(true);
				}
			}
		}, 500);
	}

	/**
	 * Shows the sort choices with the stored order preselected; picking one saves the index and
	 * rebuilds the list.
	 */
	public final void showSortDialog() {
		try {
			final CharSequence[] itemArray = getResources().getTextArray(
					com.horse.racing.news.R.array.sortarticleby_entries);
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
					getActivity());

			builder.setSingleChoiceItems(itemArray,
					appContext.settings.getArticleSortOrder(),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							appContext.settings
									.setArticleSortOrder(which);
							// Dropping and detaching the adapter makes RefreshTask.onPostExecute
							// take the configureLayout(true, ...) path, which builds a fresh
							// adapter for the new order instead of swapping items in place.
							adapter = null;
							recyclerView.setAdapter(null);
							refreshAll();
							dialog.dismiss();
						}
					});
			builder.show();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Asks the sync manager to sync this module with the flag set to true; onRefresh calls it for
	 * modules of type "Feed".
	 */
	public final void markModuleAsRead() {
		appContext.syncManager.syncModule(moduleId, true);
	}

	/**
	 * The position is an adapter position, counting the header and ad slots; the task looks the
	 * item up itself and ignores null rows.
	 */
	public final void togglePlayedItem(final int position) {
		try {
			new TogglePlayedTask(position).execute();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	public final void toggleReadItem(final int position) {
		try {
			new ToggleReadTask(position).execute();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	public final void toggleStarItem(int position) {
		try {
			new ToggleStarTask(position).execute();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Resolves the item's feed to its module in the background and opens that module; unlike the
	 * toggles it has no try block of its own.
	 */
	public final void gotoChannel(int position) {
		new GotoChannelTask(position).execute();
	}

	/**
	 * A request while a refresh is running is dropped, not queued; the running task already
	 * reloads everything.
	 */
	public void refreshAll() {
		try {
			if (refreshTask == null
					|| refreshTask.getStatus() == BackgroundTask.Status.FINISHED) {
				refreshTask = new RefreshTask();
				refreshTask.execute();
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Re-reads the state of the items already shown instead of requerying the list; guarded like
	 * refreshAll so only one ReloadTask runs at a time.
	 */
	public void loadFeeds() {
		try {
			if (reloadTask == null
					|| reloadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				reloadTask = new ReloadTask();
				reloadTask.execute();
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	public final void unregisterSyncReceiver() {
		getActivity().unregisterReceiver(syncReceiver);
	}

	/**
	 * Listens only for appContext.syncFinishedAction broadcasts; each one reaches onSyncFinished.
	 */
	public final void registerSyncReceiver() {
		syncReceiver = new SyncReceiver(this);
		IntentFilter intentFilter = new IntentFilter(appContext.syncFinishedAction);
		getActivity().registerReceiver(syncReceiver, intentFilter);
	}

	/**
	 * Reads the first text column of the suggestion cursor at the given position; the cursor comes
	 * from the search view's suggestions adapter.
	 */
	public final String getSuggestionText(int position) {
		Cursor cursor = (Cursor) searchView.getSuggestionsAdapter()
				.getItem(position);

		return cursor.getString(cursor
				.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
	}

	/**
	 * Confirm runs UnsubscribeTask, which marks the module unsubscribed and pops the back stack;
	 * cancel and touches outside only dismiss.
	 */
	public final void confirmUnsubscribe() {
		try {
			SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			alert.setContentText(getResources().getString(
					com.horse.racing.news.R.string.confirm_message));
			alert.setConfirmText(getResources().getString(
					com.horse.racing.news.R.string.yes).toUpperCase());
			alert.setCancelText(getResources().getString(
					com.horse.racing.news.R.string.cancel).toUpperCase());
			alert.setCancelable(true);
			alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override public void onClick(SweetAlertDialog sDialog) {
											new UnsubscribeTask().execute();
											sDialog.dismiss();
										}
									}
			);
			alert.setCancelButton(getResources()
							.getString(com.horse.racing.news.R.string.cancel),
					new SweetAlertDialog.OnSweetClickListener() {
														@Override public void onClick(SweetAlertDialog sDialog) {
															sDialog.dismiss();
														}
													}
			);
			alert.show();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * The same listener serves both buttons and acts only on BUTTON_POSITIVE; when the
	 * confirmation setting is off, the task runs at once without a dialog.
	 */
	public void confirmMarkAllRead() {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						new MarkAllReadTask().execute();
					}
				}
			};
			if (appContext.settings.isConfirmMarkAllRead()) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
						getActivity());
				builder.setMessage(
						com.horse.racing.news.R.string.confirm_message)
						.setPositiveButton(
								getString(com.horse.racing.news.R.string.ok),
								dialogClickListener)
						.setNegativeButton(
								getString(com.horse.racing.news.R.string.cancel),
								dialogClickListener).show();
			} else {
				new MarkAllReadTask().execute();
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Passing null as the item list makes DeleteAllTask collect every deletable item of the
	 * current view itself; isReadOnly limits that to read items.
	 */
	public void confirmDelete(boolean isReadOnly) {
		try {
			SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			alert.setContentText(getResources().getString(
					com.horse.racing.news.R.string.confirm_message));
			alert.setConfirmText(getResources().getString(
					com.horse.racing.news.R.string.yes).toUpperCase());
			alert.setCancelText(getResources().getString(
					com.horse.racing.news.R.string.cancel).toUpperCase());
			alert.setCancelable(true);
			alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
											  @Override public void onClick(SweetAlertDialog sDialog) {
												  // The second argument true makes this a delete; the
												  // snackbar's undo later runs the same task class
												  // with false.
												  new DeleteAllTask(null,
														  true,
														  isReadOnly).execute();
												  sDialog.dismiss();
											  }
										  }
			);
			alert.setCancelButton(getResources()
							.getString(com.horse.racing.news.R.string.cancel),
					new SweetAlertDialog.OnSweetClickListener() {
														@Override public void onClick(SweetAlertDialog sDialog) {
															sDialog.dismiss();
														}
													}
			);
			alert.show();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Zeroing the counter first cancels any spinner still waiting in showRefreshIndicatorNow, and
	 * the 500 ms delay keeps a spinner that already appeared visible for at least that long.
	 */
	public final void finishRefresh() {
		pendingLoadCount = 0;
		swipeRefreshLayout.postDelayed(() -> stopRefreshing(), 500);
	}

	private void stopRefreshing() {
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	private void onItemClick(RecyclerView view, final int position,
			final View itemView) {
		openFeedItem(position);
	}

	private boolean onItemLongClick(RecyclerView view, final int position,
			final View itemView) {
		showItemMenu(position);
		return true;
	}

	/**
	 * Builds and shows a bottom-sheet menu for the item at the given adapter position; nothing is
	 * shown without a module, in Preview mode, or for a header or ad slot.
	 */
	public final void showItemMenu(int position) {
		if (module == null) {
			return;
		}
		if (displayType == DisplayType.Preview) {
			return;
		}
		final int tempPosition = position;
		position = resolvePosition(position);
		FeedItem feedItem = getFeedItem(position);
		if (feedItem == null) {
			return;
		}
		// Position-based actions in the menu callback use tempPosition.
		MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById
				.get(feedItem.getFeed().getFeedId());
		// The sheet style and the menu background below both follow the dark or light theme.
		int mBottomSheetTheme = appContext.themeManager.isDarkTheme() ? com.horse.racing.news.R.style.BottomSheetDialogDark
				: com.horse.racing.news.R.style.BottomSheetDialogLight;
		final BaseBottomSheetDialog bottomSheetDialog = new BaseBottomSheetDialog(
				getActivity(), mBottomSheetTheme);

		// Each click closes the sheet first, then dispatches by menu id; the three download
		// actions work on the feedItem captured here, then redraw that item.
		MenuSheetView menuSheetView = new MenuSheetView(
				getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (bottomSheetDialog.isShowing()) {
							bottomSheetDialog.dismiss();
						}
						int position = tempPosition;
						if (item.getItemId() == com.horse.racing.news.R.id.feeditem_context_menu_toggle_star) {
							toggleStarItem(position);
						} else if (item.getItemId() == com.horse.racing.news.R.id.feeditem_context_menu_toggle_read) {
							toggleReadItem(position);
						} else if (item.getItemId() == com.horse.racing.news.R.id.feeditem_context_menu_goto_channel) {
							gotoChannel(position);
						} else if (item.getItemId() == com.horse.racing.news.R.id.feeditem_context_menu_toggle_played) {
							togglePlayedItem(position);
						} else if (item.getItemId() == com.horse.racing.news.R.id.feeditem_context_menu_delete) {
							deleteItem(position);
						} else if (item.getItemId() == com.horse.racing.news.R.id.menu_media_download) {
							downloadItem(position);
						} else if (item.getItemId() == com.horse.racing.news.R.id.menu_delete) {
							appContext.mediaManager.deleteDownload(feedItem);
							adapter.updateItem(feedItem);
						} else if (item.getItemId() == com.horse.racing.news.R.id.menu_resume) {
							appContext.mediaManager.resumeDownload(feedItem);
							adapter.updateItem(feedItem);
						} else if (item.getItemId() == com.horse.racing.news.R.id.menu_pause) {
							appContext.mediaManager.pauseDownload(feedItem);
							adapter.updateItem(feedItem);
						}
						return true;
					}
				}, appContext.themeManager.isDarkTheme());

		// Ids of menu items to hide
		List<Integer> hiddenIds = new ArrayList<Integer>();
		// Delete is offered only when both the item's feed metadata and the global metadata
		// setting allow it; an item with no feed metadata keeps it.
		if (metadataModuleFeed != null) {
			if (!metadataModuleFeed.IsAllowDelete
					|| !appContext.metadata.MetadataSetting.IsAllowDelete) {
				hiddenIds
						.add(com.horse.racing.news.R.id.feeditem_context_menu_delete);
			}
		}

		// Going to the channel is offered only in FeedQuery and FeedGroup modules.
		if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
			hiddenIds
					.add(com.horse.racing.news.R.id.feeditem_context_menu_goto_channel);
		}
		// For items with an enclosure the download menu entries follow the tracked download;
		// without a download manager the method returns and no menu is shown.
		if (feedItem.getEnclosureLink() != null) {
			final ExoDownLoadManger exoDownLoadManger = ExoDownLoadManger.getSingle();
			if (exoDownLoadManger == null) {
				return;
			}
			DownloadTracker downloadTracker = exoDownLoadManger.getExoDownloadTracker();
			Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
			// With no download yet, only starting one is offered.
			if (download == null) {
				hiddenIds.add(com.horse.racing.news.R.id.menu_resume);
				hiddenIds.add(com.horse.racing.news.R.id.menu_pause);
				hiddenIds.add(com.horse.racing.news.R.id.menu_delete);
			} else {
				hiddenIds.add(com.horse.racing.news.R.id.menu_media_download);

				// State mapping: downloading keeps pause and delete; failed, stopped or queued
				// keep resume and delete; completed keeps only delete; any other state keeps
				// resume, pause and delete.
				if (download.state == Download.STATE_DOWNLOADING) {
					hiddenIds.add(com.horse.racing.news.R.id.menu_resume);
				}
				if (download.state == Download.STATE_FAILED
						|| download.state == Download.STATE_STOPPED
						|| download.state == Download.STATE_QUEUED) {
					hiddenIds.add(com.horse.racing.news.R.id.menu_pause);
				}

				if (download.state == Download.STATE_COMPLETED) {
					hiddenIds.add(com.horse.racing.news.R.id.menu_resume);
					hiddenIds.add(com.horse.racing.news.R.id.menu_pause);
				}
			}
		} else {
			hiddenIds.add(com.horse.racing.news.R.id.menu_resume);
			hiddenIds.add(com.horse.racing.news.R.id.menu_pause);
			hiddenIds.add(com.horse.racing.news.R.id.menu_delete);
			hiddenIds.add(com.horse.racing.news.R.id.menu_media_download);
			hiddenIds
					.add(com.horse.racing.news.R.id.feeditem_context_menu_toggle_played);
		}

		// menu_download stays visible only for an item that has an enclosure but no tracked
		// download; a missing download manager again ends the method without a menu.
		boolean isFile = false;
		if (feedItem.getEnclosureLink() != null) {
			ExoDownLoadManger exoDownLoadManger = ExoDownLoadManger.getSingle();

			if (exoDownLoadManger == null) {
				return;
			}
			DownloadTracker downloadTracker = exoDownLoadManger.getExoDownloadTracker();
			Download download = downloadTracker.getDownload(feedItem.getMediaUrl());

			if (download != null) {
				isFile = true;
			} else {
				isFile = false;
			}
		} else {
			isFile = true;
		}
		if (isFile) {
			hiddenIds.add(com.horse.racing.news.R.id.menu_download);
		}
		// When podcast downloads are turned off in the metadata settings, all four download
		// entries are hidden whatever the download state.
		if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
			hiddenIds.add(com.horse.racing.news.R.id.menu_resume);
			hiddenIds.add(com.horse.racing.news.R.id.menu_pause);
			hiddenIds.add(com.horse.racing.news.R.id.menu_delete);
			hiddenIds.add(com.horse.racing.news.R.id.menu_media_download);
		}

		// Ids can appear more than once in hiddenIds; each is just a request to hide that entry.
		menuSheetView.inflateMenu(com.horse.racing.news.R.menu.feeditem_context_menu,
				hiddenIds);
		if (appContext.themeManager.isDarkTheme()) {
			menuSheetView.setBackgroundResource(com.horse.racing.news.R.drawable.menu_bottom_sheet_dark);
		} else {
			menuSheetView.setBackgroundResource(com.horse.racing.news.R.drawable.menu_bottom_sheet_light);
		}
		// Opening fully and skipping the collapsed state means a drag down closes the sheet at
		// once instead of stopping at half height.
		bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				BottomSheetDialog dialog = (BottomSheetDialog) d;
				FrameLayout sheet = dialog.findViewById(com.just.agentweb.R.id.design_bottom_sheet);
				BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
				behavior.setSkipCollapsed(true);
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});
		bottomSheetDialog.setContentView(menuSheetView);
		bottomSheetDialog.setCanceledOnTouchOutside(true);
		bottomSheetDialog.setCancelable(true);
		bottomSheetDialog.show();
	}

	/**
	 * The dialog gets the module and this fragment as listener, so the chosen layout arrives in
	 * onLayoutSelected; its dismiss listener does nothing.
	 */
	public final void showLayoutChooserDialog() {
		LayoutChooserDialog fragment = LayoutChooserDialog.newInstance();
		fragment.moduleId = moduleId;
		fragment.module = module;
		fragment.listener = this;
		fragment.show(getActivity().getSupportFragmentManager(), "layoutChooserFragment");
		fragment.setDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
			}
		});
	}

	/**
	 * The deleted flag is set on the UI thread before the task starts, so a second tap on the same
	 * item does not start another delete.
	 */
	public void deleteItem(int position) {
		FeedItem feedItem = getFeedItem(position);
		if (feedItem == null) {
			return;
		}
		if (!feedItem.getIsDeleted()) {
			feedItem.setIsDeleted(true);
			new DeleteItemTask(feedItem, true).execute();
		}
	}

	/**
	 * Only starts a download when none is tracked for the item's media URL; the request id is the
	 * feed item id as text, which getDownloadIdList later reads back as a number.
	 */
	public void downloadItem(int position) {
		FeedItem feedItem = getFeedItem(position);
		if (feedItem == null) {
			return;
		}
		if (ExoDownLoadManger.getSingle() == null) {
			return;
		}
		DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
		Download download = downloadTracker
				.getDownload(feedItem.getMediaUrl());
		if (download == null) {
			downloadTracker.download(getFragmentManager(),
					feedItem.getFeedItemId().toString(), feedItem.getTitle(),
					feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
			Snackbar snackbar = Snackbar.make(getActivity()
							.findViewById(com.horse.racing.news.R.id.main_coordinator_layout),
					getResources().getString(
							com.horse.racing.news.R.string.downloading)
							+ ": " + feedItem.getTitle(), 6000);
			appContext.themeManager.applySnackbarTheme(snackbar);
			snackbar.show();
			mainActivity.refreshAds();
		}
	}

	/**
	 * Collects the request id of every tracked download, parsed as a Long, for the Download view's
	 * query; with ids written by downloadItem these are feed item ids.
	 */
	public final List<Long> getDownloadIdList() {
		final ExoDownLoadManger exoDownLoadManger = ExoDownLoadManger.getSingle();
		List<Long> downloadIds = new ArrayList<Long>();
		for (Map.Entry<Uri, Download> entry : exoDownLoadManger.getExoDownloadTracker().getDownloads().entrySet()) {
			Download download = entry.getValue();
			if (download != null && download.request != null) {
				downloadIds.add(Long.valueOf(download.request.id));
			}
		}
		return downloadIds;
	}

	/**
	 * Saves the query to recent suggestions, then opens a new instance of this fragment in Search
	 * mode in the main content frame, keeping the current module id, and adds it to the back stack
	 * so back returns here.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		new SearchRecentSuggestions(getActivity(),
				getActivity().getPackageName() + ".suggestion.provider", 1)
				.saveRecentQuery(query, null);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment fragment = new FeedItemListFragment();
		Bundle args = new Bundle();
		args.putString("DisplayType", "Search");
		if (moduleId != null) {
			args.putLong("ModuleId", moduleId);
		}
		args.putString("SearchTerm", query);
		args.putBoolean("HideTabStrip", true);
		fragment.setArguments(args);
		fragment.setRetainInstance(true);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.replace(com.horse.racing.news.R.id.main_content_frame, fragment, "ContentFrameFragment");
		transaction.addToBackStack(null);
		transaction.commit();
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	/**
	 * Submitting through setQuery with true sends the suggestion on to onQueryTextSubmit.
	 */
	@Override
	public boolean onSuggestionClick(int position) {
		String suggestion = getSuggestionText(position);
		searchView.setQuery(suggestion, true);
		return true;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public void onFragmentEvent() {
		mainActivity.handleFragmentEvent();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * The spinner is forced off after one second whatever happens, then the list reloads from the
	 * database; outside Preview mode a "Feed" module is synced alone, otherwise a full sync starts
	 * only when sync status is 0 and the toast is shown either way.
	 */
	@Override
	public void onRefresh() {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		}, 1000);
		refreshAll();
		if (displayType != DisplayType.Preview) {
			if (module != null && module.getType().equals("Feed")) {
				markModuleAsRead();
			} else if (appContext.getSyncStatus() == 0) {
				Toast.makeText(appContext, com.horse.racing.news.R.string.sync_started,
						Toast.LENGTH_LONG).show();
				appContext.syncManager.syncAll(true);
			} else {
				Toast.makeText(appContext, com.horse.racing.news.R.string.sync_started,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reads the application context, resets paging and sizes columns: 150 dp on tablets and 130 dp
	 * elsewhere, converted to pixels with the display metrics.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
		mainActivity = (MainActivity) getActivity();
		pageNumber = 0;
		noMoreItems = false;
		scrollAnchorId = null;
		this.setHasOptionsMenu(true);
		appContext.settings.refresh();
		columnWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				appContext.getResources().getBoolean(
						com.horse.racing.news.R.bool.is_tablet) ? 150
						: 130, appContext.getResources().getDisplayMetrics());
		itemSpacing = ViewUtils.dpToPx(appContext, 0);
		edgeSpacing = ViewUtils.dpToPx(appContext, 2);
	}

	/**
	 * Views are looked up after the activity exists because the app bar, tabs and tab frame belong
	 * to the activity, not to this fragment's layout.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			final View view = getView();
			appBarLayout = getActivity().findViewById(
					com.horse.racing.news.R.id.appBarLayout);

			tabLayout = getActivity().findViewById(
					com.horse.racing.news.R.id.home_tab_pager_tab);
			tabFrame = getActivity().findViewById(
					com.horse.racing.news.R.id.home_tab_frame);
			emptyView = view.findViewById(com.horse.racing.news.R.id.empty);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(
						com.horse.racing.news.R.color.theme_dark_footer));
			} else {
				emptyView.setTextColor(getResources().getColor(
						com.horse.racing.news.R.color.theme_light_footer));
			}

			recyclerView = view
					.findViewById(com.horse.racing.news.R.id.feeditem_recycler);
			recyclerView.setHasFixedSize(true);
			recyclerView.setScrollViewCallbacks(this);
			recyclerView.setVerticalFadingEdgeEnabled(false);
			recyclerView.setRecycledViewPool(appContext.recycledViewPool);
			swipeRefreshLayout = view
					.findViewById(com.horse.racing.news.R.id.swipe_container);
			swipeRefreshLayout.setOnRefreshListener(this);
			swipeRefreshLayout.setColorSchemeResources(
					android.R.color.holo_red_light, android.R.color.holo_blue_light,
					android.R.color.holo_orange_light, android.R.color.holo_green_light);
			swipeRefreshLayout.setSwipeableChildren(com.horse.racing.news.R.id.feeditem_recycler,
					com.horse.racing.news.R.id.feeditem_empty_container, com.horse.racing.news.R.id.empty);
			final Bundle args = getArguments();
			// The "DisplayType" argument picks the mode: "Feed" maps to Module, "Search" also
			// reads the term and "Preview" the link, title and images; a value matching none
			// leaves displayType unchanged, and no such argument means All.
			if (args != null && args.containsKey("DisplayType")) {
				String type = args.getString("DisplayType");
				moduleId = args.getLong("ModuleId");
				if (type.equals("Module")) {
					displayType = DisplayType.Module;
				} else if (type.equals("Search")) {
					displayType = DisplayType.Search;
					searchTerm = args.getString("SearchTerm");
				} else if (type.equals("FeedQuery")) {
					displayType = DisplayType.FeedQuery;
				} else if (type.equals("Feed")) {
					displayType = DisplayType.Module;
				} else if (type.equals("FeedGroup")) {
					displayType = DisplayType.FeedGroup;
				} else if (type.equals("Preview")) {
					displayType = DisplayType.Preview;
					previewLink = args.getString("PreviewLink");
					previewTitle = args.getString("PreviewTitle");
					previewImages = args.getStringArrayList("PreviewImages");
				} else if (type.equals("Download")) {
					displayType = DisplayType.Download;
				} else if (type.equals("Media")) {
					displayType = DisplayType.Media;
				}
			} else {
				displayType = DisplayType.All;
			}

			if (args != null && args.containsKey("HideTabStrip")) {
				hideTabStrip = args.getBoolean("HideTabStrip");
			} else {
				hideTabStrip = true;
			}

			// The tab strip is hidden unless the arguments explicitly pass false for
			// "HideTabStrip".
			if (hideTabStrip) {
				mainActivity.setTabStripVisibility(View.GONE);
			}

			// Inside a TabHostFragment the parent owns the toolbar, so it is reset only when
			// standing alone.
			if (!(getParentFragment() instanceof TabHostFragment)) {
				mainActivity.resetToolbar();
			}

			if (savedInstanceState != null
					&& savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
				pauseOnScroll = savedInstanceState.getBoolean(
						STATE_PAUSE_ON_SCROLL, false);
			}
			if (savedInstanceState != null
					&& savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
				pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
			}

			appContext.analytics.trackScreen("FeedArticleList");

			orientation = getActivity().getResources().getConfiguration().orientation;

			// With no adapter the first load starts; when the adapter survived while the view was
			// recreated, the layout is rebuilt around it and no data is reloaded.
			if (adapter == null) {
				refreshAll();
			} else {
				configureLayout(false, null, false, false);
				// Here the list counts as empty only with no rows at all, whereas RefreshTask
				// treats a single row (the header) as empty.
				if (adapter.getItemCount() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}
			}

			paused = false;
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Reapplies the locale, remembers the first fully visible item as a scroll anchor, and on a
	 * real orientation change drops the layout manager so configureLayout rebuilds it with the new
	 * column count.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			LocaleHelper.apply(getActivity());
			if (recyclerView.getLayoutManager() != null && adapter != null) {
				FeedItem feedItem = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager())
						.findFirstCompletelyVisibleItemPosition());
				if (feedItem != null) {
					scrollAnchorId = feedItem.getFeedItemId();
				}
			}
			int newOrientation = newConfig.orientation;
			if (newOrientation != orientation) {
				orientation = newOrientation;
				if (recyclerView != null && recyclerView.getLayoutManager() != null) {
					savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
				}
				recyclerView.setLayoutManager(null);
				// Column counts change with width, so the ad slots are removed and spaced again;
				// removing nulls also removes the header, which is why a null is put back at index
				// 0.
				if (adapter != null && adapter.getItems() != null && !appContext.adsDisabled) {
					insertPlaceholders(adapter.getItems(), true, false);
					adapter.getItems().add(0, null);
				}
			}
			configureLayout(false, null, false, false);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	// Span size lookup where header rows (the header, ad slots and view type 0) take the full width
	private GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final int spanSize) {
		return new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Before an adapter exists every position takes one span.
				if (adapter == null) {
					return 1;
				}
				int viewType = adapter.getItemViewType(position);
				switch (viewType) {
				case FeedItemAdapter.TYPE_HEADER:
				case FeedItemAdapter.TYPE_AD:
				case 0:
					return spanSize;

				default:
					return 1;
				}
			}
		};
	}

	/**
	 * Rebuilds the list around the module's layout name: picks item layouts and a column count,
	 * creates the adapter only when isNew, and replaces the layout manager only when none is set
	 * or forceUpdate is true.
	 */
	public final void configureLayout(boolean isNew, List<FeedItem> feedItems, boolean scrollToSaved, boolean forceUpdate) {

		Display mdisp = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		mdisp.getMetrics(outMetrics);
		float density = getResources().getDisplayMetrics().density;
		// Width in dp decides the span count: with itemSpacing in the threshold, widths of 660 dp
		// and more (itemSpacing*2 + 660) give 2 spans, narrower ones 1. For example 1080 px at
		// density 2.625 is about 411 dp, so 1 span; 1920 px at density 2.0 is 960 dp, so 2.
		float dpWidth = outMetrics.widthPixels / density;
		int mSpanCount = 1;
		FragmentActivity mActivity = getActivity();
		if (mActivity != null) {
			mSpanCount = dpWidth >= itemSpacing * 2 + 640 + 20 ? 2
					: 1;
			if (dpWidth >= itemSpacing * 2 + 960 + 20) {
				mSpanCount = 2;
			}
		}

		if (this.module != null) {

			// An empty layout name is replaced by the default layout setting and written into the
			// module, so later checks and insertPlaceholders see the same value.
			if (TextUtils.isEmpty(this.module.getLayout())) {
				this.module.setLayout(this.appContext.settings.getDefaultLayout());
			}

			if (this.module.getLayout().equals("GRID")
					|| this.module.getLayout().equals("GRID_COMPACT")
					|| this.module.getLayout().equals("TILE")) {
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(
							com.horse.racing.news.R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(
							com.horse.racing.news.R.color.main_background_light);
				}
				// Grids use three columns per span and tiles two: a 960 dp screen (2 spans) gives
				// 6 grid columns or 4 tile columns.
				int mColumn = 3 * mSpanCount;
				int mItemResId;
				if (this.module.getLayout().equals("GRID_COMPACT")) {
					mItemResId = com.horse.racing.news.R.layout.feeditem_grid_item_classic_simple_compact;
				} else if (this.module.getLayout().equals("TILE")) {
					mColumn = 2 * mSpanCount;
					mItemResId = com.horse.racing.news.R.layout.feeditem_tile_item_classic_simple;
				} else {
					mItemResId = com.horse.racing.news.R.layout.feeditem_grid_item_classic_simple;
				}
				// With isNew false the existing adapter is kept, so this call only swaps the
				// layout manager or changes the background.
				if (isNew) {
					adapter = new FeedItemAdapter(
							appContext, feedItems, module, feedsById, modulesById,
							mItemResId, -1, ViewUtils.dpToPx(appContext, 6),
							true, false, module.getLayout(), mainActivity.getAdHelper(), mColumn + 1);
					adapter.setHasStableIds(false);
				}

				// The saved state is restored before the manager is attached so the scroll
				// position carries over, then cleared so it is used only once.
				if (recyclerView.getLayoutManager() == null || forceUpdate) {
					GridLayoutManager layoutManager = new GridLayoutManager(
							appContext, mColumn);
					layoutManager.setSpanSizeLookup(createSpanSizeLookup(mColumn));

					if (savedListState != null) {
						layoutManager.onRestoreInstanceState(savedListState);
						savedListState = null;
					}

					recyclerView.setLayoutManager(layoutManager);
					// The scroll listener is created after setLayoutManager because it reads and
					// casts the current layout manager.
					setupScrollListener();
					clearItemDecorations();
					getHeaderOffset();
					setupItemClickListeners();
					if (scrollToSaved) {
						// Grids back the anchor up by a full row of columns so the anchored item
						// is not flush with the top.
						scrollToSavedItem(mColumn);
					}
				}
				return;
			}
			// LIST_RICH uses the extended rich row; both list layouts share the three-thumbnail
			// layout as the second layout.
			if (this.module.getLayout().equals("LIST")
					|| this.module.getLayout().equals("LIST_RICH")) {
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(
							com.horse.racing.news.R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(
							com.horse.racing.news.R.color.card_background_light);
				}
				if (isNew) {
					adapter = new FeedItemAdapter(
							appContext,
							feedItems,
							this.module,
							feedsById,
							modulesById,
							this.module.getLayout().equals("LIST_RICH") ? com.horse.racing.news.R.layout.feeditem_list_item_classic_rich_ex
									: com.horse.racing.news.R.layout.feeditem_list_item_classic_rich,
							com.horse.racing.news.R.layout.feeditem_list_item_classic_rich_3thumb,
							ViewUtils.dpToPx(appContext, 4), false, true,
							this.module.getLayout(), mainActivity.getAdHelper(),
							mSpanCount + 1);
					adapter.setHasStableIds(false);
				}
				if (recyclerView.getLayoutManager() == null || forceUpdate) {
					GridLayoutManager layoutManager = new GridLayoutManager(
							appContext, mSpanCount);
					layoutManager.setSpanSizeLookup(createSpanSizeLookup(mSpanCount));

					if (savedListState != null) {
						layoutManager.onRestoreInstanceState(savedListState);
						savedListState = null;
					}

					recyclerView.setLayoutManager(layoutManager);
					setupScrollListener();
					clearItemDecorations();
					getHeaderOffset();
					setupItemClickListeners();
					if (scrollToSaved) {
						scrollToSavedItem(0);
					}
				}
				return;
			}
			if (this.module.getLayout().equals("CARD_MAGAZINE")
					|| this.module.getLayout().equals("CARD_MAGAZINE_X2")
					|| this.module.getLayout().equals("CARD_MAGAZINE_X3")
					|| this.module.getLayout().equals("CARD_MAGAZINE_FLAT")
					|| this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
					|| this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(
							com.horse.racing.news.R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(
							com.horse.racing.news.R.color.main_background_light);
				}
				// Magazine layouts start from the span count and multiply it: X2 doubles and X3
				// triples, so CARD_MAGAZINE_X3 on a 2-span screen gives 6 columns; plain and FLAT
				// keep one column per span.
				int mColumn = mSpanCount;
				int mItemResId = 0;
				int mHeaderResId = 0;
				if (this.module.getLayout().contains("FLAT")) {
					if (this.module.getLayout()
							.equals("CARD_MAGAZINE_FLAT_X2")) {
						mItemResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_flat_light;
						mHeaderResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_flat_light;
						mColumn *= 2;
					} else if (this.module.getLayout().equals(
							"CARD_MAGAZINE_FLAT_X3")) {
						mItemResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
						mHeaderResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
						mColumn *= 3;
					} else {
						mItemResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_flat_light;
						mHeaderResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_flat_light;
					}
				} else {
					if (this.module.getLayout()
							.equals("CARD_MAGAZINE_X2")) {
						mItemResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_light;
						mHeaderResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_light;
						mColumn *= 2;
					} else if (this.module.getLayout().equals(
							"CARD_MAGAZINE_X3")) {
						mItemResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_x3_light;
						mHeaderResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_x3_light;
						mColumn *= 3;
					} else {
						mItemResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_light;
						mHeaderResId = com.horse.racing.news.R.layout.feeditem_list_item_classic_mg_card_light;
					}
				}

				if (isNew) {
					adapter = new FeedItemAdapter(
							appContext, feedItems, module, feedsById, modulesById,
							mItemResId, mHeaderResId, ViewUtils.dpToPx(appContext, 4),
							false, false, module.getLayout(),
							mainActivity.getAdHelper(), mColumn + 1);
					adapter.setHasStableIds(false);
				}
				if (recyclerView.getLayoutManager() == null || forceUpdate) {
					GridLayoutManager layoutManager = new GridLayoutManager(
							appContext, mColumn);
					layoutManager.setSpanSizeLookup(createSpanSizeLookup(mColumn));

					if (savedListState != null) {
						layoutManager.onRestoreInstanceState(savedListState);
						savedListState = null;
					}

					recyclerView.setLayoutManager(layoutManager);
					setupScrollListener();
					clearItemDecorations();
					getHeaderOffset();
					setupItemClickListeners();
					if (scrollToSaved) {
						scrollToSavedItem(1);
					}
				}
				return;
			}
			// CARD_FLAT uses the stroked flat card rows, one column per span.
			if (this.module.getLayout().equals("CARD_FLAT")) {
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(
							com.horse.racing.news.R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(
							com.horse.racing.news.R.color.main_background_light);
				}
				if (isNew) {
					adapter = new FeedItemAdapter(
							appContext,
							feedItems,
							this.module,
							feedsById,
							modulesById,
							com.horse.racing.news.R.layout.feeditem_list_item_classic_nice_flat_stroke,
							com.horse.racing.news.R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
							ViewUtils.dpToPx(appContext, 4), false, false,
							this.module.getLayout(), mainActivity.getAdHelper(),
							mSpanCount + 1);
					adapter.setHasStableIds(false);
				}
				if (recyclerView.getLayoutManager() == null || forceUpdate) {
					GridLayoutManager layoutManager = new GridLayoutManager(
							appContext, mSpanCount);
					layoutManager.setSpanSizeLookup(createSpanSizeLookup(mSpanCount));

					if (savedListState != null) {
						layoutManager.onRestoreInstanceState(savedListState);
						savedListState = null;
					}

					recyclerView.setLayoutManager(layoutManager);
					setupScrollListener();
					clearItemDecorations();
					getHeaderOffset();
					setupItemClickListeners();
					if (scrollToSaved) {
						scrollToSavedItem(1);
					}
				}
				return;
			}
		}

		// Reached with no module or with a layout name none of the branches above handle; the
		// adapter then uses the plain "nice" rows and the name "LIST" when there is no module.
		if (appContext.themeManager.isDarkTheme()) {
			getView().setBackgroundResource(
					com.horse.racing.news.R.color.main_background_dark);
		} else {
			getView().setBackgroundResource(
					com.horse.racing.news.R.color.main_background_light);
		}
		if (isNew) {
			adapter = new FeedItemAdapter(
					appContext, feedItems, module, feedsById, modulesById,
					com.horse.racing.news.R.layout.feeditem_list_item_classic_nice,
					com.horse.racing.news.R.layout.feeditem_list_item_classic_nice_3thumb,
					ViewUtils.dpToPx(appContext, 4), false, true,
					module != null ? module.getLayout() : "LIST",
					mainActivity.getAdHelper(), mSpanCount + 1);
			adapter.setHasStableIds(false);
		}
		if (recyclerView.getLayoutManager() == null || forceUpdate) {
			GridLayoutManager layoutManager = new GridLayoutManager(appContext,
					mSpanCount);
			layoutManager.setSpanSizeLookup(createSpanSizeLookup(mSpanCount));

			if (savedListState != null) {
				layoutManager.onRestoreInstanceState(savedListState);
				savedListState = null;
			}

			recyclerView.setLayoutManager(layoutManager);
			setupScrollListener();
			clearItemDecorations();
			getHeaderOffset();
			setupItemClickListeners();
			if (scrollToSaved) {
				scrollToSavedItem(1);
			}
		}
	}

	// Removes old placeholders if asked, then inserts null slots at regular intervals
	public final void insertPlaceholders(List<FeedItem> feedItems, boolean removeNulls, boolean append) {
		// Stripping nulls also removes the header at index 0, so callers passing true must add it
		// back.
		if (removeNulls) {
			Iterator<FeedItem> iterator = feedItems.iterator();
			while (iterator.hasNext()) {
				if (iterator.next() == null) {
					iterator.remove();
				}
			}
		}
		// Defaults: one column, first slot at index 1, ten items between slots; a screen of 660 dp
		// or more gives two columns with the first slot at 2.
		int interval = 10;
		Display mdisp = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		mdisp.getMetrics(outMetrics);
		float density = getResources().getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;
		FragmentActivity mActivity = getActivity();
		int columns = 1;
		int firstPosition = 1;
		if (mActivity != null) {
			if (dpWidth >= itemSpacing * 2 + 640 + 20) {
				columns = 2;
				firstPosition = 2;
			}
			if (dpWidth >= itemSpacing * 2 + 960 + 20) {
				columns = 2;
				firstPosition = 2;
			}
		}
		if (module != null) {
			if (TextUtils.isEmpty(module.getLayout())) {
				module.setLayout(appContext.settings.getDefaultLayout());
			}
			// Grids put the first slot after three rows and space slots five first-slot lengths
			// apart: one column gives first 3 and interval 15, two columns give 6 and 30. Tiles
			// use two columns per span, so one span gives first 2 and interval 10.
			if (module.getLayout().equals("GRID")
					|| module.getLayout().equals("GRID_COMPACT")
					|| module.getLayout().equals("TILE")) {
				firstPosition = columns * 3;
				interval = firstPosition * 5;
				if (module.getLayout().equals("TILE")) {
					columns *= 2;
					interval = columns * 5;
					firstPosition = columns;
				}
			} else if (module.getLayout().equals("CARD_MAGAZINE")
					|| module.getLayout().equals("CARD_MAGAZINE_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_X3")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
				// Magazine X2 and X3 variants multiply the columns and set the interval to five
				// rows; the plain and FLAT variants keep interval 10. The first slot always
				// follows the first row.
				if (module.getLayout().contains("FLAT")) {
					if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
						columns *= 2;
						interval = columns * 5;
					} else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
						columns *= 3;
						interval = columns * 5;
					}
				} else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
					columns *= 2;
					interval = columns * 5;
				} else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
					columns *= 3;
					interval = columns * 5;
				}
				firstPosition = columns;
			}
		}
		// Appending continues the spacing of the rows already in the adapter. List layout, one
		// column: a refresh of 50 items has slots at 1, 12, 23, 34, 45 plus the header, 56 rows;
		// offset = (56-1-2) % 11 = 9, so the next page gets its first slot at index 10-9 = 1,
		// again ten items after the last slot.
		if (append && !removeNulls) {
			int offset = (adapter.getItems().size() - firstPosition - 2) % (interval + 1);
			if (feedItems != null) {
				for (int i = interval - offset; i <= feedItems.size(); i += interval + 1) {
					feedItems.add(i, null);
				}
			}
		} else if (feedItems != null) {
			// Each insert shifts later items, and stepping by interval+1 leaves exactly interval
			// items between slots: 30 items in list layout get slots at 1, 12 and 23, ending at 33
			// rows. Because the check is <= size, a slot can land at the very end.
			for (int i = firstPosition; i <= feedItems.size(); i += interval + 1) {
				feedItems.add(i, null);
			}
		}
	}

	/**
	 * Reloads everything from page zero: rebuilds the module and feed tables, fetches the rows for
	 * the current mode, resets item flags, adds ad slots and the header, then hands the list to
	 * the adapter or builds a new one.
	 */
	public class RefreshTask extends
			BackgroundTask<Void, Void, Void> {

		public List<FeedItem> feedItems;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			showRefreshIndicatorNow();
			pageNumber = 0;
			noMoreItems = false;
			if (scrollListener != null) {
				scrollListener.reset();
			}
			// A list that has grown past 50 rows is reloaded in one query of the same size so
			// scrolled-in rows stay in place; for example 130 rows in the adapter makes the query
			// ask for 130. The count includes the header and slots.
			if (adapter != null && adapter.getItemCount() > 50) {
				pageSize = adapter.getItemCount();
			} else {
				pageSize = 50;
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				List<Module> modules = appContext.database.getModules();
				// The existing table is reused and entries are put over it; it is cleared only
				// when the database returns no module list.
				if (modulesById == null) {
					modulesById = new Hashtable<Long, Module>();
				}
				if (modules != null) {
					for (Module module : modules) {
						modulesById.put(module.getModuleId(), module);
					}
				} else {
					modulesById.clear();
				}
				if (moduleId != null) {
					module = modulesById.get(moduleId);
				} else {
					module = null;
				}

				List<Feed> feeds = appContext.database.getFeeds();
				appContext.feedCache.feeds = feeds;

				if (feedsById == null) {
					feedsById = new Hashtable<Long, Feed>();
				}

				// The metadata map is cleared and refilled with, for each feed, the first metadata
				// entry whose Guid equals the feed's Guid; delete permissions elsewhere read from
				// it.
				Hashtable<Long, MetadataModuleFeed> metadataModuleFeeds = appContext.feedCache.metadataFeedsById;

				if (metadataModuleFeeds == null) {
					appContext.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
				} else {
					metadataModuleFeeds.clear();
				}

				if (feeds != null) {
					for (Feed feed : feeds) {
						feedsById.put(feed.getFeedId(), feed);
						for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
							if (metadataModuleFeed.Guid
									.equals(feed.getGuid())) {
								appContext.feedCache.metadataFeedsById.put(
										feed.getFeedId(),
										metadataModuleFeed);
								break;
							}
						}
					}
				} else {
					feedsById.clear();
				}

				appContext.feedCache.feedsById = feedsById;

				// Every case asks for (pageNumber + 1) * pageSize rows from offset 0; since
				// onPreExecute set pageNumber to 0, that is exactly pageSize.
				switch (displayType) {
				case Media:
				case Module:
					feedItems = appContext.database.getFeedItemsByModule(moduleId,
							(pageNumber + 1) * pageSize, 0L);
					break;
				// The group's feed ids come from the module's JSON; a group with no ids leaves the
				// result null, which becomes an empty list below.
				case FeedGroup: {
					FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
					if (feedGroup != null && feedGroup.feedIds != null &&
							feedGroup.feedIds.size() > 0) {
						feedItems = appContext.database
								.getFeedItemsByFeedGroup(feedGroup,
										(pageNumber + 1) * pageSize, 0L);
					}
					break;
				}
				case All:
					feedItems = appContext.database.getFeedItems(
							pageSize * (pageNumber + 1), 0L);
					break;
				case Search:
					feedItems = appContext.database.searchFeedItems(searchTerm,
							(pageNumber + 1) * pageSize, 0L);
					break;
				case FeedQuery:
					feedItems = appContext.feedCache
							.getFeedItems(module, (pageNumber + 1) * pageSize, 0L);
					break;
				// The Download view selects items with an enclosure that are not deleted, together
				// with the ids of tracked downloads.
				case Download:
					feedItems = appContext.database.getFeedItemsByQuery(
							"EnclosureLink is not null AND IsDeleted = 0",
							getDownloadIdList(), (pageNumber + 1) * pageSize, 0L);
					break;
				// The preview link is parsed as RSS, then Atom, then RDF, moving on only while the
				// result is null or Failed; a success records the feed type that parsed it.
				case Preview: {
					Feed feed = new Feed();
					feed.setLink(previewLink);
					try {
						FeedParseResult parseResult = new RssFeedParser(appContext)
								.parse(feed);
						if (parseResult != null
								&& parseResult.getStatus() == FeedParseResult.Status.Success) {
							parseResult.getFeed().setFeedType(
									Feed.FeedTypeEnum.RSS);
						}
						if (parseResult == null
								|| parseResult.getStatus() == FeedParseResult.Status.Failed) {
							parseResult = new AtomFeedParser(appContext)
									.parse(feed);
							if (parseResult != null
									&& parseResult.getStatus() == FeedParseResult.Status.Success) {
								parseResult.getFeed().setFeedType(
										Feed.FeedTypeEnum.ATOM);
							}
						}
						if (parseResult == null
								|| parseResult.getStatus() == FeedParseResult.Status.Failed) {
							parseResult = new RdfFeedParser(appContext)
									.parse(feed);
							if (parseResult != null
									&& parseResult.getStatus() == FeedParseResult.Status.Success) {
								parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
							}
						}

						if (parseResult != null
								&& parseResult.getStatus() != FeedParseResult.Status.Failed
								&& parseResult.getFeed() != null
								&& parseResult.getFeed().getFeedItems() != null) {
							// NoChange ends the background step at once, before the empty-list and
							// header handling below.
							if (parseResult.getStatus() == FeedParseResult.Status.NoChange) {
								return null;
							}
							feedItems = parseResult.getFeed().getFeedItems();
							module = new Module();

							Feed previewFeed = new Feed();
							// Preview items are not stored in the database: their feed gets id -1
							// and is registered in the feed cache, and the items get ids 0, 1, 2
							// and so on in parse order.
							previewFeed.setFeedId(-1L);
							previewFeed.setLink(previewLink);
							previewFeed.setTitle(previewTitle);
							if (previewImages != null
									&& previewImages.size() > 0) {
								previewFeed.setImageLink(previewImages.get(0));
							}

							appContext.feedCache.feedsById.put(previewFeed.getFeedId(),
									previewFeed);
							long itemId = 0L;
							for (FeedItem feedItem : feedItems) {
								feedItem.setFeed(previewFeed);
								feedItem.setFeedItemId(itemId);
								appContext.syncManager.prepareFeedItem(previewFeed, feedItem);
								itemId += 1L;
							}
							appContext.syncManager.prepareFeedItems(feedItems, false);
							break;
						}
						// This is reached only when every parser failed or returned no items.
						// The code below turns the null result into an empty list with its header,
						// so the empty view shows.
						break;
					} catch (Exception ex) {
						Logger.error(ex);
						break;
					}
				}
				default:
					break;
				}
				// A null result from any branch becomes an empty list so the header can still be
				// added.
				if (feedItems == null) {
					feedItems = new ArrayList<>();
				}
				loadedItemCount = feedItems.size();
				if (feedItems != null) {
					for (int i = 0; i < feedItems.size(); i++) {
						feedItems.get(i).setFlag(FeedItem.FlagEnum.None);
					}
				}

				// Slots go in before the header so their positions count from the first real item;
				// the header then shifts every row by one.
				if (!appContext.adsDisabled) {
					insertPlaceholders(feedItems, false, false);
				}
				feedItems.add(0, null);
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// The fragment may have been detached while the query ran; touching views or
				// resources then would fail.
				if (!isAdded()) {
					return;
				}
				finishRefresh();
				if (!(getParentFragment() instanceof TabHostFragment)) {
					updateTitle();
				}

				// An attached adapter just swaps its items; otherwise configureLayout(true, ...)
				// builds an adapter around the new list.
				if (adapter != null
						&& recyclerView.getAdapter() != null) {
					adapter.setItems(feedItems);
				} else {
					configureLayout(true, feedItems, false, false);
				}

				// A single row means only the header is left, so the empty view is shown instead
				// of the list.
				if (adapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}

			refreshTask = null;
		}
	}

	/**
	 * Does nothing until onResume has found appBarSearchView; the title is the search term, else
	 * the preview title, else the module's localized name.
	 */
	public void updateTitle() {
		try {
			if (appBarSearchView != null) {
				if (!TextUtils.isEmpty(searchTerm)) {
					mainActivity.setToolbarTitle(searchTerm);
				} else if (!TextUtils.isEmpty(previewTitle)) {
					mainActivity.setToolbarTitle(previewTitle);
				} else if (module != null) {
					String title = TextHelper.localize(appContext, module.getName());
					mainActivity.setToolbarTitle(title);
				}
			}
		} catch (Exception ex) {
			// Exceptions without a message are swallowed without logging.
			if (ex.getMessage() != null) {
				Logger.error(ex);
			}
		}
	}

	/**
	 * Applies a layout picked in LayoutChooserDialog: the ad slots are spaced again for the new
	 * column count, then the adapter and layout manager are rebuilt, the latter forced.
	 */
	@Override
	public void onLayoutSelected(String toLayout) {
		module.setLayout(toLayout);
		List<FeedItem> feedItems = adapter.getItems();
		if (!appContext.adsDisabled) {
			insertPlaceholders(feedItems, true, false);
			feedItems.add(0, null);
		}
		recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);
		configureLayout(true, feedItems, false, true);

		if (adapter.getItemCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(adapter);
			}
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	public final void openFeedItem(final int position) {
		// The whole item list, paging state and position go to the host activity so the item view
		// can page through the same list.
		listener.openFeedList(adapter.getItems(), module, displayType,
				searchTerm, pageNumber, noMoreItems, position, moduleId);
	}

	/**
	 * Marks one item deleted when isDeleteFromServer is true and undeleted when false; the undo
	 * action runs this task again with false.
	 */
	public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

		public FeedItem feedItem;
		public final boolean isDeleteFromServer;

		public DeleteItemTask(FeedItem feedItem, boolean isDeleteFromServer) {
			this.feedItem = feedItem;
			this.isDeleteFromServer = isDeleteFromServer;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshIndicatorNow();
		}

		private void undoDelete(View v) {
			new DeleteItemTask(feedItem, false).execute();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
				// The database is changed only when the item's feed metadata allows deletion or
				// the feed has no metadata entry.
				if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
					appContext.database.updateFeedItemDeleted(feedItem, isDeleteFromServer);
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded()) {
				return;
			}
			// A delete removes the row right away and offers undo for six seconds; an undo instead
			// refreshes the whole list after 500 ms so the item comes back in order.
			if (isDeleteFromServer) {
				adapter.removeItem(feedItem);
				List<FeedItem> feedItems = adapter.getItems();

				if (appContext.feedCache != null && feedItems != null) {
					feedItems.remove(feedItem);
				}
				Snackbar snackbar = Snackbar
						.make(getActivity().findViewById(
								com.horse.racing.news.R.id.main_coordinator_layout),
								"1 "
										+ getResources()
												.getString(
														com.horse.racing.news.R.string.deleted),
								6000);
				appContext.themeManager.applySnackbarTheme(snackbar);
				snackbar.setAction(
						com.horse.racing.news.R.string.undo,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								undoDelete(v);
							}
						});
				snackbar.show();
				mainActivity.refreshAds();

			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshAll();
					}
				}, 500);
			}
			finishRefresh();
			mainActivity.refreshUnreadCounts();
		}
	}

	/**
	 * Deletes (isDelete true) or restores (false) many items; given no list it collects every item
	 * of the current view itself, and the undo reuses that collected list so nothing is queried
	 * again.
	 */
	public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {

		public List<FeedItem> allFeedItems;
		public int count = 0;
		public final boolean isDelete;
		public List<FeedItem> feedItems;
		public boolean onlyRead;
		public boolean hasFeedItems;

		public DeleteAllTask(List<FeedItem> feedItems, boolean isDelete,
				boolean onlyRead) {
			this.isDelete = isDelete;
			if (feedItems == null) {
				this.feedItems = new ArrayList<FeedItem>();
				this.onlyRead = onlyRead;
				this.hasFeedItems = false;
			} else {
				this.feedItems = feedItems;
				this.onlyRead = onlyRead;
				this.hasFeedItems = true;
			}
		}

		private void undoDelete(View v) {
			new DeleteAllTask(feedItems, false, onlyRead).execute();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				showRefreshIndicatorNow();
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (!hasFeedItems) {
					switch (displayType) {
					case Media:
					case Module:
						// Each mode asks for up to 50000 rows from offset 0, so the selection
						// covers the view beyond what is loaded on screen.
						allFeedItems = appContext.database.getFeedItemsByModule(moduleId, 50000L, 0L);
						break;
					case FeedGroup: {
						FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
						if (feedGroup != null && feedGroup.feedIds != null &&
								feedGroup.feedIds.size() > 0) {
							allFeedItems = appContext.database
									.getFeedItemsByFeedGroup(feedGroup,
											50000L, 0L);
						}
						break;
					}
					case All:
						allFeedItems = appContext.database.getFeedItems(50000L, 0L);
						break;
					case Search:
						allFeedItems = appContext.database.searchFeedItems(searchTerm, 50000L, 0L);
						break;
					case FeedQuery:
						allFeedItems = appContext.feedCache.getFeedItems(module, 50000L, 0L);
						break;
					case Download:
						allFeedItems = appContext.database.getFeedItemsByQuery(
								"EnclosureLink is not null AND IsDeleted = 0",
								getDownloadIdList(), 50000L, 0L);
						break;
					default:
						break;
					}
					Iterator<FeedItem> iterator = allFeedItems.iterator();
					while (iterator.hasNext()) {
						FeedItem feedItem = iterator.next();
						// Starred items are always kept, unread ones are kept when only read items
						// are to be deleted, and feeds whose metadata forbids deletion are
						// skipped.
						if ((onlyRead && !feedItem.getIsRead())
								|| feedItem.getIsStar()) {
							continue;
						}
						MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
						if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
							feedItems.add(feedItem);
						}
					}
				}

				if (feedItems != null) {
					// The returned count is shown in the snackbar, for example "12 deleted".
					count = appContext.database.updateFeedItemsDeleted(feedItems, isDelete);
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) {
					return;
				}
				// After deleting, the list reloads, unread counts update and a snackbar offers
				// undo; after a restore only the reload and counts update.
				if (isDelete) {
					refreshAll();
					finishRefresh();
					mainActivity.refreshUnreadCounts();
					Snackbar snackbar = Snackbar
							.make(getActivity().findViewById(
									com.horse.racing.news.R.id.main_coordinator_layout),
									count
											+ " "
											+ getResources()
													.getString(
															com.horse.racing.news.R.string.deleted),
									6000);
					appContext.themeManager.applySnackbarTheme(snackbar);
					snackbar.setAction(
							com.horse.racing.news.R.string.undo,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									undoDelete(v);
								}
							});
					snackbar.show();
					mainActivity.refreshAds();
				} else {
					refreshAll();
					mainActivity.refreshUnreadCounts();
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}
	}

	/**
	 * Flips the starred state of one item in memory and in the database; starring also marks it
	 * unread when that setting is on, unstarring leaves the read state alone.
	 */
	public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

		public FeedItem feedItem;
		public int position;

		public ToggleStarTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshIndicatorNow();
			try {
				// The item is looked up on the UI thread; returning here ends only onPreExecute,
				// so doInBackground checks for null again.
				feedItem = getFeedItem(position);
				if (feedItem == null) {
					return;
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (feedItem == null) {
					return null;
				}
				if (feedItem.getIsStar()) {
					feedItem.setIsStar(false);
					appContext.database.updateFeedItemStar(feedItem.getFeedItemId(), false);
				} else {
					feedItem.setIsStar(true);
					appContext.database.updateFeedItemStar(feedItem.getFeedItemId(), true);
					if (appContext.settings.isMarkUnreadOnStar()) {
						feedItem.setIsRead(false);
						appContext.database.updateFeedItemRead(feedItem, false);
					}
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded()) {
				return;
			}
			finishRefresh();
			adapter.updateItem(feedItem);
		}
	}

	/**
	 * Cycles the played state of a media item by its playback position and read flag, then saves
	 * the position.
	 */
	public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

		public FeedItem feedItem;
		public int position;

		public TogglePlayedTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshIndicatorNow();
			try {
				feedItem = getFeedItem(position);
				if (feedItem == null) {
					return;
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Played to the end: duration 300 with position 300 resets the position to 0 and
				// marks the item unread.
				if (feedItem.getEnclosureCurrentPosition() != null
						&& feedItem.getEnclosureDuration() != null
						&& feedItem.getEnclosureDuration() > 0
						&& feedItem.getEnclosureDuration().equals(
								feedItem.getEnclosureCurrentPosition())) {
					if (feedItem.getIsRead()) {
						feedItem.setIsRead(false);
						appContext.database.updateFeedItemRead(feedItem, false);
					}
					feedItem.setEnclosureCurrentPosition(0);
					appContext.database.updateEnclosureCurrentPosition(feedItem.getFeedItemId(), 0);
				} else {
					// Otherwise a known duration jumps the position to the end and marks the item
					// read: duration 300 with position 120 becomes 300 and read. Without a
					// duration, a position above 0 goes to 0 and unread, and anything else to 1
					// and read.
					if (feedItem.getEnclosureDuration() != null
							&& feedItem.getEnclosureDuration() != 0) {
						feedItem.setEnclosureCurrentPosition(feedItem
								.getEnclosureDuration());
						if (!feedItem.getIsRead()) {
							feedItem.setIsRead(true);
							appContext.database.updateFeedItemRead(feedItem, true);
						}
					} else if (feedItem.getEnclosureCurrentPosition() != null
							&& feedItem.getEnclosureCurrentPosition() > 0) {
						feedItem.setEnclosureCurrentPosition(0);
						if (feedItem.getIsRead()) {
							feedItem.setIsRead(false);
							appContext.database.updateFeedItemRead(feedItem, false);
						}
					} else {
						feedItem.setEnclosureCurrentPosition(1);
						if (!feedItem.getIsRead()) {
							feedItem.setIsRead(true);
							appContext.database.updateFeedItemRead(feedItem, true);
						}
					}
					appContext.database.updateEnclosureCurrentPosition(feedItem.getFeedItemId(),
							feedItem.getEnclosureCurrentPosition());
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded()) {
				return;
			}
			finishRefresh();
			adapter.updateItem(feedItem);
			mainActivity.refreshUnreadCounts();
		}
	}

	/**
	 * Positions are adapter positions, so the header and ad slots give null here.
	 */
	public final FeedItem getFeedItem(int position) {
		return adapter.getItem(position);
	}

	public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {

		public Module targetModule;
		public final int position;

		public GotoChannelTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				showRefreshIndicatorNow();
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// The item is read from the adapter on the background thread; the target module is
				// loaded by the feed's module id from the database.
				FeedItem feedItem = adapter.getItem(position);
				if (feedItem != null && feedItem.getFeed() != null) {
					Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
					if (feed != null) {
						targetModule = appContext.database.getModule(feed.getModuleId());
					}
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) {
					return;
				}
				if (targetModule != null) {
					// Opens the target module through the activity with both flags set to true.
					mainActivity.openModule(targetModule.getType(), targetModule.getModuleId(),
							targetModule.getGuid(), true, true);
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}
	}

	/**
	 * Flips the read flag of one item in memory and in the database, then redraws it and updates
	 * unread counts.
	 */
	public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

		public FeedItem feedItem;
		public int position;

		public ToggleReadTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshIndicatorNow();
			try {
				feedItem = getFeedItem(position);
				if (feedItem == null) {
					return;
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (feedItem.getIsRead()) {
					feedItem.setIsRead(false);
					appContext.database.updateFeedItemRead(feedItem, false);
				} else {
					feedItem.setIsRead(true);
					appContext.database.updateFeedItemRead(feedItem, true);
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded()) {
				return;
			}
			finishRefresh();
			adapter.updateItem(feedItem);
			mainActivity.refreshUnreadCounts();
		}
	}

	public class MarkAllReadTask extends
			BackgroundTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshIndicatorNow();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// "Feed", "Media" and "FeedGroup" modules are marked read as a whole module in the
				// database.
				if (module != null && (module.getType().equals("Feed")
						|| module.getType().equals("Media")
						|| module.getType().equals("FeedGroup"))) {
					appContext.database.markModuleRead(moduleId);
				} else if (module != null && module.getType().equals("FeedQuery")) {
					// For "FeedQuery" modules the saved SQL query of the metadata module with the
					// same Guid is run to mark items read; the first match ends the task.
					for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
						for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
							if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
								appContext.database.markReadBySql(metadataModuleFeedSql.Query);
								return null;
							}
						}
					}
				} else {
					// Any other module type, and the all-items list, marks only the items currently
					// loaded in the adapter.
					List<FeedItem> feedItems = adapter.getItems();
					appContext.database.markFeedItemsRead(feedItems);
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded()) {
				return;
			}
			refreshAll();
			finishRefresh();
			mainActivity.refreshUnreadCounts();
		}
	}

	// Reloads the state of the listed items from the database and applies any changes
	public class ReloadTask extends BackgroundTask<Void, Void, Void> {

		public List<FeedItem> feedItems;
		public Hashtable<Long, FeedItem> feedItemsById;
		public boolean hasChanges;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			showRefreshIndicatorNow();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// The database returns fresh copies of the items shown; each one with an id of 0
				// or more is matched by id, and only rows whose compare reports a difference are
				// changed in place.
				feedItems = appContext.database.reloadFeedItems(adapter.getItems());
				feedItemsById = new Hashtable<>();
				for (FeedItem feedItem : feedItems) {
					feedItemsById.put(feedItem.getFeedItemId(), feedItem);
				}
				for (int i = 0; i < adapter.getItemCount(); i++) {
					FeedItem feedItem = adapter.getItem(i);
					if (feedItem != null && feedItem.getFeedItemId() != null && feedItem.getFeedItemId() >= 0L) {
						FeedItem updatedItem = feedItemsById.get(feedItem.getFeedItemId());
						if (updatedItem != null && !updatedItem.compare(feedItem, appContext)) {
							feedItem.applyChange(updatedItem);
							hasChanges = true;
						}
					}
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) {
					return;
				}
				finishRefresh();
				if (!(getParentFragment() instanceof TabHostFragment)) {
					updateTitle();
				}
				// A full redraw happens only when at least one row changed.
				if (adapter != null && recyclerView.getAdapter() != null && hasChanges) {
					adapter.notifyDataSetChanged();
				}
				if (adapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}
				// isNew and forceUpdate are false, so this only builds a layout manager if none is
				// set.
				configureLayout(false, null, false, false);
			} catch (Exception ex) {
				Logger.error(ex);
			}

			reloadTask = null;
		}
	}

	/**
	 * Appends the next page of 50 rows after the pageSize rows the last refresh covered.
	 */
	public class LoadMoreTask extends BackgroundTask<Void,
			Void, Void> {

		public List<FeedItem> feedItems;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// The page number goes up even when no query runs because noMoreItems is set.
				++pageNumber;
				if (adapter != null && !noMoreItems) {
					switch (displayType) {
					case Media:
					case Module:
						// Offsets run pageSize, pageSize+50, pageSize+100 and so on: with pageSize
						// 50 the first extra page starts at 50, with pageSize 130 at 130.
						feedItems = appContext.database.getFeedItemsByModule(moduleId,
								50L,
								pageSize + (pageNumber - 1) * 50L);
						break;
					case FeedGroup: {
						FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
						if (feedGroup != null && feedGroup.feedIds != null &&
								feedGroup.feedIds.size() > 0) {
							feedItems = appContext.database
									.getFeedItemsByFeedGroup(feedGroup,
											50L,
											pageSize + (pageNumber - 1) * 50L);
						}
						break;
					}
					case All:
						feedItems = appContext.database.getFeedItems(50L,
								pageSize + (pageNumber - 1) * 50L);
						break;
					case Search:
						feedItems = appContext.database.searchFeedItems(searchTerm,
								50L,
								pageSize + (pageNumber - 1) * 50L);
						break;
					case FeedQuery:
						feedItems = appContext.feedCache
								.getFeedItems(module,
										50L,
										pageSize + (pageNumber - 1) * 50L);
						break;
					case Download:
						feedItems = appContext.database.getFeedItemsByQuery(
								"EnclosureLink is not null AND IsDeleted = 0",
								getDownloadIdList(), 50L, pageSize + (pageNumber - 1) * 50L);
						break;

					default:
						break;
					}
				}
				if (!appContext.adsDisabled) {
					// The slots continue the adapter's existing spacing (see insertPlaceholders
					// with append), and no header is added to an appended page.
					insertPlaceholders(feedItems, false, true);
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) {
					return;
				}
				if (feedItems != null && feedItems.size() != 0) {
					adapter.addItems(feedItems);
					loadedItemCount = adapter.getItemCount();
					// A page shorter than 50, counted after slots are added, marks the end of the
					// list, and so does an empty or null page.
					if (feedItems.size() < 50L) {
						noMoreItems = true;
					}
				} else {
					noMoreItems = true;
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}
	}

	public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

		public UnsubscribeTask() {
		}

		/**
		 * Marks the module unsubscribed and runs the database cleanup, then leaves this screen by
		 * popping the back stack.
		 */
		@Override
		public Void doInBackground(Void... params) {
			appContext.database.setModuleSubscribed(moduleId, false);
			appContext.database.cleanUp();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded()) {
				return;
			}
			getActivity().getSupportFragmentManager().popBackStack();
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * The pixel value returned feeds the swipe spinner offsets in onResume; calls in
	 * configureLayout discard it.
	 */
	public int getHeaderOffset() {
		int result = 0;

		// Offsets are 48 dp in landscape and 56 dp in portrait, plus 46 dp when the list sits in a
		// parent fragment (94 and 102).
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (this.getParentFragment() != null) {
				result = ViewUtils.dpToPx(appContext, 94);
			} else {
				result = ViewUtils.dpToPx(appContext, 48);
			}
		} else {
			if (this.getParentFragment() != null) {
				result = ViewUtils.dpToPx(appContext, 102);
			} else {
				result = ViewUtils.dpToPx(appContext, 56);
			}
		}

		return result;
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll,
			boolean dragging) {
	}

	/**
	 * Scrolling up hides the toolbar and the media player, scrolling down brings both back; each
	 * is changed only when its state differs.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (mainActivity.isToolbarShown()) {
				mainActivity.hideToolbar(null);
				appContext.mediaManager.hidePlayer();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!mainActivity.isToolbarShown()) {
				mainActivity.showToolbar(null);
				appContext.mediaManager.showPlayer();
			}
		}
	}

	/**
	 * The search item is made visible only with search style 1; its icon is white or grey
	 * depending on which contrasts with the action bar color.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(com.horse.racing.news.R.menu.feeditem_option_menu, menu);
		try {
			searchMenuItem = menu.findItem(com.horse.racing.news.R.id.menu_search);
			if (appContext.uiSettings.getSearchStyle() == 1) {
				searchMenuItem.setVisible(true);
			}
			searchView = (SearchView) searchMenuItem.getActionView();
			setupSearchView();
			int color = ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);
			if (color == Color.WHITE) {
				searchMenuItem.setIcon(com.horse.racing.news.R.drawable.magnify);
				MenuTintHelper.tintIcon(appContext, searchMenuItem,
						com.just.agentweb.R.color.white);
			} else {
				searchMenuItem.setIcon(com.horse.racing.news.R.drawable.magnify);
				MenuTintHelper.tintIcon(appContext, searchMenuItem,
						com.horse.racing.news.R.color.grey600);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Preview mode hides every list action except layout; otherwise the show-read and hide-read
	 * items swap by the current setting, metadata settings can hide read toggling, deletion and
	 * layout switching, and unsubscribe is always hidden.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem showReadOnlyMenuItem = menu.findItem(com.horse.racing.news.R.id.menu_show_read);
		MenuItem hideReadOnlyMenuItem = menu.findItem(com.horse.racing.news.R.id.menu_hide_read);
		MenuItem unsubscribeMenuItem = menu.findItem(com.horse.racing.news.R.id.menu_unsubscribe);
		MenuItem searchFeedMenuItem = menu.findItem(com.horse.racing.news.R.id.menu_search);
		MenuItem markAllReadMenuItem = menu.findItem(com.horse.racing.news.R.id.menu_mark_all_read);
		MenuItem deleteAllMenuItem = menu.findItem(com.horse.racing.news.R.id.menu_delete_all);
		MenuItem deleteAllReadMenuItem = menu.findItem(com.horse.racing.news.R.id.menu_deleteallread);
		MenuItem sortByMenuItem = menu.findItem(com.horse.racing.news.R.id.menu_sortby);
		MenuItem layoutMenuItem = menu.findItem(com.horse.racing.news.R.id.menu_layout);

		if (displayType == DisplayType.Preview) {
			showReadOnlyMenuItem.setVisible(false);
			hideReadOnlyMenuItem.setVisible(false);
			searchFeedMenuItem.setVisible(false);
			markAllReadMenuItem.setVisible(false);
			deleteAllMenuItem.setVisible(false);
			deleteAllReadMenuItem.setVisible(false);
			sortByMenuItem.setVisible(false);
			unsubscribeMenuItem.setVisible(false);
		} else {
			showReadOnlyMenuItem.setEnabled(true);
			hideReadOnlyMenuItem.setEnabled(true);
			if (appContext.settings.isHideRead()) {
				showReadOnlyMenuItem.setVisible(true);
				hideReadOnlyMenuItem.setVisible(false);
			} else {
				showReadOnlyMenuItem.setVisible(false);
				hideReadOnlyMenuItem.setVisible(true);
			}
			if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
				showReadOnlyMenuItem.setVisible(false);
				hideReadOnlyMenuItem.setVisible(false);
			}

			if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
				deleteAllMenuItem.setVisible(false);
				deleteAllReadMenuItem.setVisible(false);
			}
			unsubscribeMenuItem.setVisible(false);
			layoutMenuItem.setVisible(moduleId != null);
			if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
				layoutMenuItem.setVisible(false);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case com.horse.racing.news.R.id.menu_delete_all:
			confirmDelete(false);
			break;
		case com.horse.racing.news.R.id.menu_deleteallread:
			confirmDelete(true);
			break;
		case com.horse.racing.news.R.id.menu_hide_read:
			appContext.settings.setHideRead(true);
			refreshAll();
			break;
		case com.horse.racing.news.R.id.menu_layout:
			// The layout item opens LayoutChooserDialog, and its choice comes back through
			// onLayoutSelected.
			showLayoutChooserDialog();
			break;
		case com.horse.racing.news.R.id.menu_mark_all_read:
			confirmMarkAllRead();
			break;
		case com.horse.racing.news.R.id.menu_search:
			getActivity().onSearchRequested();
			break;
		case com.horse.racing.news.R.id.menu_show_read:
			appContext.settings.setHideRead(false);
			refreshAll();
			break;
		case com.horse.racing.news.R.id.menu_sortby:
			showSortDialog();
			break;
		case com.horse.racing.news.R.id.menu_unsubscribe:
			confirmUnsubscribe();
			break;
		default:
			break;
		}

		// The selected action has already run; the item is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the platform context menu, whose menu info must be an AdapterContextMenuInfo; it
	 * offers star, read, played and delete, the same actions as the bottom sheet.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		try {
			int position = info.position;
			position = resolvePosition(position);
			if (item.getItemId() == com.horse.racing.news.R.id.feeditem_context_menu_toggle_star) {
				toggleStarItem(position);
				return true;
			} else if (item.getItemId() == com.horse.racing.news.R.id.feeditem_context_menu_toggle_read) {
				toggleReadItem(position);
				return true;
			} else if (item.getItemId() == com.horse.racing.news.R.id.feeditem_context_menu_toggle_played) {
				togglePlayedItem(position);
				return true;
			} else if (item.getItemId() == com.horse.racing.news.R.id.feeditem_context_menu_delete) {
				deleteItem(position);
				return true;
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// The header title is the item title when present, and delete is shown unless the
			// feed's metadata forbids it.
			FeedItem feedItem = getFeedItem(resolvePosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position));
			if (feedItem == null) {
				return;
			}
			if (feedItem.getTitle() != null) {
				menu.setHeaderTitle(feedItem.getTitle());
			}
			MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
			getActivity().getMenuInflater().inflate(com.horse.racing.news.R.menu.feeditem_context_menu, menu);
			MenuItem deleteMenuItem = menu.findItem(com.horse.racing.news.R.id.feeditem_context_menu_delete);
			if (metadataModuleFeed != null) {
				deleteMenuItem.setVisible(metadataModuleFeed.IsAllowDelete);
			} else {
				deleteMenuItem.setVisible(true);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Returns the position unchanged; list positions are used directly as adapter positions.
	 */
	public final int resolvePosition(int position) {
		return position;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with no parent, so the layout's root layout parameters are not applied against
		// a container.
		return inflater.inflate(com.horse.racing.news.R.layout.feeditem, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * The host activity must implement FeedItemListener; the cast fails at attach time otherwise,
	 * with a message naming the activity.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception.
			listener = (FeedItemListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FeedItemListener");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Detaching the adapter lets the RecyclerView give up its item views; the view pool is
			// shared through appContext.
			if (recyclerView != null) {
				recyclerView.setAdapter(null);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Stops adapter activity, unregisters the sync receiver, collapses search, saves the scroll
	 * state, marks the fragment paused, stops the polling loop and removes the bottom-sheet
	 * callback; onResume undoes each step.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null) {
			adapter.setActive(false);
		}

		unregisterSyncReceiver();

		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			savedListState = recyclerView.getLayoutManager()
					.onSaveInstanceState();
		}
		paused = true;
		delayHandler.removeCallbacksAndMessages(null);
		((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity()
				.findViewById(com.horse.racing.news.R.id.bottom_sheet_frame)))
				.removeBottomSheetCallback(bottomSheetCallback);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
		outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
		// The state is kept in the field as well as written to the bundle, so a reused instance
		// can restore it without a bundle.
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
			outState.putParcelable(LIST_STATE_KEY, savedListState);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the scroll state written by onSaveInstanceState; configureLayout applies it
			// the next time it builds a layout manager.
			savedListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
		}
	}

	/**
	 * Registers with the activity, reactivates the adapter, reminds the user when read items are
	 * hidden, expands the app bar, and sets up the app-bar search box.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mainActivity.setCurrentFragment(this);
		if (adapter != null) {
			adapter.setActive(true);
		}
		if (appContext.settings.isHideRead()) {
			Toast.makeText(
					appContext,
					getString(com.horse.racing.news.R.string.read_hidden_hint),
					Toast.LENGTH_LONG).show();
		}

		setMenuVisibility(true);
		appBarLayout.setExpanded(true);

		if (mainActivity.isOverlayShown()) {
			mainActivity.hideOverlay(null, false);
		}
		appBarSearchView = getActivity().findViewById(com.horse.racing.news.R.id.app_bar_search);
		// The app-bar search box is hidden inside a ModuleHostFragment and in Preview mode;
		// elsewhere it expands the search menu item when tapped and is shown only with search
		// style 2.
		if (getParentFragment() instanceof ModuleHostFragment
				|| displayType == DisplayType.Preview) {
			appBarSearchView.setVisibility(View.GONE);
		} else {
			if (appBarSearchView != null) {
				appBarSearchView
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								searchMenuItem.expandActionView();
							}
						});
				if (appContext.uiSettings.getSearchStyle() == 2) {
					appBarSearchView.setVisibility(View.VISIBLE);
				} else {
					appBarSearchView.setVisibility(View.GONE);
				}
			}
		}

		registerSyncReceiver();
		appContext.screenTracker.setCurrentScreen(ViewType.FeedArticleView);
		// This catches an orientation change that happened while paused. The list position is
		// saved before the layout manager is rebuilt for the new column count.
		if (orientation != getActivity().getResources().getConfiguration().orientation) {
			if (recyclerView != null && recyclerView.getLayoutManager() != null) {
				savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
			}
			configureLayout(false, null, false, true);
			orientation = getActivity().getResources().getConfiguration().orientation;
		}

		updateTitle();

		// After a pause the listed items are re-read instead of requeried, so the scroll position
		// and paging are kept.
		if (paused) {
			loadFeeds();
			paused = false;
		}
		((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity()
				.findViewById(com.horse.racing.news.R.id.bottom_sheet_frame)))
				.addBottomSheetCallback(bottomSheetCallback);

		// Starts the one-second poll of visible rows; onPause removes it again.
		delayHandler.postDelayed(updateRunnable, 1000);
		int swipeStart = getResources().getDimensionPixelSize(
				com.horse.racing.news.R.dimen.swipe_refresh_progress_bar_start_margin);
		int swipeEnd = getResources().getDimensionPixelSize(
				com.horse.racing.news.R.dimen.swipe_refresh_progress_bar_end_margin);

		// The spinner starts and ends below the header offset, 56 dp on a standalone portrait
		// screen, so it is not drawn under the toolbar or tabs.
		int offset = getHeaderOffset();
		swipeRefreshLayout.setProgressViewOffset(false, swipeStart + offset, offset + swipeEnd);
		if (!appContext.adsDisabled) {
			mainActivity.refreshAds();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Refreshes download and playback state of the visible items, then reschedules itself
	public final void updateVisibleItems() {
		try {
			ExoDownLoadManger exoDownLoadManger = ExoDownLoadManger.getSingle();
			DownloadTracker downloadTracker = exoDownLoadManger != null ? exoDownLoadManger.getExoDownloadTracker() : null;
			// The polling loop needs the grid manager; before configureLayout has run it returns
			// without re-posting.
			LinearLayoutManager mLinearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			if (mLinearLayoutManager == null) {
				return;
			}
			int firstItem = mLinearLayoutManager.findFirstVisibleItemPosition();
			int lastItem = mLinearLayoutManager.findLastVisibleItemPosition();

			// Only rows on screen are checked, and the header, ad slots and rows with negative ids
			// are skipped.
			for (int i = firstItem; i <= lastItem; i++) {
				FeedItem item = adapter.getItem(i);
				if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0L) {
					continue;
				}
				if (item.getEnclosureLink() != null && downloadTracker != null) {
					Download download = downloadTracker.getDownload(item.getMediaUrl());
					if (download != null) {
						// A row is redrawn only when its stored download state or percentage
						// differs from the tracker; rows without a tracked download become state
						// -1 unless they already hold -1 or -2.
						if (item.DownloadState != download.state
								|| item.PercentDownloaded != download.getPercentDownloaded()) {
							item.DownloadState = download.state;
							item.PercentDownloaded = download.getPercentDownloaded();
							adapter.notifyItemChanged(i, item);
							Logger.debug("mAdapter: " + i);
						}
					} else {
						if (item.DownloadState != -2
								&& item.DownloadState != -1) {
							item.DownloadState = -1;
							adapter.notifyItemChanged(i, item);
							Logger.debug("mAdapter: " + i);
						}
					}
				}
				// A row is redrawn when its playing flag disagrees with the globally playing item
				// id in either direction, or when it is the playing row and the play state has
				// changed.
				if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId))
						|| (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId))) {
					adapter.notifyItemChanged(i, item);
					Logger.debug("mAdapter: " + i);
				}
				if (item.isPlaying
						&& item.getFeedItemId().equals(appContext.playingFeedItemId)
						&& item.playState != appContext.playState) {
					adapter.notifyItemChanged(i, item);
					Logger.debug("mAdapter: " + i);
				}
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}

		if (getView() != null) {
			// The poll re-posts itself through delayHandler, which onPause clears, and stops once
			// the view is gone.
			delayHandler.postDelayed(updateRunnable, 1000);
		}
	}

	@Override
	public void onLowMemory() {
		appContext.clearCache();
		super.onLowMemory();
	}

	/**
	 * Taps open the item in the item view and long presses show the bottom-sheet menu.
	 */
	public final void setupItemClickListeners() {
		ItemClickSupport.addTo(recyclerView)
				.setOnItemClickListener(
						(recyclerView, position, v) -> onItemClick(recyclerView, position, v));
		ItemClickSupport.addTo(recyclerView)
				.setOnItemLongClickListener(
						(recyclerView, position, v) -> onItemLongClick(recyclerView, position, v));
	}

	/**
	 * Removes from index 0 until the count is zero, leaving the recycler with no decorations.
	 */
	public final void clearItemDecorations() {
		while (recyclerView.getItemDecorationCount() > 0) {
			recyclerView.removeItemDecorationAt(0);
		}
	}

	/**
	 * The first listener keeps the paging state; a later one replaces it so its page counting
	 * starts over on the current layout manager. A new LoadMoreTask starts only when no task is
	 * running.
	 */
	public final void setupScrollListener() {
		if (recyclerView != null
				&& recyclerView.getLayoutManager() != null) {
			if (scrollListener == null) {
				scrollListener = new EndlessScrollListener(
						(GridLayoutManager) recyclerView
								.getLayoutManager()) {
					@Override
					public void onLoadMore(int page) {
						if (loadMoreTask == null
								|| loadMoreTask.getStatus() == BackgroundTask.Status.PENDING
								|| loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
							loadMoreTask = new LoadMoreTask();
							loadMoreTask.execute();
						}
					}
				};

			} else {
				scrollListener = new EndlessScrollListener(
						(GridLayoutManager) recyclerView
								.getLayoutManager()) {
					@Override
					public void onLoadMore(int page) {
						if (loadMoreTask == null
								|| loadMoreTask.getStatus() == BackgroundTask.Status.PENDING
								|| loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
							loadMoreTask = new LoadMoreTask();
							loadMoreTask.execute();
						}
					}
				};

				// Replacing an existing listener goes on after the rows already shown: pageSize
				// becomes their count, header and slots left out, and the pages count from it.
				pageNumber = 0;
				pageSize = 0L;
				if (adapter != null && adapter.getItems() != null) {
					for (FeedItem feedItem : adapter.getItems()) {
						if (feedItem != null) {
							pageSize++;
						}
					}
				}
			}
		}
		// Clearing first keeps exactly one scroll listener attached, even when this runs again
		// after the layout manager is rebuilt.
		recyclerView.clearOnScrollListeners();
		recyclerView.addOnScrollListener(scrollListener);
	}

	/**
	 * Scrolls to the row whose id equals the anchor, backed up by spansToCorrect rows: an anchor
	 * at index 20 with 6 grid columns scrolls to 14. The anchor is cleared even when nothing
	 * matches or an error occurs.
	 */
	public final void scrollToSavedItem(int spansToCorrect) {
		try {
			if (scrollAnchorId != null && adapter != null) {
				for (int i = 0; i < adapter.getItemCount(); ++i) {
					FeedItem item = adapter.getItem(i);
					if (item != null && item.getFeedItemId().equals(scrollAnchorId)) {
						recyclerView.getLayoutManager().scrollToPosition(i - spansToCorrect);
					}
				}
			}
		} catch (Exception ex) {
			Logger.error(ex);
		} finally {
			scrollAnchorId = null;
		}
	}

	/**
	 * Sync broadcasts refresh the list only while the fragment is visible; onResume's ReloadTask
	 * covers the rest.
	 */
	@Override
	public void onSyncFinished(Intent extras) {
		try {
			if (isVisible()) {
				refreshAll();
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Implemented by the host activity and checked in onAttach; it receives the list and paging
	 * state needed to open the item at position.
	 */
	public interface FeedItemListener {
		void openFeedList(List<FeedItem> feedItemList,
						  Module module, DisplayType displayType,
						  String searchTerm,
						  int pageNumber, boolean noMoreItems,
						  int position, Long moduleId);
	}
}
