/*
 * Builds a tree display from tabular viewlet data: settings name the header columns that hold each
 * row's display name and ID, plus an optional value and icon column, and a literal "ParentID"
 * column links rows into a hierarchy. createViewlet walks the rows once and turns each row into a
 * TreeViewletNode. It inserts each node into one flat list, in display order, after its parent and
 * that parent's listed descendants, then links it into the parent's children one level deeper.
 * That flat list is a field that createViewlet never clears, so unless clearNodes runs first, rows
 * whose ID is already listed from an earlier build are skipped. The list then feeds a
 * TreeViewletViewAdapter inside an inflated horizontal scroll view, and missing or unusable data
 * yields an error TextView instead.
 */
package com.draleto.xray.viewlets.tree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.draleto.xray.R;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.data.viewlet.EnumData;
import com.draleto.xray.utils.ImageUtils;
import com.draleto.xray.viewlets.PaginatorViewlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("CanBeFinal")
public class TreeViewlet extends PaginatorViewlet
{
    /**
     * Flat list of every node in display order; parents always precede their descendants, and this
     * same list is handed to the adapter.
     */
    private List<TreeViewletNode> treeViewletNodes;
    /**
     * Handed unchanged to every node built from a row.
     */
    private TreeViewletNode.IDelegate delegate;


    /**
     * Fills the fields inherited from the paginator base; the node list starts empty.
     */
    public TreeViewlet(Context context, ViewletData viewletData, UserSettings userSettings, ImageView imageWarning, TreeViewletNode.IDelegate delegate)
    {
        this.context = context;
        this.viewletData = viewletData;
        this.userSettings = userSettings;
        this.imageWarning = imageWarning;
        treeViewletNodes = new ArrayList<>();
        this.delegate = delegate;
    }

    @Override
    public String getViewletViewsCounterText(int... viewCounterArgs)
    {
        // Without a context no resource string can be loaded, so the counter is blank.
        if (context == null)
        {
            return "";
        }
        else
        {
            // A missing total counts as zero, so the text reads as zero parent nodes rather than
            // failing.
            int totalNumOfParentNodes = viewletData.getTotalRowCount() != null ? viewletData.getTotalRowCount() : 0;
            return context.getString(R.string.tree_parent_nodes, totalNumOfParentNodes);
        }
    }

    /**
     * Tree Viewlet has sufficient data if:
     *          - it has an id and a name and is of type TREE,
     *          - it has rows, headers and settings, and
     *          - the headers contain the tree name and ID columns given in the settings
     * @return TRUE if sufficient data
     */
    @Override
    public boolean isSufficientData(String paginatorError)
    {
        boolean isSufficientData = true;
        // An empty row list counts as insufficient, which lets createEmptyViewlet tell "no data"
        // apart from "cannot render".
        boolean hasAllSettings =    viewletData != null
                                    && viewletData.getRows() != null
                                    && viewletData.getRows().size() > 0
                                    && viewletData.getHeaders() != null
                                    && viewletData.getSettings() != null;

        // The setting must name a header that is actually present; a key whose column is absent
        // fails the check just as a missing key does.
        boolean hasName = hasAllSettings
                            && viewletData.getSettings().containsKey("settings.tree.name")
                            && viewletData.getHeaders().contains(viewletData.getSettings().get("settings.tree.name"));
        boolean hasId = hasAllSettings
                            && viewletData.getSettings().containsKey("settings.tree.ID")
                            && viewletData.getHeaders().contains(viewletData.getSettings().get("settings.tree.ID"));

        // The null check on viewletData comes first, so the later getters are reached only with
        // data present.
        if (  (viewletData == null
                    || viewletData.getId() == null
                    || viewletData.getName() == null)
                || !viewletData.getViewletType().equals(ViewletType.TREE)
                || !hasName
                || !hasId)
        {
                isSufficientData = false;
        }

        return isSufficientData;
    }

    /**
     * Creates the empty viewlet with the proper error message for Tree
     *
     * @return TextView - the empty viewlet
     */
    public TextView createEmptyViewlet()
    {
        // The generic message is the default; it is swapped for the no-data message only when a
        // row list exists and is empty, so null rows keep the generic text.
        TextView errorText = new TextView(context);
        errorText.setText(context.getResources().getString(R.string.error_tree_cannot_render));

        if (viewletData != null && viewletData.getRows() != null && viewletData.getRows().size() < 1)
        {
            errorText.setText(context.getResources().getString(R.string.error_tree_no_data));
        }
        errorText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return errorText;
    }

    @Override
    public View createViewlet(String paginatorError)
    {
        // No context means no view at all: null is returned here, not the error TextView.
        if (context == null) return null;

        // The variables warning is updated before the data check, so it stays current even when
        // the empty viewlet is returned.
        if (viewletData != null && imageWarning != null)
        {
            if (!viewletData.variableValuesSet(null))
            {
                TooltipCompat.setTooltipText(imageWarning, context.getString(R.string.variables_not_set));
                imageWarning.setVisibility(View.VISIBLE);
            }
            else
            {
                imageWarning.setVisibility(View.GONE);
            }
        }

        if (!isSufficientData(paginatorError))
        {
            return createEmptyViewlet();
        }

        Map<String, Object> settings = viewletData.getSettings();
        // Settings values are cast to String, so a non-string setting for these keys throws
        // ClassCastException.
        String strSettingsNameKey = (String) settings.get("settings.tree.name");
        String strSettingsIdKey = (String) settings.get("settings.tree.ID");
        String strSettingsValKey = (String) settings.get("settings.tree.value");
        String strSettingsSeverityKey = (String) settings.get("settings.tree.icon");
        // The icon setting wins; the severity setting is used only when no icon column is
        // configured.
        if (strSettingsSeverityKey == null)
        {
            strSettingsSeverityKey = (String) settings.get("settings.tree.severity");
        }
        List<List<Object>> rows = viewletData.getRows();
        List<String> headers = viewletData.getHeaders();
        List<String> types = viewletData.getTypes();

        // indexOf gives -1 for an absent or null key; the value and severity indexes may be -1 and
        // are tested before each use.
        int itemNameIndex = headers.indexOf(strSettingsNameKey);
        int itemIdIndex = headers.indexOf(strSettingsIdKey);
        int idxSeverity = headers.indexOf(strSettingsSeverityKey);
        int idxValue = headers.indexOf(strSettingsValKey);

        if (itemNameIndex >= 0 && itemIdIndex >= 0)
        {
            Bitmap icon;
            String name;
            String idValue;
            String parentNodeId;
            Object value;
            String valueType;
            TreeViewletNode nodeParent;
            TreeViewletNode currentNode;
            List<String> extra_fields_h_labels;
            Map<String, String> xtra_fields_hl_and_v;
            Map<String, String> xtra_fields_hl_and_t;

            // Depends only on labels and types, not on any row, so it is computed once per build.
            xtra_fields_hl_and_t = getExtraFieldHeaderLabelsAndTypes();

            for (List<Object> row : rows)
            {
                // Null rows, and rows too short to reach the name or ID column, are skipped
                // without notice.
                if (row != null && row.size() > itemNameIndex && row.size() > itemIdIndex)
                {
                    // With no value column configured, both the value and its type stay null.
                    value = idxValue >= 0 ? row.get(idxValue) : null;
                    valueType = idxValue >= 0 ? types.get(idxValue) : null;

                    icon = null;
                    // The icon comes from an EnumData cell when there is one; otherwise, if the
                    // column's type is ENUM_EXT, the icon is looked up by the setting key with an
                    // empty name; otherwise there is no icon.
                    if (idxSeverity >= 0)
                    {
                        if (row.size() > idxSeverity && row.get(idxSeverity) instanceof EnumData)
                        {
                            icon = ImageUtils.getImage(FieldType.getType(((EnumData)row.get(idxSeverity)).getType()),
                                    ((EnumData)row.get(idxSeverity)).getName());
                        }
                        else if (viewletData.getTypes().size() > idxSeverity
                                && DataType.ENUM_EXT.getLabel().equals(viewletData.getTypes().get(idxSeverity)))
                        {
                            icon = ImageUtils.getImage(FieldType.getType(strSettingsSeverityKey), "");
                        }
                    }

                    // Null cells become empty strings, so later idValue comparisons never call
                    // equals on null.
                    name = row.get(itemNameIndex) != null ? row.get(itemNameIndex).toString() : "";
                    idValue = row.get(itemIdIndex) != null ? row.get(itemIdIndex).toString() : "";
                    // Without a ParentID column, or with a row too short to reach it, the node is
                    // a root. The cell is cast to String.
                    parentNodeId = headers.contains("ParentID") && row.size() > headers.indexOf("ParentID") ? (String) row.get(headers.indexOf("ParentID")) : null;

                    nodeParent = null;
                    // Default position is the end of the list. With a parent already listed, the
                    // node goes after the parent and after the run of its descendants that directly
                    // follows it. Example: [A, A1, A2] plus A3 under A gives index 3.
                    int idxNodeToAppend = treeViewletNodes.size();
                    if (parentNodeId != null)
                    {
                        // Once the parent is found, each following node that sits exactly at the
                        // current insertion index and is deeper than the parent moves the index on
                        // by one. The first node no deeper than the parent stops further moves.
                        // Example: [A(0), A1(1), B(0)] with parent A gives index 1, then 2 at A1,
                        // and B at index 2 stops the run, so the node lands at 2.
                        for (TreeViewletNode node : treeViewletNodes)
                        {
                            if (nodeParent != null)
                            {
                                if (treeViewletNodes.indexOf(node) == idxNodeToAppend && node.level > nodeParent.level)
                                {
                                    idxNodeToAppend = treeViewletNodes.indexOf(node) + 1;
                                }
                            }
                            else if (node.idValue.equals(parentNodeId))
                            {
                                nodeParent = node;
                                idxNodeToAppend = treeViewletNodes.indexOf(nodeParent) + 1;
                            }
                        }
                    }

                    // The extra-field maps are built per row; the label list is recomputed each
                    // time as well.
                    xtra_fields_hl_and_v = getExtraFieldHeaderLabelsAndValues(row);
                    extra_fields_h_labels = getExtraFieldHeaderLabels();
                    // If the parent ID matched no listed node, the node gets a null parent and is
                    // appended as a root. A parent row that appears only later never relinks it.
                    currentNode = new TreeViewletNode(  icon, value, valueType, name, strSettingsIdKey, idValue,
                                                        parentNodeId, nodeParent, xtra_fields_hl_and_v, xtra_fields_hl_and_t,
                                                        extra_fields_h_labels, delegate);
                    // Duplicate IDs are dropped by ID match, so only the first row with a given ID
                    // is shown; addChild below rejects it by ID too.
                    if (!currentNode.existsInList(treeViewletNodes))
                    {
                        treeViewletNodes.add(idxNodeToAppend, currentNode);
                    }

                    if (currentNode.parentNodeId != null)
                    {
                        // Repeats the lookup by ID and takes the first match, the same node the
                        // insertion scan found.
                        for (TreeViewletNode node : treeViewletNodes)
                        {
                            if (node.idValue.equals(currentNode.parentNodeId))
                            {
                                nodeParent = node;
                                break;
                            }
                        }

                        if (nodeParent != null)
                        {
                            nodeParent.addChild(currentNode);
                            // Parents are inserted before their children, so the parent's level is
                            // already final. Example: root 0, child 1, grandchild 2.
                            currentNode.setLevel(nodeParent.level + 1);
                        }
                    }
                }
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            // Context must be an Activity; the content view is passed only to supply layout
            // parameters, and attachToRoot is false.
            final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) inflater.inflate(R.layout.tree_viewlet, ((Activity)context).findViewById(android.R.id.content), false);

            RecyclerView treeRecyclerView = horizontalScrollView.findViewById(R.id.tree_viewlet_recycler_view);
            // The adapter receives the field list itself, along with the inherited snackbar and
            // the viewlet data.
            TreeViewletViewAdapter adapter = new TreeViewletViewAdapter(context, snackbar, viewletData, treeViewletNodes);
            treeRecyclerView.setAdapter(adapter);

            return horizontalScrollView;
        }
        else
        {
            return createEmptyViewlet();
        }
    }

    /**
     * Returns a list positioned like the labels: every parsed statement field that is also a label
     * is placed at that label's own index, and gaps are padded with "". Example: labels [Name, ID,
     * Owner] with field Owner gives ["", "", "Owner"].
     */
    @SuppressWarnings("ConstantConditions")
    private List<String> getExtraFieldHeaderLabels()
    {
        List<String> labelsExtraFields = new ArrayList<>();
        List<String> labels = viewletData.getLabels();
        List<String> viewletHeaders = viewletData.getHeaders();
        List<String> fields;
        int idxHeaderLabel;


        // When labels and headers differ in length, positions cannot be matched to columns, so no
        // extra fields are reported.
        if (   viewletData == null
            || labels.size() != viewletHeaders.size())
        {
            return new ArrayList<>();
        }

        fields = viewletData.getStatement().getFullParsedStatement().getFields();
        for (String header : fields)
        {
            if (labels.contains(header))
            {
                idxHeaderLabel = labels.indexOf(header);

                if (idxHeaderLabel > -1)
                {
                    // Pads up to the label's index so that set() below stays in range.
                    while (idxHeaderLabel >= labelsExtraFields.size())
                    {
                        labelsExtraFields.add("");
                    }

                    labelsExtraFields.set(idxHeaderLabel, labels.get(idxHeaderLabel));
                }
            }
        }

        return labelsExtraFields;
    }

    /**
     * Maps each extra-field label to the type at the same position. Padding "" entries are skipped
     * unless some label is itself empty.
     */
    private Map<String, String> getExtraFieldHeaderLabelsAndTypes()
    {
        Map<String, String> map = new HashMap<>();

        if (viewletData == null)
        {
            return map;
        }

        List<String> labels = viewletData.getLabels();
        List<String> types = viewletData.getTypes();
        List<String> extra_fields = getExtraFieldHeaderLabels();
        int idxExtra;

        for (String extra : extra_fields)
        {
            idxExtra = labels.indexOf(extra);

            if (labels.contains(extra) && idxExtra >= 0 && idxExtra < types.size())
            {
                map.put(extra, types.get(idxExtra));
            }
        }

        return map;
    }

    /**
     * Like the types map, but each value is the row cell at the label's position, formatted by
     * parseLabel with that column's type. Indexes beyond the types or the row are skipped.
     */
    private Map<String, String> getExtraFieldHeaderLabelsAndValues(List<Object> row)
    {
        Map<String, String> map = new HashMap<>();
        List<String> labels = viewletData.getLabels();
        List<String> types = viewletData.getTypes();
        List<String> extra_fields = getExtraFieldHeaderLabels();
        int idxExtra;

        if (row == null)
        {
            return map;
        }

        for (String extra : extra_fields)
        {
            idxExtra = labels.indexOf(extra);

            if (labels.contains(extra) && (idxExtra >= 0 && idxExtra < types.size() && idxExtra < row.size()))
            {
                map.put(extra, parseLabel(row.get(idxExtra), types.get(idxExtra)));
            }
        }

        return map;
    }

    /**
     * Empties the flat list so the next createViewlet neither skips rows as duplicates of earlier
     * ones nor mixes old nodes in.
     */
    public void clearNodes()
    {
        treeViewletNodes.clear();
    }
}
