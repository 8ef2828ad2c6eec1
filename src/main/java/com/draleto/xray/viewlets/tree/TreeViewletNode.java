/*
 * Holds one row of the tree: its display data, a link to its parent, its children, its depth and
 * an expanded flag. Nodes are told apart by their idValue string, which existsInList and addChild
 * use to reject duplicates. A node is meant to show only while every ancestor is expanded, which
 * allParentNodesExpanded checks by walking up the parent links.
 */
package com.draleto.xray.viewlets.tree;

import android.graphics.Bitmap;

import com.draleto.xray.data.ViewletData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"CanBeFinal"})
public class TreeViewletNode
{
    // Null for a root node; set once at construction.
    TreeViewletNode parent;
    List<TreeViewletNode> children;
    // Zero for roots; the builder sets it to the parent's level plus one.
    int level;
    // Starts false, so at first only roots pass allParentNodesExpanded.
    boolean isExpanded;
    String idHeader;

    String idValue;
    String name;
    String parentNodeId;
    Bitmap icon;
    Object value;
    String valueType;
    Map<String, String> extraFieldHeaderLabelsAndValues;
    Map<String, String> extraFieldHeaderLabelsAndTypes;
    List<String> extraFieldHeaderLabels;
    IDelegate delegate;

    public TreeViewletNode(
            Bitmap icon,
            Object value,
            String valueType,
            String name,
            String idHeader,
            String idValue,
            String parentNodeId,
            TreeViewletNode nodeParent,
            Map<String, String> extraFieldHeaderLabelsAndValues,
            Map<String, String> extraFieldHeaderLabelsAndTypes,
            List<String> extraFieldHeaderLabels,
            IDelegate delegate)
    {
        this.icon = icon;
        this.value = value;
        this.valueType = valueType;
        this.name = name;
        this.idHeader = idHeader;
        this.idValue = idValue;
        this.parentNodeId = parentNodeId;
        this.parent = nodeParent;

        this.extraFieldHeaderLabelsAndValues = extraFieldHeaderLabelsAndValues;
        this.extraFieldHeaderLabelsAndTypes = extraFieldHeaderLabelsAndTypes;
        this.extraFieldHeaderLabels = extraFieldHeaderLabels;

        this.delegate = delegate;
        this.children = new ArrayList<>();
        this.level = 0;
        this.isExpanded = false;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void addChild(TreeViewletNode node)
    {
        if (this.children == null)
        {
            this.children = new ArrayList<>();
        }

        // Duplicates are matched by idValue, not identity, so a second node with the same ID is
        // ignored.
        if (!node.existsInList(this.children))
        {
            this.children.add(node);
        }
    }

    // Linear scan comparing this node's idValue with each entry's.
    public boolean existsInList(List<TreeViewletNode> list)
    {
        for (TreeViewletNode node : list)
        {
            if (node.idValue.equals(idValue))
            {
                return true;
            }
        }
        return false;
    }

    public void setIsExpanded(boolean isExpanded)
    {
        this.isExpanded = isExpanded;
    }

    public void toggleIsExpanded()
    {
        this.isExpanded = !this.isExpanded;
    }

    /**
     * getter method to get number of all descendant nodes
     * @return number of children, including their children recursively
     */
    public int getAllChildrenCount()
    {
        // Sums direct children plus their descendants recursively. Example: A with children B and
        // C, where B has child D, gives 2 + 1 = 3.
        int count = children.size();

        for (TreeViewletNode child : children)
        {
            count += child.getAllChildrenCount();
        }

        return count;
    }

    // True for a root; otherwise it climbs the chain and returns false at the first collapsed
    // ancestor.
    public boolean allParentNodesExpanded()
    {
        if (parent == null)
        {
            return true;
        }

        if (!parent.isExpanded)
        {
            return false;
        }

        return parent.allParentNodesExpanded();
    }

    // Callback taking the viewlet data and the ID value of a parent node.
    public interface IDelegate
    {
        public void getChildRows(ViewletData viewletData, String parentNodeIdValue);
    }
}
