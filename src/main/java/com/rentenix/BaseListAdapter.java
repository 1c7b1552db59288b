/*
 * Adapter over a list of BaseViewHolder rows that binds itself to one ListView through into(),
 * which sets the click, context-menu and scroll listeners. Rows are published by swapping the
 * ListView's adapter: clear() saves the scroll position and detaches to an empty adapter, callers
 * add holders, and a refresh variant reattaches this adapter and restores the saved scroll.
 * Subclasses fill rows in update_view and react through onclick, context_menus with
 * context_menu_click, and onscroll_bottom. Holders whose layout equals view_text_tip_1 or
 * view_text_tip_2 are tip rows that only show text in view_text_view.
 */
package com.rentenix;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class BaseListAdapter extends BaseAdapter {
	/**
	 * Rowless placeholder, set while items are rebuilt so the ListView asks for no positions that
	 * have been removed.
	 */
	public static final BaseAdapter empty_adaptor = new BaseAdapter() {
		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
	};
	public ListView list = null;
	public ArrayList<BaseViewHolder> items = new ArrayList<BaseViewHolder>();
	public int scroll_item_position = 0;
	public int scroll_item_offset = 0;
	public int list_header_count = 0;
	public boolean tip_onclick = false;
	public String empty_list_tip = "";
	public String menu_title = null;
	public int view_text_tip_1 = 0;
	public int view_text_tip_2 = 0;
	public int view_text_view = 0;
	/**
	 * Set by onScroll when the last row is on screen and consumed by the next scroll-state change.
	 */
	private boolean is_scroll_bottom = false;

	public BaseListAdapter(ListView list) {
		into(list);
	}

	public void into_list() {

	}

	public void into(ListView _list) {
		// into_list runs first, and clear() still sees any previous list before it is replaced.
		// The header count is captured once here, so headers added later are not subtracted.
		into_list();
		this.clear();
		if (_list != null) {
			list_header_count = _list.getHeaderViewsCount();
			list = _list;
			list.setOnItemClickListener(new PitemClickListener() {
				@Override
				public void onclick(int position) {
					// With two headers, click position 2 maps to item 0 and positions 0 and 1 are
					// ignored.
					if (list_header_count > 0) {
						if (position < list_header_count)
							return;
						position -= list_header_count;
					}
					BaseViewHolder holder = get(position);
					// Tip rows ignore clicks unless tip_onclick is set.
					if (tip_onclick || (view_text_tip_1 != holder.layout && view_text_tip_2 != holder.layout))
						BaseListAdapter.this.onclick(holder);
				}
			});

			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu contextMenu, View view,
						ContextMenu.ContextMenuInfo menuInfo) {
					contextMenu.clear();
					AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
					// Like click positions, menu positions count header views.
					int position = acmi.position - list_header_count;
					if (position >= 0 && items.size() > position) {
						BaseViewHolder holder = get(position);
						if (holder != null) {
							if (!Str.isEmpty(menu_title)) {
								contextMenu.setHeaderTitle(menu_title);
							}

							String[] menus = context_menus(holder);
							if (menus != null && menus.length > 0) {
								for (int i = 0; i < menus.length; i++) {
									contextMenu.add(0, i, i, menus[i]);
								}
							}
						}
					}
				}
			});

			list.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView sender, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					is_scroll_bottom = false;
					// The last row is visible when first plus visible equals total, for example 10
					// + 5 == 15.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						is_scroll_bottom = true;
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// onscroll_bottom fires once per arrival at the bottom, on the next state
					// change, because the flag is reset before the call.
					if (is_scroll_bottom) {
						BaseApp.log("onScroll:", "到达List最底部");
						is_scroll_bottom = false;
						onscroll_bottom();
					}
				}
			});
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public abstract void update_view(BaseViewHolder viewHolder);

	public void recycle_view(BaseViewHolder viewHolder) {

	}

	public void create_view(BaseViewHolder viewHolder) {

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseViewHolder viewHolder = items.get(position);
		if (viewHolder.empty_view() && viewHolder.view() != null)
			create_view(viewHolder);
		// Tip row 1 shows the adapter's empty_list_tip, tip row 2 shows the holder's own
		// "tip_text", and all other rows go to update_view.
		if (view_text_tip_1 == viewHolder.layout) {
			if (!Str.isEmpty(empty_list_tip))
				viewHolder.set_text(view_text_view, empty_list_tip);
		} else if (view_text_tip_2 == viewHolder.layout) {
			if (!Str.isEmpty(viewHolder.str("tip_text")))
				viewHolder.set_text(view_text_view, viewHolder.str("tip_text"));
		} else
			update_view(viewHolder);
		return viewHolder.view();
	}

	public void clear() {
		if (list != null) {
			// Saves the first visible position and the top child's pixel offset, so that a later
			// refresh can restore the scroll.
			scroll_item_position = list.getFirstVisiblePosition();
			View v = list.getChildAt(0);
			scroll_item_offset = (v == null) ? 0 : v.getTop();
			list.setAdapter(empty_adaptor);
			for (int i = 0; i < items.size(); i++)
				recycle_view(items.get(i));
		}
		items.clear();
	}

	public void refresh1() {
		if (list != null) {
			list.setAdapter(this);
		}
	}

	public void refresh2() {
		if (list != null) {
			list.setAdapter(this);
			scroll2(scroll_item_position, scroll_item_offset);
		}
	}

	public void refresh(boolean loading) {
		if (list != null) {
			// Passing false clears the tip only while it still holds the loading text, so a custom
			// tip survives. With no rows, a default no-content text is used and a tip row is added
			// when view_text_tip_1 is set.
			if (loading) {
				empty_list_tip = "努力加载中···";
			} else if ("努力加载中···".equals(empty_list_tip)) {
				empty_list_tip = "";
			}
			if (items.size() <= 0) {
				if (Str.isEmpty(empty_list_tip))
					empty_list_tip = "没有可显示的内容";
				if (view_text_tip_1 > 0)
					add(new BaseViewHolder(view_text_tip_1));
			}
			list.setAdapter(this);
			scroll2(scroll_item_position, scroll_item_offset);
		}
	}

	public void refresh() {
		refresh(false);
	}

	public void refresh_no_tip() {
		if (list != null) {
			if (items.size() <= 0) {
				// Unlike refresh(), this adds a tip row only when a tip text is already set, and
				// it supplies no default text.
				if (!Str.isEmpty(empty_list_tip) && view_text_tip_1 > 0)
					add(new BaseViewHolder(view_text_tip_1));
			}
			list.setAdapter(this);
			scroll2(scroll_item_position, scroll_item_offset);
		}
	}

	public void refresh_pos() {
		if (list != null) {
			scroll_item_position = list.getFirstVisiblePosition();
			View v = list.getChildAt(0);
			scroll_item_offset = (v == null) ? 0 : v.getTop();
			refresh();
		}
	}

	public void add(BaseViewHolder item) {
		items.add(item);
	}

	public void remove(BaseViewHolder item) {
		items.remove(item);
	}

	public BaseViewHolder get(int pos) {
		return items.get(pos);
	}

	public void onclick(BaseViewHolder holder) {

	}

	public void onscroll_bottom() {

	}

	public String[] context_menus(BaseViewHolder holder) {
		return new String[0];
	}

	public void context_menu_click(BaseViewHolder selected, int item_id) {

	}

	public void context_menu_click(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Menu positions include header views, so the header count is subtracted here just as in
		// the click handler.
		BaseViewHolder selected = get(menuinfo.position - list_header_count);
		context_menu_click(selected, item.getItemId());
	}

	public void scroll2(int position, int offset) {
		if (list != null && items.size() > 0) {
			int p = position;
			// Clamps to the last row, so a saved position of 12 with 5 items scrolls to 4; the
			// scroll is posted to the list instead of applied at once.
			if (position >= items.size())
				p = items.size() - 1;
			list.post(new Prunnable(p, offset) {
				@Override
				public void run() {
					list.setSelectionFromTop((Integer) params[0], (Integer) params[1]);
				}
			});
		}
	}

	public void scroll2(int position) {
		scroll2(position, 0);
	}
}
