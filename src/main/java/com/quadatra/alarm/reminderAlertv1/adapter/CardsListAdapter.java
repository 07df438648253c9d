/*
 * Binds greeting-card templates to a RecyclerView, reading them on every call from
 * CardTemplateCache.instance.getLoadedCards using the fragment's activity. Item count and binding
 * read the same cached list, so row positions are list indices. Each view holder also gets the
 * fragment, which it can use for actions on the card.
 */
package com.quadatra.alarm.reminderAlertv1.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.viewHolder.CardsListItemViewHolder;
import com.quadatra.alarm.reminderAlertv1.cards.CardTemplate;
import com.quadatra.alarm.reminderAlertv1.cards.CardTemplateCache;

public class CardsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    /**
     * Used for its activity when reading the cache, and passed to every view holder.
     */
    private Fragment fragment;


    public CardsListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view =layoutInflater.inflate(R.layout.cards_list_item_new,parent,false);
        return new CardsListItemViewHolder(view, fragment);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cache is queried again on each bind instead of being held here, so the rows follow
        // whatever list the cache currently returns.
        CardTemplate cardTemplate = CardTemplateCache.instance.getLoadedCards(fragment.getActivity()).get(position);
        ((CardsListItemViewHolder)holder).updateCardTemplate(cardTemplate);
    }


    @Override
    public int getItemCount() {
        // The count comes from the same cache call as onBindViewHolder; when the cache list
        // changes, notify the adapter so positions stay in range.
        return CardTemplateCache.instance.getLoadedCards(fragment.getActivity()).size();
    }
}
