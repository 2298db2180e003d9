/*
 * Joins several expandable adapters into one list by laying their groups end to end, so flat group
 * positions run through the first adapter's groups and then the next. Each lookup walks the
 * adapters in order, subtracting each group count until the position falls inside one, and then
 * forwards the call with that local position. The constructor installs three sub-adapters and
 * registers one shared observer on each, so a change in any of them is re-announced as a change of
 * this adapter. Adding or removing a sub-adapter posts the notification to the main thread instead
 * of sending it at once.
 */
package com.mibelor.app.placeline.adapters;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.mibelor.app.common.Log;
import com.mibelor.app.datatypes.Place;
import com.mibelor.app.datatypes.Yipi;

import java.util.LinkedList;

public class PlacelineMultiAdapter extends ExtendedExpandableAdapter {

	/**
	 * Shared by every sub-adapter the constructor creates; it turns their change callbacks into
	 * this adapter's own.
	 */
	ExtendedObserver observer = new ExtendedObserver();
	private Runnable datasetChangedRunnable = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	/**
	 * Bound to the main looper, so refreshes posted by addAdapter and removeAdapter run on the UI
	 * thread after the current call returns, even when called from another thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Order in this list is the order of groups in the merged list, with index 0 first.
	 */
	LinkedList<ExtendedExpandableAdapter> adapters;
	GlobalYipisAdapter globalYipisAdapter;
	StandardYipisAdapter standardYipisAdapter;
	StandardYipisAdapter broadcastYipisAdapter;

	public PlacelineMultiAdapter() {
		adapters = new LinkedList<ExtendedExpandableAdapter>();

		globalYipisAdapter = new GlobalYipisAdapter();
		globalYipisAdapter.registerDataSetObserver(observer);
		// Indexes 0, 1 and 2 put global groups first, then broadcast, then standard; each insert
		// posts its own deferred refresh.
		addAdapter(globalYipisAdapter, 0);
		
		broadcastYipisAdapter = new StandardYipisAdapter();
		broadcastYipisAdapter.registerDataSetObserver(observer);
		addAdapter(broadcastYipisAdapter, 1);

		standardYipisAdapter = new StandardYipisAdapter();
		standardYipisAdapter.registerDataSetObserver(observer);
		addAdapter(standardYipisAdapter, 2);
	}

	private class ExtendedObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			super.onChanged();
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			notifyDataSetInvalidated();
		}
	}

	public boolean addAdapter(ExtendedExpandableAdapter adapter, int at) {
		boolean ret = false;
		// A null or already present adapter is refused and false is returned; at must lie between
		// 0 and the current size, or LinkedList.add throws.
		if (adapter != null && !adapters.contains(adapter)) {
			adapters.add(at, adapter);
			handler.post(datasetChangedRunnable);
			ret = true;
		}
		return ret;
	}

	public boolean removeAdapter(ExtendedExpandableAdapter adapter) {
		boolean ret = false;
		// Only an adapter already present is removed, and only then is a refresh posted.
		if (adapter != null && adapters.contains(adapter)) {
			ret = adapters.remove(adapter);
			handler.post(datasetChangedRunnable);
		}
		return ret;
	}

	public boolean contains(ExtendedExpandableAdapter adapter) {
		return adapter != null && adapters.contains(adapter);
	}

	@Override
	public int getGroupCount() {
		int count = 0;
		for (ExpandableListAdapter adapter : adapters) {
			count += adapter.getGroupCount();
		}
		return count;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		// Example: with 2 global groups, 0 broadcast and 3 standard, group 3 becomes 1 after the
		// global adapter, stays 1 past the empty broadcast one, and maps to standard group 1.
		int localPosition = groupPosition;
		for (ExpandableListAdapter adapter : adapters) {
			int groupCount = adapter.getGroupCount();
			if (localPosition < groupCount) {
				count = adapter.getChildrenCount(localPosition);
				break;
			}
			localPosition -= groupCount;
		}
		// Every call logs the resolved count, and a position past all adapters logs and returns 0.
		Log.i(getClass().getSimpleName(), "Total children count for group: "
				+ String.valueOf(groupPosition) + " is "
				+ String.valueOf(count));
		return count;
	}

	@Override
	public int getChildTypeCount() {
		// Declaring one view type for groups and one for children lets a recycled view from any
		// sub-adapter be handed to another.
		return 1;
	}

	@Override
	public int getGroupTypeCount() {
		return 1;
	}

	@Override
	public Place getGroup(int groupPosition) {
		Place groupData = null;
		int localPosition = groupPosition;
		for (ExpandableListAdapter adapter : adapters) {
			int groupCount = adapter.getGroupCount();
			if (localPosition < groupCount) {
				// The cast to Place expects every sub-adapter to return Place groups, and null is
				// returned when the position lies past all adapters.
				groupData = (Place) adapter.getGroup(localPosition);
				break;
			}
			localPosition -= groupCount;
		}

		return groupData;
	}

	@Override
	public Yipi getChild(int groupPosition, int childPosition) {
		Yipi childData = null;
		int localPosition = groupPosition;

		for (ExpandableListAdapter adapter : adapters) {
			int groupCount = adapter.getGroupCount();
			if (groupCount > 0) {
				if (localPosition < groupCount) {
					childData = (Yipi) adapter.getChild(localPosition, childPosition);
					break;
				} else {
					localPosition -= groupCount;
				}
			}
		}
		return childData;
	}

	@Override
	public long getGroupId(int groupPosition) {
		int localPosition = groupPosition;
		for (ExpandableListAdapter adapter : adapters) {
			int groupCount = adapter.getGroupCount();
			if (localPosition < groupCount) {
				return adapter.getGroupId(localPosition);
			} else {
				localPosition -= groupCount;
			}
		}
		// Fallback id built from the position left over after all adapters
		long id = (1 - localPosition) << 31;
		return id;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		int localPosition = groupPosition;

		for (ExpandableListAdapter adapter : adapters) {
			int groupCount = adapter.getGroupCount();
			if (groupCount > 0) {
				if (localPosition < groupCount) {
					return adapter.getChildId(localPosition, childPosition);
				} else {
					localPosition -= groupCount;
				}
			}
		}

		// Fallback id built from the position left over after all adapters
		long id = (localPosition - childPosition) << 31;
		return id;
	}

	@Override
	public boolean hasStableIds() {
		// The merged list declares stable ids whatever each sub-adapter reports for itself.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View groupView = null;
		int localPosition = groupPosition;
		for (ExpandableListAdapter adapter : adapters) {
			int groupCount = adapter.getGroupCount();

			if (localPosition >= groupCount) {
				localPosition -= groupCount;
			} else {
				groupView = adapter.getGroupView(localPosition, isExpanded, convertView,
						parent);
				
				// Groups are always shown expanded
				if(parent != null){
					// Assumes the parent is an ExpandableListView. Expansion uses the flat
					// position, not the adapter-local localPosition.
					if(!((ExpandableListView)parent).isGroupExpanded(groupPosition))
						((ExpandableListView)parent).expandGroup(groupPosition);
				}
				
				break;

			}
		}

		return groupView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View childView = null;
		int localPosition = groupPosition;

		for (ExpandableListAdapter adapter : adapters) {
			// Empty adapters are skipped, and their zero group count would not change localPosition anyway.
			if (adapter.isEmpty())
				continue;
			int groupCount = adapter.getGroupCount();
			if (localPosition >= groupCount) {
				localPosition -= groupCount;
			} else {
				childView = adapter.getChildView(localPosition, childPosition, isLastChild,
						convertView, parent);
				break;
			}
		}

		return childView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Stays true when the position lies past all adapters.
		boolean selectable = true;
		int localPosition = groupPosition;

		for (ExpandableListAdapter adapter : adapters) {
			int groupCount = adapter.getGroupCount();

			if (groupCount > 0) {
				if (localPosition < groupCount) {
					selectable = adapter.isChildSelectable(localPosition, childPosition);
					break;
				} else {
					localPosition -= groupCount;
				}
			}
		}

		return selectable;
	}

	@Override
	public boolean removePlace(int groupPosition) {
		// Starts true, so a position past all adapters returns true; otherwise the owning
		// adapter's own result is returned.
		boolean removed = true;
		int localPosition = groupPosition;

		for (ExtendedExpandableAdapter adapter : adapters) {

			int groupCount = adapter.getGroupCount();

			if (groupCount > 0) {
				if (localPosition < groupCount) {
					removed = adapter.removePlace(localPosition);
					break;
				} else {
					localPosition -= groupCount;
				}
			}
		}

		return removed;
	}

	public int getAdaptersCount() {
		return adapters.size();
	}

	public BaseExpandableListAdapter getAdapterAt(int i) {
		BaseExpandableListAdapter adapter = null;
		// An index at or past the adapter count returns null.
		if (i < adapters.size()) {
			adapter = adapters.get(i);
		}
		return adapter;
	}
	
	
}
