/*
 * Generic RecyclerView adapter base that holds its items in dataList and lets subclasses bind them
 * by position. Items can be added, removed, appended or replaced as a whole. A lazily created
 * Filter narrows the visible list by lowercase prefix matching on each item's toString, and works
 * from a snapshot of the list taken the first time it filters. Subclasses can also keep a click
 * listener typed to their own view holder.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<I, T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

	protected List<I> dataList;
	/**
	 * Changes the current list object in place, and that object may be the list a caller passed to
	 * setDataList.
	 */
	public void addToDataList(I data ) {
		dataList.add(data);
		notifyDataSetChanged();
	}
	public void removeFromDataList(I data ) {
		// The position is read before removal so notifyItemRemoved can point at the row that goes
		// away.
		int pos = dataList.indexOf(data);
		dataList.remove(data);
		notifyItemRemoved(pos);
	}
	public void addToDataList(List<I> data ) {
		appendToDataList(data);
		notifyDataSetChanged();
	}
	/**
	 * Copies everything into a new list instead of growing the old one, and sends no change
	 * notification; addToDataList(List) is the variant that notifies.
	 */
	public void appendToDataList(List<I> data ) {
		List<I> newDataList = new ArrayList<I>();
		newDataList.addAll(dataList);
		newDataList.addAll(data);
		dataList = newDataList;
	}
	public void setDataList( List<I> list ) {
		// A null list becomes an empty one, so getItemCount and getItem stay usable.
		dataList = list == null ? new ArrayList<I>() : list;
		notifyDataSetChanged();
	}

	public BaseRecyclerAdapter() {
		dataList = new ArrayList<>();
	}

	@Override
	public int getItemCount() {
		return dataList == null ? 0 : dataList.size();
	}

	public I getItem ( int pos ) {
		return dataList.get(pos);
	}

	/**
	 * Filtro dinâmico
	 */
	private AdapterFilter filter;
	public Filter getFilter() {
		if ( filter == null ) {
			filter = new AdapterFilter();
		}
		return filter;
	}

	private final Object syncLock = new Object();
	/**
	 * Copy of dataList taken on the first filter call; every later filter, including an empty
	 * prefix, starts from this copy.
	 */
	private List<I> originalValues;

	private class AdapterFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			if ( originalValues == null ) {
				synchronized (syncLock) {
					originalValues = new ArrayList<>(dataList);
				}
			}

			if (prefix == null || prefix.length() == 0) {
				ArrayList<I> list;
				synchronized (syncLock) {
					list = new ArrayList<>(originalValues);
				}
				results.values = list;
				results.count = list.size();
			} else {
				String prefixString = prefix.toString().toLowerCase();

				ArrayList<I> values;
				synchronized (syncLock) {
					values = new ArrayList<>(originalValues);
				}

				final int count = values.size();
				final ArrayList<I> newValues = new ArrayList<>();

				for (int i = 0; i < count; i++) {
					final I value = values.get(i);
					final String valueText = value.toString().toLowerCase();

					// First match against the whole, non-splitted value
					if (valueText.startsWith(prefixString)) {
						newValues.add(value);
					} else {
						// Example: prefix "sil" does not match "maria silva" as a whole but does
						// match its word "silva", so the item is kept once.
						final String[] words = valueText.split(" ");
						final int wordCount = words.length;

						// Start at index 0, in case valueText starts with
						// space(s)
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newValues.add(value);
								break;
							}
						}
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		/**
		 * Replaces dataList with the filtered copy and leaves originalValues as it is, so a
		 * shorter prefix can widen the list again.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// Retorna só os itens que batem com o filtro
			dataList = (List<I>) results.values;

			// Atualiza a lista
			notifyDataSetChanged();

		}

	}

	/*
	 * EVENTOS
	 */
	protected OnClickListener<T> onClickListener;
	public void setOnClickListener(OnClickListener<T> onClickListener) {
		this.onClickListener = onClickListener;
	}
	public interface OnClickListener<T extends RecyclerView.ViewHolder>{
		void onItemClick(View v, T viewHolder);
	}

}
