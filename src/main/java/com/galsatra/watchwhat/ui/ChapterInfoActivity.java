/*
 * Shows one chapter as a list of video mirrors with actions to play, download, open externally,
 * report, view raw content or move to the next chapter. The activity turns its launch extras into
 * loader arguments that name a script call, api_chapter_info or api_chapter_info_next, with the
 * keyword as a parameter. The fragment receives the script's JSON in loadInBackgroundInsertData,
 * keeps its "chapter" object in mBaseData, and buildEntries turns that object's video_link array
 * into rows tagged with a "custom" kind. Click handling, the context menu and getView each branch
 * on that kind. mBaseData is shared state: the loader sets it, and the click, menu and
 * load-finished code reads it, some of it from worker threads.
 */
package com.galsatra.watchwhat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.adwhirl.R;
import com.androidquery.AQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lorravik.common.BaseMenuManager;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.BasePlaylist;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseListActivity;
import com.lorravik.mx2video.ui.BaseListFragment;
import com.galsatra.watchwhat.DbFavorite;
import com.galsatra.watchwhat.MyApplication;
import com.galsatra.watchwhat.WWApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Configures the shared list activity for chapter pages. The fragment class and the sort and page
 * flags are assigned before super.onCreate, so they are already set when the base activity's
 * creation code runs.
 */
public class ChapterInfoActivity extends BaseListActivity {

	private ChapterInfoActivity me;
	
	String mSerieStub=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		me=this;
		mFragmentClass=ChapterInfoListFragment.class;
		enableSort=false;
		enablePage=false;
		super.onCreate(savedInstanceState);

		// The spinner stays on until the fragment's onLoadFinished turns it off.
		setSupportProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reapplies the app theme on every resume, not only on creation.
		WWApp.f.setTheme(me,getSupportActionBar(),R.id.root);
	}


	/**
	 * Reads header, function, keyword, sort and serie_stub from the launch extras and returns a
	 * new Bundle for the list fragment. When the extras are null, the fields keep their previous
	 * values.
	 */
	@Override
	protected Bundle generateArgument(Bundle bundle)
	{
		if(bundle!=null)
		{
			mTitle=bundle.getString("header");
			mFunction=bundle.getString("function");
			// Single quotes are removed, so a keyword like it's becomes its. The script call below
			// wraps the keyword in single quotes.
			mKeyword=bundle.getString("keyword").replace("'","");
			mSort=bundle.getString("sort");
			mSerieStub=bundle.getString("serie_stub");
		}
		// A missing or empty sort falls back to "relate". Any other value only loses its single
		// quotes.
		if(mSort==null || mSort.length()==0)
		{
			mSort="relate";
		}else
		{
			mSort=mSort.replace("'","");
		}

		Bundle args=new Bundle();

		// The '#keyword#' token matches the "keyword" entry placed in the params bundle below.
		String jsfunction="api_chapter_info('#keyword#',return_id)";
		
		// Only an explicit custom value of "chapter_next" switches to the next-chapter script. Any
		// other value, or no extras at all, keeps the plain chapter lookup.
		if(bundle!=null && bundle.getString("custom")!=null && bundle.getString("custom").equals("chapter_next"))
		{
			jsfunction="api_chapter_info_next('#keyword#',return_id)";
		}
				
		args.putBoolean("enableParam",true);
		Bundle params=new Bundle();
		params.putString("keyword",mKeyword);
		args.putBundle("params",params);
		args.putBoolean("enablePage",enablePage);
		args.putString("jsRun",jsfunction);
		// The loader waits for the script's callback before it delivers results.
		args.putBoolean("jsRunWaitCallback",true);
		args.putInt("id",4);
		args.putString("type","clip");
		args.putString("page",mFunction);
		args.putString("keyword",mKeyword);
		args.putString("serie_stub",mSerieStub);
		return args;
	}


	/**
	 * List fragment for one chapter. Its rows are built from the chapter JSON kept in mBaseData.
	 */
	public static class ChapterInfoListFragment extends BaseListFragment {

		JsonObject mBaseData=null;

		/**
		 * Turns a value into a quoted, escaped JSON string literal so it can be placed inside a
		 * script call. For example, a"b becomes "a\"b" with the surrounding quotes, and null
		 * becomes "".
		 */
		private static String jsString(String value)
		{
			return new JsonPrimitive(value==null?"":value).toString();
		}

		/**
		 * Adds the Watch, Download and External player items only for mirror rows. Each mirror
		 * row's custom_data is the array of that mirror's parts.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			super.onCreateContextMenu(menu, v, menuInfo);

			AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
			final ListEntry entry=(ListEntry) getListView().getItemAtPosition(info.position);

			final SherlockFragmentActivity act=getSherlockActivity();

			{
				if(entry.getS("custom")=="link")
				{
					menu.add(1,6,0,"Watch").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
							{

								@Override
								public boolean onMenuItemClick(android.view.MenuItem item)
								{
									// The playlist path joins the series stub and the chapter
									// stub, for example show + ep-3 gives show/ep-3. These
									// handlers read mBaseData without a null check.
									WWApp.f.startVideoViewPlaylist(
											mBaseData.get("title").getAsString(),
											mBaseData.get("serie_stub").getAsString()+"/"+mBaseData.get("stub").getAsString(),
											mBaseData.get("image").getAsString(),
											entry.getA("custom_data"),
											getActivity());
									return true;
								}

							});
					menu.add(1,7,1,"Download...").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
							{

								@Override
								public boolean onMenuItemClick(android.view.MenuItem item)
								{
									// When the downloader flag is off, the store screen opens
									// instead. The store object is created lazily on first use.
									if(!WWApp.getB("downloaderEnable"))
									{

										if(WWApp.f.store==null)
										{
											WWApp.f.storeInit();
										}
										WWApp.f.store.startStore();
									}else
									{

										act.setSupportProgressBarIndeterminateVisibility(true);
										// The Handler is created inside the click listener, so it
										// binds to the UI thread's looper. That lets the worker
										// thread hide the spinner on the UI thread when it
										// finishes.
										final Handler h=new Handler();
										Thread t=new Thread(new Runnable(){

												@Override
												public void run()
												{
													BasePlaylist pl=new BasePlaylist(mBaseData.get("title").getAsString(),
															mBaseData.get("serie_stub").getAsString()+"/"+mBaseData.get("stub").getAsString(),
															mBaseData.get("image").getAsString(),
															entry.getA("custom_data"));

													// Resolving every part runs scripts, so it happens
													// on this worker thread and not in the click
													// handler.
													pl.runJsAll();
													WWApp.f.startNewDownloadPlaylist(pl,"hd",act);

													h.post(new Runnable(){

															@Override
															public void run()
															{
																act.setSupportProgressBarIndeterminateVisibility(false);
															}

														});

												}

											});
										t.start();
									}
									return true;
								}

							});

					menu.add(1,8,2,"External player...").setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener()
							{
								@Override
								public boolean onMenuItemClick(android.view.MenuItem item)
								{
									if(!WWApp.getB("downloaderEnable"))
									{

										if(WWApp.f.store==null)
										{
											WWApp.f.storeInit();
										}
										WWApp.f.store.startStore();
									}else
									{
										act.setSupportProgressBarIndeterminateVisibility(true);

										final Handler h=new Handler();
										Thread t=new Thread(new Runnable(){

												@Override
												public void run()
												{
													// Title and image are left empty because only the
													// resolved part URLs are used here.
													BasePlaylist pl=new BasePlaylist("",mBaseData.get("serie_stub").getAsString()+"/"+mBaseData.get("stub").getAsString(),"",entry.getA("custom_data"));

													pl.runJsAll();

													String link;
													BasePlaylist.BaseVideo video;

													// Open every part in the external player, last part first
													for (int i=pl.mPlaylist.size()-1;i>=0;i--)
													{
														video=pl.mPlaylist.get(i);
														link=video.mVideoUrlHD;

														// Each part is opened using its HD URL.
														VDOApp.f.startView(link,act);
													}
													h.post(new Runnable(){

															@Override
															public void run()
															{
																act.setSupportProgressBarIndeterminateVisibility(false);
															}

														});

												}
											});
										t.start();
									}
									return true;
								}

							});
				}

			}
		}

		/**
		 * Taps on link rows open the same context menu as a long press. Taps on other rows act on
		 * their kind.
		 */
		@Override
		public void onListItemClick(final ListView l,View v,int position,long id)
		{
			Log.i("LoaderCustom","Item clicked: "+id);

			ListEntry entry=(ListEntry) l.getItemAtPosition(position);

			String custom=entry.getS("custom");


			try
			{

				// Dispatches on the row kind set in buildEntries. Exceptions from
				// malformed rows are swallowed, so such a click does nothing.
				if(custom=="title")
				{
					// The title row opens the series page through the serie_stub in its stored
					// chapter data.
					WWApp.f.startSerieInfo(entry.getO("custom_data").get("serie_stub").getAsString(),getActivity());
				}else
				if(custom=="next_chapter")
				{
					WWApp.f.startChapterInfoNext(entry.getS("custom_data"),getActivity());
				}else
				if(custom=="report")
				{
					// A report row first sends the chapter and series stubs to the report script,
					// then opens an email titled with the chapter title.
					MyApplication.app.jsRun("api_report_link("+jsString(entry.getO("custom_data").get("stub").getAsString())+","+jsString(entry.getO("custom_data").get("serie_stub").getAsString())+");");
					WWApp.f.startEmail("[Report] "+entry.getO("custom_data").get("title").getAsString(),"report@mail.example",null,getActivity());
				}else
				if(custom=="raw")
				{
					WWApp.f.startRawView(entry.getS("custom_data"),getActivity());
				}else
				if(custom=="mirror")
				{
					final Activity act=getActivity();
				
					// The progress dialog is hidden from the worker thread once the fetch is done,
					// whether it succeeded or failed.
					WWApp.f.progressDialogShow(act);
						
					// Fetch more mirrors in the background and refresh the list on the UI thread
					Thread t=new Thread(new Runnable(){
	
							@Override
							public void run()
							{
								// Requests more mirrors for the same keyword the list was loaded
								// with.
								JsonObject result=BaseApplication.app.jsRun("api_chapter_info_more("+jsString(mBundle.getString("keyword"))+")",true);
								JsonArray arr=null;

								Boolean success=false;

								if(result!=null)
								{
									try
									{
										// Follows data.chapter.video_link. If any level is
										// missing, an exception leaves arr null, and the update
										// counts as failed.
										arr=result.get("data").getAsJsonObject().get("chapter").getAsJsonObject().get("video_link").getAsJsonArray();
									}catch(Exception ex){}
	
									if(arr!=null && arr.size()>0)
									{
										success=true;
									}
	
								}
	
								final JsonArray arr2=arr;
								
								
								final Boolean res=success;
									
								WWApp.f.progressDialogHide();
								
									act.runOnUiThread(new Runnable(){

										@Override
										public void run()
										{
											if(res)
											{
												// Rebuilds every row from the existing mBaseData and
												// the new link array. The title and action rows keep
												// the old chapter data.
												mAdapter.setData(buildEntries(arr2));
												MxUtil.showToast("Update successful.",act);
											}else
											{
												MxUtil.showToast("Update failed.",act);
											}
										}
									});
	
							}
						});
						
						t.start();
					
				}else
					if(custom=="link")
					{
					l.showContextMenuForChild(v);
				}
			}catch(Exception ex){}
		}

		

		/**
		 * Returns null when no chapter data is loaded yet. Otherwise rows come in this order:
		 * title, one row per mirror, then mirror, raw, next_chapter and report. For example, 3
		 * links give 7 rows. The capacity argument is only a sizing hint.
		 */
		public List<ListEntry> buildEntries(JsonArray arr)
		{
			List<ListEntry> mEntry=null;
			
			if(mBaseData!=null)
			{
				mEntry=new ArrayList<ListEntry>(arr.size());

				JsonObject o=new JsonObject();
				o.addProperty("custom","title");
				o.add("custom_data",mBaseData);
				mEntry.add(new ListEntry(o));

				for(int i=0;i<arr.size();i++)
				{
					JsonObject o2=new JsonObject();
					o2.addProperty("custom","link");
					o2.add("custom_data",arr.get(i));
					mEntry.add(new ListEntry(o2));
				}

				o=new JsonObject();
				o.addProperty("custom","mirror");
				o.add("custom_data",mBaseData);
				mEntry.add(new ListEntry(o));
				
				o=new JsonObject();
				o.addProperty("custom","raw");
				// Throws if the chapter has no string "content" field. The loader's caller then
				// gets the exception, because buildEntries catches nothing.
				o.addProperty("custom_data",mBaseData.get("content").getAsString());
				mEntry.add(new ListEntry(o));

				o=new JsonObject();
				o.addProperty("custom","next_chapter");
				o.addProperty("custom_data",mBaseData.get("stub").getAsString());
				mEntry.add(new ListEntry(o));
				
				o=new JsonObject();
				o.addProperty("custom","report");
				o.add("custom_data",mBaseData);
				mEntry.add(new ListEntry(o));

				// Refresh an existing favourite with this chapter
				if(DbFavorite.isFavorite((mBaseData.get("serie_stub").getAsString())))
				{
					// Rewriting the entry stores this chapter's stub, title and id. A favourite
					// series therefore points at the chapter opened most recently.
					DbFavorite.addFavorite(mBaseData.get("serie_stub").getAsString(),
						mBaseData.get("serie_title").getAsString(),
						mBaseData.get("stub").getAsString(),
						mBaseData.get("title").getAsString(),
						mBaseData.get("id").getAsInt(),
						mBaseData.get("image").getAsString());
				}
			
			}
		
			return mEntry;
		}
		
		/**
		 * Turns the loader's JSON into rows. A null result, or a result without
		 * chapter.video_link, gives an empty list.
		 */
		@Override
		public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry,Bundle mBundle,JsonElement je)
		{
			List<ListEntry> list;
			
			if (je == null) {
				
				list=new ArrayList<ListEntry>();
			}else
			{
				JsonArray arr=null;
				try{
					// mBaseData is assigned before video_link is read. A chapter without links
					// still sets mBaseData while the list stays empty.
					mBaseData=je.getAsJsonObject().get("chapter").getAsJsonObject();
					arr=mBaseData.get("video_link").getAsJsonArray();
				}catch(Exception ex){}

				if(arr==null)
				{
					list=new ArrayList<ListEntry>();
				}else
				{
					list=buildEntries(arr);
				}
				
			}

			return list;
		}

		/**
		 * Stops the spinner, then marks the chapter as opened in preferences under "ch-opened-"
		 * plus its stub and shows its title. If mBaseData is null, the exception is swallowed and
		 * both steps are skipped.
		 */
		@Override
		public void onLoadFinished(Loader<List<ListEntry>> mLoader,List<ListEntry> data)
		{
			super.onLoadFinished(mLoader,data);

			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

			try{
				VDOApp.prefs.edit().putBoolean("ch-opened-"+mBaseData.get("stub").getAsString(),true).commit();
				getSherlockActivity().getSupportActionBar().setTitle(mBaseData.get("title").getAsString());
			}catch(Exception ex){}
		}


		/**
		 * Builds the favourite toggle, comment, share and settings items.
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater m)
		{
			// Toggles the series in favourites and swaps the item's icon and title to the opposite
			// action. It returns false while no chapter data is loaded.
			MenuItem.OnMenuItemClickListener l=new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					if(mBaseData==null)
					{
						return false;
					}
					if(DbFavorite.isFavorite((mBaseData.get("serie_stub").getAsString())))
					{
						DbFavorite.removeFavorite(mBaseData.get("serie_stub").getAsString());
						MxUtil.showToast(VDOApp._l(R.string.remove_favourite),getActivity());
						item.setIcon(R.drawable.ic_star).setTitle(VDOApp._l(R.string.add_favourite));
					}else
					{
						DbFavorite.addFavorite(mBaseData.get("serie_stub").getAsString(),
							mBaseData.get("serie_title").getAsString(),
							mBaseData.get("stub").getAsString(),
							mBaseData.get("title").getAsString(),
							mBaseData.get("id").getAsInt(),
							mBaseData.get("image").getAsString());
						MxUtil.showToast(VDOApp._l(R.string.add_favourite),getActivity());
						item.setIcon(R.drawable.ic_star_blank).setTitle(VDOApp._l(R.string.remove_favourite));
					}
					return true;
				}
			};

			// The options menu can be created before mBundle is assigned, so the fragment
			// arguments are used as a fallback.
			if(mBundle==null)
			{
				mBundle=getArguments();
			}

			// The remove item is used when the series is already a favourite and the add item
			// otherwise, so the menu starts in the right state.
			if(mBundle.getString("serie_stub")!=null && DbFavorite.isFavorite(mBundle.getString("serie_stub")))
			{
				VDOApp.f.menu.menuCreate(getActivity(),menu,BaseMenuManager.OPTION_FAV_REMOVE,l);
			}else
			{
				VDOApp.f.menu.menuCreate(getActivity(),menu,BaseMenuManager.OPTION_FAV_ADD,l);
			}

			// Comments are keyed by "chapter/" plus the chapter stub. Nothing happens before the
			// data loads.
			VDOApp.f.menu.menuCreate(getActivity(),menu,BaseMenuManager.OPTION_COMMENT,new MenuItem.OnMenuItemClickListener()
				{

					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						if(mBaseData!=null)
						{
							WWApp.f.startComment("chapter/"+mBaseData.get("stub").getAsString(),getActivity());
						}
						return false;
					}



				});

			final Handler h=new Handler();
			VDOApp.f.menu.menuCreate(getActivity(),menu,BaseMenuManager.OPTION_SHARE,new MenuItem.OnMenuItemClickListener()
				{

					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						// Before the data loads there is nothing to share.
						if(mBaseData==null)
						{
							return false;
						}
						WWApp.f.startShare(mBaseData.get("title").getAsString(),getActivity());

						// The share action is reported to the store 15000 ms (15 seconds) after
						// the share screen opens.
						h.postDelayed(new Runnable(){

								@Override
								public void run()
								{
									WWApp.f.store.userAction("share","");
								}
							},15000);

						return false;
					}

				});

			VDOApp.f.menu.menuCreate(getActivity(),menu,BaseMenuManager.OPTION_SETTING);



		}


		/**
		 * Fills a reused row view according to the entry's kind. Action rows get a fixed 48-pixel
		 * icon and fixed text.
		 */
		@Override
		public void getView(ListEntry item,View base,int position)
		{
			AQuery aq=new AQuery(base);

			if(item.getS("custom")=="raw")
			{
				aq.id(R.id.thumbnail).width(48).height(48).image(R.drawable.img_flash);
				aq.id(R.id.title).text("Raw view");
				aq.id(R.id.description).text("Flash version");	
			}else
			if(item.getS("custom")=="next_chapter")
			{
				aq.id(R.id.thumbnail).width(48).height(48).image(R.drawable.img_next);
				aq.id(R.id.title).text("Next Episode");
				aq.id(R.id.description).text("");	
			}else
			if(item.getS("custom")=="report")
			{
				aq.id(R.id.thumbnail).width(48).height(48).image(R.drawable.img_link_broken);
				aq.id(R.id.title).text("Report");
				aq.id(R.id.description).text("Broken link report");	
			}else			
				if(item.getS("custom")=="mirror")
				{
					aq.id(R.id.thumbnail).width(48).height(48).image(R.drawable.img_video);
					aq.id(R.id.title).text("More mirror...");
					aq.id(R.id.description).text("Click to refresh and/or get new mirror");	
				}else
					if(item.getS("custom")=="title")
					{
						JsonObject data=item.getO("custom_data");

						// The title row is 150 pixels tall with a center-cropped thumbnail. The
						// remote image is loaded only when the data has an "image" field, and load
						// errors are ignored.
						aq.height(150);
						aq.id(R.id.title).margin(0,5,0,0).text(data.get("title").getAsString());
						aq.id(R.id.description).text("from "+data.get("serie_title").getAsString());

						aq.id(R.id.thumbnail).height(150).getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

						try{
							if(data.get("image")!=null)VDOApp.f.loadImageUrl(aq.id(R.id.thumbnail).getImageView(),data.get("image").getAsString());

						}catch(Exception ex){}
					}else
					if(item.getS("custom")=="link")
					{
						try {
							// A mirror row is labelled with its first part's label.
							aq.id(R.id.title).text("Mirror : " + item.getA("custom_data").get(0).getAsJsonObject().get("label").getAsString()).margin(0,5,0,0).getTextView().setTextSize(18);
						} catch (Exception ex)
						{
							// Hide mirrors without a usable label
							base.setVisibility(View.GONE);
							return;
						}
						aq.id(R.id.thumbnail).width(48).image(R.drawable.img_video);
						// The description shows the part count, for example 3 parts shows "3
						// part".
						aq.id(R.id.description).text(""+item.getA("custom_data").size()+" part");	
					}

		}

	}


}
