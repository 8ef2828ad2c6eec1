/*
 * Shows a tree of nodes as a flat RecyclerView list with one header row of column labels above it.
 * The node list is shared with the caller, and node i sits at adapter position i + 1. Rows whose
 * ancestors are not all expanded stay in the list but are bound as GONE. Tapping a row shows its
 * drill-down query in a snackbar. The expand button flips a node's expanded flag, may ask the
 * node's delegate for more child rows, and then rebinds that node and all of its descendants.
 */
package com.draleto.xray.viewlets.tree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.utils.ImageUtils;
import com.draleto.xray.views.CustomSnackbar;

import java.util.List;
import java.util.Map;

public class TreeViewletViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Replaced with a new snackbar each time a row tap produces a non-empty drill-down query.
     */
    private CustomSnackbar snackbar;
    private ViewletData viewletData;
    /**
     * Flat list in display order that the adapter reads by index; toggle clicks change nodes in it
     * directly.
     */
    private List<TreeViewletNode> treeViewletNodes;

    /**
     * View types returned by getItemViewType; the expand button's icon and handler depend on the
     * collapsed, expanded and leaf values.
     */
    static final int TREE_NODE_HEADER = 0;
    static final int TREE_NODE_COLLAPSED = 1;
    static final int TREE_NODE_EXPANDED = 2;
    static final int TREE_NODE_LEAF = 3;

    public TreeViewletViewAdapter(Context context, CustomSnackbar snackbar, ViewletData viewletData,
                                  List<TreeViewletNode> treeViewletNodes) {
        this.context = context;
        this.snackbar = snackbar;
        this.viewletData = viewletData;
        this.treeViewletNodes = treeViewletNodes;
    }

    /**
     * Indents a row by its depth, giving the same amount of space on the start side and the end
     * side of the offset view.
     */
    private void setTreeNodeViewHolderOffset(TreeViewletNodeViewHolder holder, int position) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // One unit of spacing, from the dimension resource passed through a dip conversion for the
        // current display metrics.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, context.getResources()
                .getDimensionPixelSize(R.dimen.tree_node_element_margin), context.getResources()
                .getDisplayMetrics());
        // A node at level 2 with a unit of s pixels gets 2*s*2 + s = 5s on each side; a root node
        // at level 0 gets s.
        layoutParams.setMarginStart(treeViewletNodes.get(position).level * size * 2 + size);
        layoutParams.setMarginEnd(size + treeViewletNodes.get(position).level * size * 2);
        holder.leftOffset.setLayoutParams(layoutParams);
    }

    /**
     * Builds the row label from the node's formatted value and its name.
     */
    private void setTreeNodeViewHolderText(TreeViewletNodeViewHolder holder, int position) {
        String prefix = ViewletData.getFormattedValueString(treeViewletNodes.get(position).value, treeViewletNodes.get(position).valueType);
        // With a formatted value of "12" and a name of "cpu" the row reads "12: cpu"; with a null
        // formatted value it reads just "cpu".
        String text = (prefix != null ? prefix + ": " : "") + treeViewletNodes.get(position).name;
        holder.treeNodeText.setText(text);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only position 0 gets the header layout, as getItemViewType decides; the collapsed,
        // expanded and leaf types all share the node layout.
        if (viewType == TREE_NODE_HEADER) {
            View viewHolder = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_tree_viewlet_name_header,
                            parent, false);
            return new TreeViewletHeaderViewHolder(viewHolder);
        }
        View viewHolder = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_tree_viewlet_node,
                        parent, false);
        TreeViewletNodeViewHolder holder = new TreeViewletNodeViewHolder(viewHolder);
        // Node names are kept to one line and marked selected, which TextView needs before a
        // marquee can scroll.
        holder.treeNodeText.setMaxLines(1);
        holder.treeNodeText.setSelected(true);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header row takes its column labels from the first node, so every node is expected to
        // carry the same label list.
        if (holder instanceof TreeViewletHeaderViewHolder) {
            List<String> labels = treeViewletNodes.get(position).extraFieldHeaderLabels;
            for (String s : labels) {
                LinearLayout headerLabel = (LinearLayout) LayoutInflater
                        .from(context)
                        .inflate(R.layout.tree_viewlet_header_label, null, false);
                TextView headerLabelText = headerLabel.findViewById(R.id.tree_header_label_text);
                headerLabelText.setText(s);
                // Labels are added only while the row holds no more children than there are
                // labels, so rebinding a recycled header does not keep adding columns.
                if (holder.itemView instanceof LinearLayout && ((LinearLayout) holder.itemView).getChildCount() <= labels.size()) {
                    ((LinearLayout) holder.itemView).addView(headerLabel);
                }
            }
            if (holder.itemView instanceof LinearLayout) {
                TextView treeNodeText = holder.itemView.findViewById(R.id.tree_node_text);
                ViewGroup.LayoutParams params = null;
                if (treeNodeText != null) {
                    params = treeNodeText.getLayoutParams();
                }
                // With no extra columns the name column fills the row; otherwise it gets a fixed
                // width so the label columns line up beside it.
                if (labels.isEmpty()) {
                    if (params != null) {
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        treeNodeText.setLayoutParams(params);
                    }
                } else if (params != null && context != null) {
                    params.width = context.getResources().getDimensionPixelSize(R.dimen.tree_name_column_width);
                    treeNodeText.setLayoutParams(params);
                }
            }
        }
        // Node rows are recycled across positions, so each bind first clears the old label columns
        // and then builds new ones.
        if (holder instanceof TreeViewletNodeViewHolder) {
            if (holder.itemView instanceof LinearLayout) {
                // Keeps only the child that is also the name layout's first child; i is
                // decremented because removing a view shifts the later children down by one.
                for (int i = 0; i < ((LinearLayout) holder.itemView).getChildCount(); i++) {
                    View view = ((LinearLayout) holder.itemView).getChildAt(i);
                    if (!view.equals(((TreeViewletNodeViewHolder) holder).treeNodeLayout.getChildAt(0))) {
                        ((LinearLayout) holder.itemView).removeView(view);
                        i--;
                    }
                }
            }
            // Adapter position 0 is the header row
            int index = position - 1;
            // Values are looked up by label, so a label with no entry in the map shows null text.
            Map<String, String> map = treeViewletNodes.get(index).extraFieldHeaderLabelsAndValues;
            List<String> labels = treeViewletNodes.get(index).extraFieldHeaderLabels;
            for (String s : labels) {
                LinearLayout nodeLabel = (LinearLayout) LayoutInflater
                        .from(context)
                        .inflate(R.layout.tree_viewlet_node_label, null, false);
                String nodeLabelText = map.get(s);
                TextView nodeLabelTextView = nodeLabel.findViewById(R.id.tree_node_label_text);
                nodeLabelTextView.setText(nodeLabelText);
                nodeLabelTextView.setSelected(true);
                // A label may have an icon chosen by the field type of its column and by the value
                // shown.
                Bitmap image = ImageUtils.getImage(FieldType.getType(s), nodeLabelText);
                ImageView nodeLabelIcon = nodeLabel.findViewById(R.id.tree_node_icon);
                if (nodeLabelIcon != null) {
                    if (image != null) {
                        nodeLabelIcon.setImageBitmap(image);
                    } else {
                        // A missing icon is cleared and made INVISIBLE rather than GONE, so the
                        // text keeps its place in the column.
                        nodeLabelIcon.setImageBitmap(null);
                        nodeLabelIcon.setVisibility(View.INVISIBLE);
                    }
                }
                // Same child-count guard as the header, so the label columns cannot grow past the
                // number of labels.
                if (holder.itemView instanceof LinearLayout && ((LinearLayout) holder.itemView).getChildCount() <= labels.size()) {
                    ((LinearLayout) holder.itemView).addView(nodeLabel);
                }
            }
            // Applies the same width rule as the header, this time to the name layout, so node
            // columns line up under the header labels.
            if (holder.itemView instanceof LinearLayout) {
                LinearLayout treeNodeText = holder.itemView.findViewById(R.id.tree_name_node_layout);
                ViewGroup.LayoutParams params = null;
                if (treeNodeText != null) {
                    params = treeNodeText.getLayoutParams();
                }
                if (labels.isEmpty()) {
                    if (params != null) {
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        treeNodeText.setLayoutParams(params);
                    }
                } else if (params != null && context != null) {
                    params.width = context.getResources().getDimensionPixelSize(R.dimen.tree_name_column_width);
                    treeNodeText.setLayoutParams(params);
                }
            }
            // Collapsing a node does not remove its descendants from the list; they are rebound as
            // GONE until every ancestor is expanded again.
            if (treeViewletNodes.get(index).allParentNodesExpanded()) {
                ((TreeViewletNodeViewHolder) holder).setVisibility(View.VISIBLE);
            } else {
                ((TreeViewletNodeViewHolder) holder).setVisibility(View.GONE);
            }
            TreeViewletNodeViewHolder nodeViewHolder = (TreeViewletNodeViewHolder) holder;
            setTreeNodeViewHolderOffset(nodeViewHolder, index);
            setTreeNodeViewHolderText(nodeViewHolder, index);

            // On finger-up, shows the node's drill-down query in an indefinite snackbar; the
            // listener returns true, so it consumes every touch event that reaches the row view.
            holder.itemView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (context != null) {
                        // Casts context to Activity, so the adapter must be built with an Activity
                        // context for row taps to work.
                        ViewGroup parent = ((Activity) context).findViewById(android.R.id.content);
                        String quoted = viewletData.buildDrilldownQueryForTreeViewlet(treeViewletNodes.get(index).idHeader,
                                treeViewletNodes.get(index).idValue);
                        // An empty query shows nothing, and the previous snackbar is left as it
                        // was.
                        if (!quoted.isEmpty()) {
                            snackbar = CustomSnackbar.make(parent, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setText(quoted);
                            snackbar.show();
                        }
                    }
                }
                return true;
            });

            nodeViewHolder.treeNodeIcon.setImageBitmap(treeViewletNodes.get(index).icon);
            if (context != null) {
                // The icon and the click handler follow the view type that was computed from the
                // node when the row was created.
                switch (holder.getItemViewType()) {
                    case TREE_NODE_COLLAPSED:
                        nodeViewHolder.treeNodeExpandCollapseButton.setImageDrawable(AppCompatResources.getDrawable(context,
                                R.drawable.ic_up));
                        nodeViewHolder.treeNodeExpandCollapseButton.setEnabled(true);
                        nodeViewHolder.treeNodeExpandCollapseButton.setOnClickListener(v -> {
                            treeViewletNodes.get(index).toggleIsExpanded();
                            // Expanding asks the node's delegate for child rows of each direct
                            // child that has none yet, passing that child's id value.
                            for (TreeViewletNode node : treeViewletNodes.get(index).children) {
                                if (node.children.isEmpty()) {
                                    treeViewletNodes.get(index).delegate.getChildRows(viewletData, node.idValue);
                                }
                            }
                            // Rebinds this row and all of its descendants, so their visibility is
                            // computed again from the new expanded flags.
                            notifyItemRangeChanged(position, treeViewletNodes.get(index).getAllChildrenCount() + 1);
                        });
                        break;

                    case TREE_NODE_EXPANDED:
                        nodeViewHolder.treeNodeExpandCollapseButton.setImageDrawable(AppCompatResources.getDrawable(context,
                                R.drawable.ic_down));
                        nodeViewHolder.treeNodeExpandCollapseButton.setEnabled(true);
                        nodeViewHolder.treeNodeExpandCollapseButton.setOnClickListener(v -> {
                            treeViewletNodes.get(index).toggleIsExpanded();
                            notifyItemRangeChanged(position, treeViewletNodes.get(index).getAllChildrenCount() + 1);
                        });
                        break;

                    // Leaves and unknown types show no icon and a disabled button, so there is
                    // nothing to toggle.
                    case TREE_NODE_LEAF:
                    default:
                        nodeViewHolder.treeNodeExpandCollapseButton.setImageDrawable(null);
                        nodeViewHolder.treeNodeExpandCollapseButton.setEnabled(false);
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty node list gives no rows, not even the header; otherwise there is one row
        // per node plus the header, so 3 nodes give 4 rows.
        return (treeViewletNodes == null || treeViewletNodes.isEmpty()) ? 0 : treeViewletNodes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is the header; any other row maps to node position - 1, and a node with no
        // children is a leaf whatever its expanded flag says.
        if (position == 0) {
            return TREE_NODE_HEADER;
        }
        int index = position - 1;
        if (treeViewletNodes.get(index).children.isEmpty()) {
            return TREE_NODE_LEAF;
        }
        return treeViewletNodes.get(index).isExpanded ? TREE_NODE_EXPANDED : TREE_NODE_COLLAPSED;
    }
}
