/*
 * Builds a tree of axis labels in which childless nodes are level-1 leaves and each group sits one
 * level above its children, then answers lookups by leaf index or by index within a level. add
 * keeps each group's level and leaf count current as children are appended, and updateLevels
 * recomputes both across the whole tree. Lookups walk the children in order, skipping each child's
 * count until the index falls inside one child.
 */
package lt.selmera.chart.mapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LabelsGroup implements Serializable {

	private static final long serialVersionUID = -5039772148974940248L;

	protected ArrayList<LabelsGroup> groups = new ArrayList<LabelsGroup>();

	protected String name;
	private int level = 1;
	/**
	 * Leaf count below this node; a childless node counts as one leaf.
	 */
	private int size = 1;

	/**
	 * When false, add rejects every further child.
	 */
	private boolean canAddMore = true;

	public LabelsGroup(String groupLabelName) {
		name = groupLabelName;
	}

	public void add(LabelsGroup labelsGroup) throws Exception {
		if (labelsGroup == null) {
			throw new Exception("Labels group can't be null");
		}
		if (!canAddMore) {
			throw new Exception("This labels group can't be resized");
		}
		// After the first child, every further child must sit exactly one level below this group.
		if(!groups.isEmpty() && ((level - 1) != labelsGroup.getLevel())) {
			throw new Exception("This labels group can contains labels groups with level [" + (level - 1) + "]");
		}
		// The first child fixes this group's level and replaces the node's own count of one with
		// child leaf counts.
		if (groups.isEmpty()) {
			level = labelsGroup.getLevel() + 1;
			size = 0;
		}
		size += labelsGroup.size();
		groups.add(labelsGroup);
		groups.trimToSize();
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Lists names in pre-order, each group before its children, skipping null names.
	 */
	public List<String> dumpLabels() {
		List<String> group = new ArrayList<String>();
		if(name != null) group.add(name);
		int size = groups.size();
		for (int i = 0; i < size; i++) {
			group.addAll(groups.get(i).dumpLabels());
		}
		return group;
	}

	public String getGroupLabelName() {
		return name;
	}

	/**
	 * Drops all children and returns this group to a single level-1 leaf.
	 */
	public void clear() {
		groups.clear();
		level = 1;
		size = 1;
	}

	public int size() {
		return size;
	}
	
	/**
	 * Counts nodes at the given level: level 1 counts leaves, and this group counts itself once at
	 * its own level.
	 */
	public int size(int _level) {
		if(_level == 1) {
			return size();
		}
		if(_level == getLevel()) {
			return 1;
		}
		int count = 0;
		int size = groups.size();
		for (int i = 0; i < size; i++) {
			count += groups.get(i).size(_level);
		}
		return count;
	}

	/**
	 * Returns the leaf count of the index-th node at the given level, descending into the child
	 * whose node count at that level covers the index.
	 */
	public int size(int _level, int index) {
		if(_level == getLevel()) {
			return size();
		}
		int size = groups.size();
		int summary = 0;
		for (int i = 0; i < size; i++) {
			LabelsGroup g = groups.get(i);
			int ls = g.size(_level);
			summary += ls;
			if(summary > index) {
				return g.size(_level, index - (summary - ls));
			}
		}

		return 1;
	}

	/**
	 * Skips whole children by their leaf counts; with children A(x,y) and B(z), index 2 passes A
	 * (running total 2) and asks B for index 0, giving z. A negative or too-large index yields
	 * this node's own name.
	 */
	public String get(int index) {
		if (index >= 0) {
			int size = groups.size();
			int summary = 0;
			for (int i = 0; i < size; i++) {
				LabelsGroup g = groups.get(i);
				int ls = g.size();
				summary += ls;
				if (summary > index) {
					return g.get(index - (summary - ls));
				}
			}
		}
		return getGroupLabelName();
	}

	/**
	 * Returns the name of the index-th node at the given level, or null when the index lies past
	 * them.
	 */
	public String get(int index, int _level) {
		if(_level == 1) {
			return get(index);
		}

		if(_level == getLevel()) {
			return (index == 0 ? getGroupLabelName() : null);
		}

		int size = groups.size();
		String result = null;
		int summary = 0;

		for (int i = 0; i < size; i++) {
			LabelsGroup g = groups.get(i);
			int count = g.size(_level);
			int groupLevel = g.getLevel();
			if(summary + count <= index) {
				summary += count;
			} else {
				result = g.get(index - summary, _level);
				if(result != null) {
					return result;
				}
				if(_level == groupLevel) {
					summary++;
				}
			}
		}

		return result;
	}

	/**
	 * Returns the leaf index of the first leaf with this name, or -1; only a level-1 node compares
	 * its own name, so group names are not matched.
	 */
	public int indexOf(String label) {
		if(label != null) {
			if(level == 1 && label.equals(getGroupLabelName())) {
				return 0;
			}
			int index = 0;
			int size = groups.size();
			for (int i = 0; i < size; i++) {
				LabelsGroup group = groups.get(i);
				int groupSize = group.size();
				int _index = group.indexOf(label);
				if(_index >= 0) {
					return index + _index;
				}
				index += groupSize;
			}
		}
		return -1;
	}

	void setCanAddMore(boolean canAddMore) {
		this.canAddMore = canAddMore;
	}

	public LabelsGroup getGroup(int index) {
		return groups.get(index);
	}
	
	@Override
	public String toString() {
		return getGroupLabelName() + " [" + size + "]";
	}
	
	private int getMaxLevel(LabelsGroup group, int _level) {
		int level = _level;
		ArrayList<LabelsGroup> groups = group.groups;
		int size = groups.size();
		for (int i = 0; i < size; i++) {
			int t = getMaxLevel(groups.get(i), _level + 1);
			if(level < t) {
				level = t;
			}
		}
		return level;
	}
	
	/**
	 * Sets each node's level to the depth of its deepest branch, counting itself as 1, and
	 * rebuilds its leaf count after each child is recomputed.
	 */
	private void setLevel(LabelsGroup group, int _level, int maxLevel) {
		group.level = getMaxLevel(group, 1);
		group.size = 1;
		if(group.groups.size() > 0) {
			group.size = 0;
		}
		ArrayList<LabelsGroup> groups = group.groups;
		int size = groups.size();
		for (int i = 0; i < size; i++) {
			LabelsGroup g = groups.get(i);
			setLevel(g, _level + 1, maxLevel);
			group.size += g.size();
		}
	}
	
	public void updateLevels() {
		setLevel(this, 0, getMaxLevel(this, 1));
	}
}
