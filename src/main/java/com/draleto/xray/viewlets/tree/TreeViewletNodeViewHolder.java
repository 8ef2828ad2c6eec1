/*
 * Holds the views for one tree row, looked up by id in the item layout, and shows or hides the
 * whole row at once. setVisibility applies the requested visibility to the fixed views first. When
 * the item root is a LinearLayout, it then goes through each direct child, keeping a child's icon
 * visible only when it has an image and a non-empty label.
 */
package com.draleto.xray.viewlets.tree;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draleto.xray.R;

public class TreeViewletNodeViewHolder extends RecyclerView.ViewHolder
{
    final LinearLayout treeNodeLayout;
    final Space leftOffset;
    final ImageButton treeNodeExpandCollapseButton;
    final ImageView treeNodeIcon;
    final TextView treeNodeText;

    public TreeViewletNodeViewHolder(View v)
    {
        super(v);
        treeNodeLayout = v.findViewById(R.id.tree_node_layout);
        leftOffset = v.findViewById(R.id.left_offset);
        treeNodeExpandCollapseButton = v.findViewById(R.id.tree_node_expand_collapse_button);
        treeNodeIcon = v.findViewById(R.id.tree_node_icon);
        treeNodeText = v.findViewById(R.id.tree_node_text);
    }

    /**
     * Sets the visibility of the node views and of the item's child views.
     * @param visibility - an integer, one of View.VISIBLE, View.INVISIBLE, View.GONE
     */
    public void setVisibility(int visibility)
    {
        treeNodeLayout.setVisibility(visibility);
        treeNodeText.setVisibility(visibility);
        leftOffset.setVisibility(visibility);
        treeNodeIcon.setVisibility(visibility);
        treeNodeExpandCollapseButton.setVisibility(visibility);

        if (itemView instanceof LinearLayout)
        {
            int itemCount = ((LinearLayout) itemView).getChildCount();
            ImageView icon;
            TextView label;

            for (int i = 0; i < itemCount; i++)
            {
                View node = ((LinearLayout) itemView).getChildAt(i);
                // Each child is searched for its own label and icon, so a child may be a
                // sub-layout holding both.
                label = node.findViewById(R.id.tree_node_label_text);
                icon = node.findViewById(R.id.tree_node_icon);
                // When showing, an icon without an image or beside an empty label is left as it
                // was.
                if (   visibility == View.VISIBLE
                    && icon != null
                    && icon.getDrawable() != null
                    && label != null && label.getText().length() > 0)
                {
                    // Selecting the label lets a marquee-ellipsized TextView scroll.
                    label.setSelected(true);
                    icon.setVisibility(visibility);
                }
                else if ((visibility == View.GONE || visibility == View.INVISIBLE) && icon != null)
                {
                    // Hidden icons always get INVISIBLE, even when GONE was asked for; the child
                    // itself then takes the requested visibility.
                    icon.setVisibility(View.INVISIBLE);
                }
                node.setVisibility(visibility);
            }
        }
    }
}
