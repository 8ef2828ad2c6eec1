/*
 * Plain holder for the tree's header row; it keeps no view references.
 */
package com.draleto.xray.viewlets.tree;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TreeViewletHeaderViewHolder extends RecyclerView.ViewHolder
{
    public TreeViewletHeaderViewHolder(View v)
    {
        super(v);
    }
}
